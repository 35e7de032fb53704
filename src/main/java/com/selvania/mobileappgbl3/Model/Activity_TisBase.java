package com.selvania.mobileappgbl3.Model;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.MenuRes;
import android.support.annotation.StringRes;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvania.mobileappgbl3.MainActivity;
import com.selvania.mobileappgbl3.R;

/**
 * Base screen for the app: a subclass calls setContentView with its own layout, which goes into
 * the center of the shared toolbar layout. After that the hooks run in this fixed order: findView,
 * initView, beforeSetActionBar, setActionBar, afterSettingActionBar.
 */
public abstract class Activity_TisBase extends AppCompatActivity {

    /**
     * Taken from the runtime class, so log lines carry the subclass name rather than
     * Activity_TisBase.
     */
    protected String ACTIVITY_TAG = getClass().getSimpleName();

    private LinearLayout contentView = null;

    private Menu    mMenu;
    private Toolbar mToolbar;
    private TextView mTextView_toolbarTitle ;
    private TextView mTextView_toolbarRight ;
    private Toolbar.OnMenuItemClickListener onMenuItemClickListener ;
    /**
     * Marks that no menu was chosen, so onCreateOptionsMenu inflates nothing.
     */
    private static final int DEF_TOOLBAR_INVALID_MENU = -1 ;
    private int menuRes = DEF_TOOLBAR_INVALID_MENU;

    private SearchView.OnQueryTextListener onQueryTextListener ;
    private SearchView searchView ;

    private View.OnClickListener mCustomClickListener;

    private EditText page_range_start;
    private EditText page_range_end;

    /*************************************************************************************************
    *
    * Function   : onCreate
    *
    * Parameters : Bundle  savedInstanceState
    *
    * Returns    : None
    *
    * Description: Initial class with basic set layout
    *
    *************************************************************************************************/
    @Override
    protected void onCreate(
            Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Installs the base layout and records its center container. Subclasses must call
        // super.onCreate before setContentView with their own layout, or contentView is still null
        // when their layout is added.
        setContentView(R.layout.activity_tis_base);
    }

    /*************************************************************************************************
    *
    * Function   : setContentView
    *
    * Parameters : int     layoutResID     Layout
    *
    * Returns    : None
    *
    * Description: Set layout for activity
    *
    *************************************************************************************************/
    @Override
    public void setContentView(
            @LayoutRes int layoutResID)
    {
        // Only the first base-layout call does work. A later call with the base layout while
        // contentView is set matches neither branch and is ignored.
        if (contentView == null && layoutResID == R.layout.activity_tis_base)
        {

            super.setContentView(R.layout.activity_tis_base);
            // store contentView, the layout which contained the main content, then we can replace it later.
            contentView = (LinearLayout) findViewById(R.id.layout_base_center);

            // get ImageButton and TextView
            mTextView_toolbarTitle = (TextView) findViewById(R.id.tv_toolbar_title);
            mTextView_toolbarRight = (TextView) findViewById(R.id.tv_toolbar_right_text);

            // Empties the center container so only the subclass layout shown later sits in it.
            contentView.removeAllViews();
        }
        else if (layoutResID != R.layout.activity_tis_base)
        {
            // add layoutResID to contentView
            View addView = LayoutInflater.from(this).inflate(layoutResID, null);
            // Each call appends to the container and reruns every hook, so calling this twice
            // stacks two layouts.
            contentView.addView(addView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // initial LayoutID with this Class
            findView();
            initView();
            // mToolbar is assigned here. Toolbar setters such as setLeftImg therefore work only
            // from setActionBar onward, not from findView or initView.
            beforeSetActionBar();
            // Runs after the defaults, so a subclass can override the navigation icon and title.
            // The title, menuRes and custom listener must be set by here, because
            // afterSettingActionBar reads them next.
            setActionBar();
            afterSettingActionBar();
        }
    }

    /*************************************************************************************************
    *
    * Function   : beforeSetActionBar
    *
    * Parameters : null
    *
    * Description: function where edit title text before set ActionBar
    *
    *************************************************************************************************/
    public void beforeSetActionBar()
    {
        // Default Toolbar
        mToolbar = (Toolbar)findViewById(R.id.base_toolbar);

        // 設置Toolbar導覽圖示 : basic icon
        mToolbar.setNavigationIcon(R.mipmap.ic_launcher);

        // 設置Toolbar文字顏色
        mToolbar.setTitleTextColor(Color.WHITE);

        // 不顯示標題
        mToolbar.setTitle("");

        // 啟動Toolbar
        mToolbar.setEnabled(true);

        // setting return
        this.setLeftImg(R.mipmap.c_return);
    }

    /*************************************************************************************************
    *
    * Function   : afterSettingActionBar
    *
    * Parameters : null
    *
    * Description: Function where edit navigation after set ActionBar
    *
    *************************************************************************************************/
    private void afterSettingActionBar()
    {
        // adjust top bar
        setSupportActionBar(mToolbar);
        // setSupportActionBar has just run, but the null check is kept before hiding the built-in
        // title. The centered TextView shows the title instead.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The choice is made from the displayed title text and the chosen menu. Renaming either
        // resource string or setting the title later changes which listener is installed.
        // mCustomClickListener is read only here, so setting it after this point has no effect.
        if(mTextView_toolbarTitle.getText().equals( getResources().getString(R.string.str_scansetting_title) ) &&
                menuRes == R.menu.menu_activity_scancompletion) // redScan mail page
        {
            Model_GlobalVariable.LOG(ACTIVITY_TAG,"Set mCustomClickListener  !",Model_GlobalVariable.INFO);
            mToolbar.setNavigationOnClickListener( mCustomClickListener );
        }
        else
        {
            // 設置左邊圖示的點點事件 : exit tis
            mToolbar.setNavigationOnClickListener(
                    new View.OnClickListener() {
                // Default back action: store the page range if on that screen, close this screen,
                // then for some screens restart MainActivity.
                @Override
                public void onClick(View v) {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG,"exit !",Model_GlobalVariable.INFO);

                    // Requires setPageRangeEditView to have supplied both EditText views before
                    // the user presses back on the page range screen.
                    if(mTextView_toolbarTitle.getText().equals( getResources().getString(R.string.str_pagerange) ))
                    {
                        // set page range value
                        Model_GlobalVariable.ToSetPageRange(Activity_TisBase.this ,page_range_start , page_range_end );
                    }

                    // finish() only marks this activity to close, so the code below still runs and
                    // can start MainActivity.
                    finish();

                    Intent intent_main = new Intent();

                    // MainActivity is restarted only for these titles. For print settings this
                    // also needs the "QRCode flg" preference to equal 1, read with 0 as the
                    // default. Every other title just closes.
                    if( (mTextView_toolbarTitle.getText().equals( getResources().getString(R.string.str_settings) ) )||
                            (mTextView_toolbarTitle.getText().equals( getResources().getString(R.string.str_about) ) ) ||
                            (mTextView_toolbarTitle.getText().equals( getResources().getString(R.string.str_printsettings) )
                                    && (Model_GlobalVariable.Read_Int_spEditor(Activity_TisBase.this,"QRCode flg",0) == 1 )) ||
                            (mTextView_toolbarTitle.getText().equals( getResources().getString(R.string.str_scansetting_title) ) )||
                            (mTextView_toolbarTitle.getText().equals( getResources().getString(R.string.str_image) ) ) )

                    {
                        // NEW_TASK together with CLEAR_TASK drops the whole back stack, so
                        // MainActivity becomes the only screen in the task.
                        intent_main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent_main.setClass(Activity_TisBase.this, MainActivity.class);
                        startActivity(intent_main);
                    }
                }
            });
        }
        // 設置Menu的點點事件
        mToolbar.setOnMenuItemClickListener(onMenuItemClickListener);
    }

    /*************************************************************************************************
    * Function   : findView
    *
    * Parameters : None
    *
    * Returns    : None
    *
    * Description: Initail Layout with children class
    *
    *************************************************************************************************/
    public abstract void findView();

    /*************************************************************************************************
    * Function   : initView
    *
    * Parameters : None
    *
    * Returns    : None
    *
    * Description: Initail Layout with children class
    *
    *************************************************************************************************/
    public abstract void initView();

    /*************************************************************************************************
    *
    * Function   : setActionBar
    *
    * Parameters : None
    *
    * Returns    : None
    *
    * Description: Initail Layout with children class
    *
    *************************************************************************************************/
    public abstract void setActionBar();

    /*************************************************************************************************
    *
    * Function   : setActivityTitle
    *
    * Parameters : String  str     title text
    *
    * Returns    : None
    *
    * Description: set Activity Title Text Using String
    *
    *************************************************************************************************/
    public void setActivityTitle(
            String str)
    {
        // Needs the base layout set first; mTextView_toolbarTitle is only found in setContentView.
        mTextView_toolbarTitle.setText(str);
    }

    /*************************************************************************************************
    *
    * Function   : setActivityTitle
    *
    * Parameters : int     s       title string resource
    *
    * Returns    : None
    *
    * Description: set Activity Title Text Using String resource
    *
    *************************************************************************************************/
    public void setActivityTitle(
            @StringRes int s)
    {
        mTextView_toolbarTitle.setText(s);
    }

    /*************************************************************************************************
    *
    * Function   : setRightText
    *
    * Parameters : String  str     right text
    *
    * Returns    : None
    *
    * Description: set Use mTextView_toolbarRight  to  Show Text ( ex:Application Launcher -> select )
    *
    *************************************************************************************************/
    public void setRightText(
            String str)
    {
        mTextView_toolbarRight.setText(str);
    }

    /*************************************************************************************************
    *
    * Function   : setRight
    *
    * Parameters : String                  str             right text
    *              View.OnClickListener    clickListener   right click listener
    *
    * Returns    : None
    *
    * Description: Set features for Right ( setting Text && setClickListener )
    *
    *************************************************************************************************/
    public void setRight(
            String                  str,
            View.OnClickListener    clickListener)
    {
        mTextView_toolbarRight.setText(str);
        mTextView_toolbarRight.setOnClickListener(clickListener);
    }

    /*************************************************************************************************
    *
    * Function   : setRight
    *
    * Parameters : int     res     right text string resource
    *
    * Returns    : None
    *
    * Description: set Right Text Using String resource
    *
    *************************************************************************************************/
    public void setRight(
            @StringRes int res)
    {
        mTextView_toolbarRight.setText(res);
    }

    /*************************************************************************************************
    *
    * Function   : setRightImg
    *
    * Parameters : int     resID   drawable resource
    *
    * Returns    : None
    *
    * Description: Set Right Icon Source
    *
    *************************************************************************************************/
    public void setRightImg(
            @DrawableRes int resID)
    {
        // Puts the drawable at the right end of the text with its intrinsic size. No click handler
        // is attached.
        mTextView_toolbarRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, resID, 0);
    }

    /*************************************************************************************************
    *
    * Function   : setRightImg
    *
    * Parameters : int                     resID           background drawable resource
    *              View.OnClickListener    clickListener   right click listener
    *
    * Returns    : None
    *
    * Description: setting bg png & setclicklistener of Right Icon
    *
    *************************************************************************************************/
    @SuppressWarnings("deprecation")
    public void setRightImg(
            @DrawableRes int         resID,
            View.OnClickListener    clickListener) {
        // Replaces the whole background of the right text view. Context.getDrawable(int) needs API
        // level 21 or newer.
        mTextView_toolbarRight.setBackground(getDrawable(resID));
        mTextView_toolbarRight.setOnClickListener(clickListener);
    }

    /*************************************************************************************************
    *
    * Function   : setRightTextColor
    *
    * Parameters : int     color   text color
    *
    * Returns    : None
    *
    * Description: Set Right Text Color
    *
    *************************************************************************************************/
    public void setRightTextColor(
            @ColorInt int color)
    {
        mTextView_toolbarRight.setTextColor(color);
    }

    // 設置是否可被選取的函式
    public void setRightTextEnable(boolean isEnable)
    {
        mTextView_toolbarRight.setEnabled(isEnable);
    }

    // 設置是否可見的函式
    public void setRightTextVisible(boolean isVisible)
    {
        // true makes the right text visible. false hides it but keeps its space (INVISIBLE, not
        // GONE).
        mTextView_toolbarRight.setVisibility( isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /*************************************************************************************************
    *
    * Function   : setMenuClickListener
    *
    * Parameters : Toolbar.OnMenuItemClickListener   clickListener
    *
    * Returns    : None
    *
    * Description: set MenuClickListener
    *
    *************************************************************************************************/
    public void setMenuClickListener(
            Toolbar.OnMenuItemClickListener clickListener)
    {
        // Only stored; it takes effect when afterSettingActionBar attaches it.
        onMenuItemClickListener = clickListener;
    }

    /*************************************************************************************************
    *
    * Function   : setLeftImg
    *
    * Parameters : int     res     drawable resource
    *
    * Returns    : None
    *
    * Description: set Left ImgSource
    *
    *************************************************************************************************/
    public void setLeftImg(
            @DrawableRes int res)
    {
        mToolbar.setNavigationIcon(res);
    }

    /*************************************************************************************************
    *
    * Function   : setOnNavigationClickListener
    *
    * Parameters : View.OnClickListener    listener
    *
    * Returns    : None
    *
    * Description: set OnNavigationClickListener
    *
    *************************************************************************************************/
    public void setOnNavigationClickListener(
            View.OnClickListener listener)
    {
        // Overrides whatever afterSettingActionBar installed, so call it after setContentView has
        // run.
        mToolbar.setNavigationOnClickListener(listener);
    }

    /*************************************************************************************************
    *
    * Function   : setCustomOnNavigationClickListener
    *
    * Parameters : View.OnClickListener    listener
    *
    * Returns    : None
    *
    * Description: set custom OnNavigationClickListener,
    *              used instead of the default return action on the scan setting page
    *
    *************************************************************************************************/
    public void setCustomOnNavigationClickListener(
            View.OnClickListener listener)
    {
        mCustomClickListener = listener;
    }

    /*************************************************************************************************
    *
    * Function   : setMenuId
    *
    * Parameters : int     res     menu resource
    *
    * Returns    : None
    *
    * Description: in order to make activity set menuRes before onCreateOptionsMenu
    *
    *************************************************************************************************/
    public void setMenuId(
            @MenuRes int                   res)
    {
        // Must be set before onCreateOptionsMenu, the only place menuRes is inflated.
        menuRes = res ;
    }

    /*************************************************************************************************
    *
    * Function   : setMenu
    *
    * Parameters : int                             res             menu resource
    *              Toolbar.OnMenuItemClickListener menuListener    menu click listener
    *
    * Returns    : None
    *
    * Description: set menu resource and menu click listener
    *
    *************************************************************************************************/
    public void setMenu(
            @MenuRes int                   res,
            Toolbar.OnMenuItemClickListener menuListener)
    {
        menuRes = res ;
        setMenuClickListener(menuListener);
    }

    /*************************************************************************************************
    *
    * Function   : setMenuShareIntent
    *
    * Parameters : Intent  share_intent
    *
    * Returns    : None
    *
    * Description: setting share intent from service or devices
    *
    *************************************************************************************************/
    public void setMenuShareIntent(
    Intent  share_intent)
    {
        // mMenu exists only after onCreateOptionsMenu has run. The inflated menu must contain
        // menu_share backed by a ShareActionProvider.
        MenuItem shareItem = mMenu.findItem( R.id.menu_share);
        ShareActionProvider mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        mShareActionProvider.setShareIntent(share_intent);
    }

    /*************************************************************************************************
    *
    * Function   : setMenuVisibility
    *
    * Parameters : boolean isVisible
    *
    * Returns    : None
    *
    * Description:  To Set MenuVisibility On/Off
    *
    *************************************************************************************************/
    public void setMenuVisibility(
            boolean    isVisible)
    {
        // Requires a created menu that contains menu_refresh.
        MenuItem item = mMenu.findItem(R.id.menu_refresh);
        item.setVisible(isVisible);
    }

    /*************************************************************************************************
    *
    * Function   : setQueryTextListener
    *
    * Parameters : SearchView.OnQueryTextListener  qtListener
    *
    * Returns    : None
    *
    * Description: setting QueryTextListener for search
    *
    *************************************************************************************************/
    public void setQueryTextListener(
            SearchView.OnQueryTextListener  qtListener)
    {
        onQueryTextListener = qtListener ;
    }

    @Override
    public boolean onCreateOptionsMenu(
            Menu menu)
    {
        // Kept so setMenuShareIntent and setMenuVisibility can reach items later.
        mMenu = menu;

        if(menuRes != DEF_TOOLBAR_INVALID_MENU)
        {
            getMenuInflater().inflate(menuRes, menu);

            // A menu with a search item gets the listener given to setQueryTextListener.
            MenuItem searchItem = menu.findItem(R.id.menu_md_search);
            if (searchItem != null) {
                searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
                searchView.setOnQueryTextListener(onQueryTextListener);
            }

            // The discovery menu starts with refresh hidden; setMenuVisibility shows it again.
            if(menuRes == R.menu.menu_activity_discovery)
                menu.findItem(R.id.menu_refresh).setVisible( false );
        }
        // Returns true even when no menu was inflated, so the options menu is still created, just
        // empty.
        return true;
    }

    /*************************************************************************************************
    *
    * Function   : ClearSearchFocus
    *
    * Parameters : None
    *
    * Returns    : None
    *
    * Description: clear search view focus
    *
    *************************************************************************************************/
    public void ClearSearchFocus()
    {
        // Guarded because searchView may be null; the log line is written either way.
        if (searchView != null)
            searchView.clearFocus();
        Model_GlobalVariable.LOG(ACTIVITY_TAG,"clear Search Focus !",Model_GlobalVariable.INFO);
    }

    /*************************************************************************************************
    *
    * Function   : setPageRangeEditView
    *
    * Parameters : EditText    start
    *              EditText    end
    *
    * Returns    : None
    *
    * Description: initial pagerange view for setting pagerange
    *
    *************************************************************************************************/
    public void setPageRangeEditView(
    EditText    start,
    EditText    end)
    {
        // Kept for the default back handler, which saves the page range from these fields.
        page_range_start    =   start ;
        page_range_end      =   end   ;
    }
}
