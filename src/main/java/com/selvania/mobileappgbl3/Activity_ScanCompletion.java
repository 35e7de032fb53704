/*
 * Shows the pages of a finished scan in a swipeable preview, and lets the user rotate the current
 * page, share the result and save named copies. onCreate reads the file type, the resolution and
 * the PDF path from the intent extras. initData then loads the page image paths from shared
 * preferences and splits them into mListImgFiles (the files to save, share or rotate) and
 * mListImgDisplay (the files the pager shows). In PDF mode, rotating a page changes the PDF and
 * renders every page again into temporary images, which replace the display list. Saving goes from
 * the name dialog through handler_scan_save to do_SaveScanFile. Its result in isFileSaved decides
 * whether leaving the screen needs a confirmation.
 */
package com.selvania.mobileappgbl3;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvania.mobileappgbl3.Model.Activity_TisBase;
import com.selvania.mobileappgbl3.Model.Model_BottomNavigationViewHelper;
import com.selvania.mobileappgbl3.Model.Model_GlobalVariable;
import com.selvania.mobileappgbl3.WSD.WSD_Variable;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import tw.com.ortiz.touch.ExtendedViewPager;
import tw.com.ortiz.touch.TouchImageView;

public class Activity_ScanCompletion extends Activity_TisBase {
    /**
     * Log tag taken from the runtime class name, so every log line from this screen carries the
     * same simple name.
     */
    private final String ACTIVITY_TAG = this.getClass().getSimpleName();

    //
    // Constants
    //
    private final int DEF_SCAN_MSG_START_SAVE = 1;
    /**
     * Width and height pairs handed to the PDF renderer in do_PDF2JPG, chosen there by
     * mScanPDFResolution.
     */
    private final int DEF_SCAN_200DPI_A4_WIDTH = 1656;
    private final int DEF_SCAN_200DPI_A4_HEIGHT = 2336;
    private final int DEF_SCAN_300DPI_A4_WIDTH = 2480;
    private final int DEF_SCAN_300DPI_A4_HEIGHT = 3512;
    private final int DEF_SCAN_400DPI_A4_WIDTH = 3304;
    private final int DEF_SCAN_400DPI_A4_HEIGHT = 4680;


    //
    // Global Variable
    //
    private DrawerLayout mDrawerLayout;
    /**
     * Set to this at the start of onCreate; listeners and helpers read it, so it is usable only
     * from onCreate onward.
     */
    private Context mContext;
    /**
     * Files that save, share and rotate act on. In JPG mode these are the page images in page
     * order; in PDF mode it holds exactly one entry, the PDF path.
     */
    private List<String> mListImgFiles;
    /**
     * Paths the pager displays. In JPG mode this is the same list object as mListImgFiles, so a
     * change to one shows in the other. In PDF mode it starts as a separate copy of the page
     * images and is replaced by mListImgConverted after a rotation.
     */
    private List<String> mListImgDisplay;
    /**
     * Paths of the temporary page images rendered from the PDF by do_ConvertPDF2JPG.
     */
    private List<String> mListImgConverted;
    /**
     * Degrees added per page, created on the first rotation with one zero per displayed page; each
     * press adds 90 without wrapping.
     */
    private List<Integer> mRotateStatus;
    /**
     * Base name typed in the save dialog; do_SaveScanFile appends the extension and, for several
     * pages, a page number.
     */
    private String mFilename_Prefix;
    /**
     * Scan type from the intent extras, 0 when missing; it is compared with the PDF and JPG
     * constants to pick each code path.
     */
    private int mScanFileType;
    /**
     * Resolution from the extras; any value other than the 300 or 400 constants gives the 200
     * dimensions in do_PDF2JPG.
     */
    private int mScanPDFResolution;
    /**
     * Path of the scanned PDF from the extras, null when the extra is absent; used only in PDF
     * mode.
     */
    private String mScanFilePDF;
    /**
     * Zero-based index of the page the pager shows; rotation and the paging text both read it.
     */
    private int mPageSelected;
    /**
     * Result of the last save attempt; while false, leaving the screen shows a confirmation
     * dialog.
     */
    private boolean isFileSaved;

    /**
     * Left empty; views are looked up in initScreen instead.
     */
    @Override
    public void findView(){

    }

    /**
     * Left empty; screen setup happens in initScreen, called from onCreate.
     */
    @Override
    public void initView(){

    }

    /**
     * Hands the title, the menu resource and the navigation listener to the base class helpers;
     * the share item of that menu later receives its intent from update_ShareIntent.
     */
    @Override
    public void setActionBar() {
        setActivityTitle( mContext.getResources().getString(R.string.str_scansetting_title));
        setMenuId(R.menu.menu_activity_scancompletion);
        setCustomOnNavigationClickListener(listenerControl_toolbar);
    }

    // Toolbar navigation click leaves the activity, asking first if nothing was saved.
    private View.OnClickListener listenerControl_toolbar = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setNavigationOnClick();
        }
    };

    /**
     * Reads the extras before initData, because initData chooses between PDF and JPG handling by
     * mScanFileType and uses mScanFilePDF.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        setContentView(R.layout.activity_scan_completion);

        // Handle receive data
        Bundle bundle = getIntent().getExtras();
        assert bundle != null;
        // A missing extra leaves type and resolution at 0 and the PDF path at null.
        mScanFileType = bundle.getInt("BUNDLE_SCANFILETYPE", 0);
        mScanPDFResolution = bundle.getInt("BUNDLE_SCANRES", 0);
        mScanFilePDF = bundle.getString("BUNDLE_SCANPDFRAW", null);

        // Keeps the screen awake only while the data is loaded and the first pages are decoded.
        // initData must run before initScreen, because the pager and the paging text read
        // mListImgDisplay.
        Model_GlobalVariable.setKeepScreenOn(mContext);
        initData();
        initScreen();
        Model_GlobalVariable.clearKeepScreenOn(mContext);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "onPause !", Model_GlobalVariable.INFO);
    }

    /**
     * Runs on each focus change, including when the window first appears and when a dialog or
     * another activity returns focus. That keeps the paging text and the share intent in step with
     * the current pages and files.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        update_PagingInstruction();
        update_ShareIntent();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Model_GlobalVariable.LOG(ACTIVITY_TAG, "onConfigurationChanged() !", Model_GlobalVariable.INFO);
    }

    /**
     * Builds a single-file PDF share intent or a multi-file JPG share intent from mListImgFiles.
     * When the builder returns null because the first file is missing, the menu is not updated and
     * keeps whatever intent it had.
     */
    private void update_ShareIntent(){
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "update_ShareIntent() !", Model_GlobalVariable.INFO);
        Intent intent_for_share;

        if(mScanFileType == WSD_Variable.DEF_WSD_VAR_FILE_PDF){
            intent_for_share = getIntentPDF(mListImgFiles);
        }else{
            intent_for_share = getIntentJPG(mListImgFiles);
        }

        if(intent_for_share != null) {
            setMenuShareIntent(intent_for_share);
        }else{
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "intent_for_share is null !!", Model_GlobalVariable.ERROR);
        }
    }

    /**
     * Fills the file lists from the paths stored by the scan step and resets the page and save
     * state.
     */
    private void initData(){

        SharedPreferences sharedPreferences = Model_GlobalVariable.getSharedPreferences(mContext);
        Set<String> str_set = new LinkedHashSet<>();
        // The empty set passed in is returned when the key is absent, so str_set is never null
        // here.
        str_set = sharedPreferences.getStringSet("ScanSetting_ImageStringSet", str_set);

        mListImgFiles = new ArrayList<>();

        if(str_set.size()>0){
            mListImgFiles.addAll(str_set);
            // The string set has no defined order. The paths differ only in their page number, so
            // a shorter path is an earlier page, and paths of one length sort as strings.
            Collections.sort(mListImgFiles, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    // Example: "page2.jpg" (9 chars) sorts before "page10.jpg" (10 chars), while a
                    // plain string comparison would put "page10.jpg" first because '1' precedes
                    // '2'.
                    return a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
                }
            });
            for(int i=0; i < mListImgFiles.size();i++){
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "mListImgFiles["+String.valueOf(i)+"] : "+mListImgFiles.get(i), Model_GlobalVariable.INFO);
            }
        }else{
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "No image to retrieve !", Model_GlobalVariable.ERROR);
        }

        // In PDF mode the stored page images are only for display, and the single PDF becomes the
        // file to save and share.
        if(mScanFileType == WSD_Variable.DEF_WSD_VAR_FILE_PDF){
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "Scan File Type = PDF", Model_GlobalVariable.INFO);
            // The copy has to be made before the clear on the next line; sharing the list object
            // would empty the display list too.
            mListImgDisplay = new ArrayList<>(mListImgFiles);
            mListImgFiles.clear();
            mListImgFiles.add(mScanFilePDF);
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "PDF file locate at: "+mListImgFiles.get(0), Model_GlobalVariable.INFO);
        }else{
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "Scan File Type = JPG", Model_GlobalVariable.INFO);
            // JPG mode shares one list object, so the displayed pages are the very files that are
            // rotated, saved and shared.
            mListImgDisplay = mListImgFiles;
        }

        // A new screen always starts on the first page and counts as unsaved.
        mPageSelected = 0;
        isFileSaved = false;
    }


    /**
     * Renders every PDF page in mListImgFiles again into the temporary output folder. It then
     * points the display list at those renders, so a rotated PDF page shows its new orientation.
     */
    private void do_ConvertPDF2JPG(){
        int total_convert_page;

        // The counter lives in shared preferences and survives earlier calls, so it has to be
        // zeroed before counting this pass.
        resetPDFConvertCnt();

        String mOutPutFolderPath = Model_GlobalVariable.g().Get_File_Saved_Tmp_Folder_Path(mContext)+"output";
        File dirFile = new File(mOutPutFolderPath);
        // mkdir creates only the last folder level, so the temporary folder itself has to exist
        // already.
        if(!dirFile.exists()) { dirFile.mkdir(); }

        // 依據掃描PDF選取的解析度，將PDF頁面拆解成JPG至目標資料夾，並計算PDF的頁數
        for(int i = 0; i < mListImgFiles.size(); i++) {
            int output_cnt = this.do_PDF2JPG(mContext, mListImgFiles.get(i), mOutPutFolderPath);
            // Missing files and failed renders return 0 and add nothing to the count.
            if(output_cnt > 0){ increasePDFConvertCnt(output_cnt);}
        }

        mListImgConverted = new ArrayList<>();

        total_convert_page = getPDFConvertCnt();

        // The paths are built from the count and the pdf_pageN.TMP pattern, not read from the
        // folder. For a count of 3 the names are pdf_page1.TMP to pdf_page3.TMP, numbered from 1
        // while the loop index starts at 0.
        for(int i=0; i < total_convert_page; i++){
            String mPdfFileOutputPath = mOutPutFolderPath + "pdf_page" + Integer.toString(i+1) + ".TMP";
            mListImgConverted.add(mPdfFileOutputPath);
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "mListImgConverted["+String.valueOf(i)+"] : "+mListImgConverted.get(i), Model_GlobalVariable.INFO);
        }

        // From here on the pager shows the rendered pages instead of the images that came with the
        // scan.
        mListImgDisplay = mListImgConverted;
    }

    /**
     * Read-modify-write helpers for a page counter kept in shared preferences under one fixed key.
     */
    private void resetPDFConvertCnt(){
        Model_GlobalVariable.Write_Int_spEditor(mContext, "Scan PDF Convert Count", 0);
    }

    private void increasePDFConvertCnt(int add_cnt){
        int cnt = getPDFConvertCnt();
        Model_GlobalVariable.Write_Int_spEditor(mContext, "Scan PDF Convert Count", cnt + add_cnt);
    }

    private int getPDFConvertCnt(){
        return Model_GlobalVariable.Read_Int_spEditor(mContext, "Scan PDF Convert Count", 0);
    }

    /**
     * Renders one PDF into images at the size chosen by the scan resolution and returns how many
     * pages were written. It returns 0 when the file is missing or the renderer reports no pages.
     */
    private int do_PDF2JPG(Context cx, String file_path, String OutPutFolderPath){
        int mOutPutFileCnt, w, h;
        File pdf_file = new File(file_path);
        if(pdf_file.exists() == false){
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "Cannot find PDF file !!", Model_GlobalVariable.ERROR);
            return 0;
        }

        // The 300 and 400 constants pick their own dimension pairs, and every other value falls
        // back to the 200 pair.
        switch(mScanPDFResolution){
            case WSD_Variable.DEF_WSD_VAR_RES_300 : w = DEF_SCAN_300DPI_A4_WIDTH; h = DEF_SCAN_300DPI_A4_HEIGHT; break;
            case WSD_Variable.DEF_WSD_VAR_RES_400 : w = DEF_SCAN_400DPI_A4_WIDTH; h = DEF_SCAN_400DPI_A4_HEIGHT; break;
            default: w = DEF_SCAN_200DPI_A4_WIDTH; h = DEF_SCAN_200DPI_A4_HEIGHT; break;
        }

        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Convert PDF to JPG now ...", Model_GlobalVariable.INFO);
        // The assignment inside the condition keeps the renderer's page count for the log and the
        // return value.
        if( (mOutPutFileCnt = PrintFile.processScanPdfFile(cx,pdf_file, OutPutFolderPath, w, h))>0 ) {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "Convert " + String.valueOf(mOutPutFileCnt) + " image from PDF to JPG OK !", Model_GlobalVariable.INFO);
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "Conversion output Path: "+OutPutFolderPath, Model_GlobalVariable.INFO);
            return mOutPutFileCnt;
        }else{
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "Convert PDF to JPG Fail !", Model_GlobalVariable.ERROR);
            return 0;
        }
    }

    /**
     * Wires the drawer entries, the save button and the bottom bar, then fills the pager, which
     * needs the lists initData built.
     */
    public void initScreen() {
        mDrawerLayout = findViewById(R.id.scancompletion_drawer_layout);
        init_listview();

        @SuppressLint("ClickableViewAccessibility") FloatingActionButton fab_save = findViewById(R.id.fab_save);
        fab_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "Click Save !", Model_GlobalVariable.INFO);
                // Saving starts only after the user confirms a file name in this dialog.
                show_FileSaveDialog();
            }
        });
        initBottom();
        initViewPager();
    }

    /**
     * The bottom bar's item listener is the only way to rotate a page.
     */
    private void initBottom(){
        BottomNavigationView mBottomNavigationView_bottom = findViewById(R.id.bn_scancompletion_bottom);
        mBottomNavigationView_bottom.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        Model_BottomNavigationViewHelper.disableShiftMode(mBottomNavigationView_bottom);
    }

    /**
     * Every item in the bottom bar does the same thing: it rotates the current page and rebuilds
     * the share intent, since the shared file may have changed on disk.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            do_RotateImage(mPageSelected);
            update_ShareIntent();
            return true;
        }
    };

    /**
     * The pager is filled from mListImgDisplay, so initData must already have run.
     */
    private void initViewPager(){
        updateImageDisplay();
    }

    //For left listview interface control
    @SuppressLint("ClickableViewAccessibility")
    private void init_listview() {
        LinearLayout DrawImageLinearLayout = findViewById(R.id.draw_Image_Ly);
        LinearLayout DrawStoredDocumentLinearLayout = findViewById(R.id.draw_StoredDocument_Ly);
        LinearLayout DrawMFPQRCodeLinearLayout = findViewById(R.id.draw_MFPQRCode_Ly);
        LinearLayout DrawScanLinearLayout = findViewById(R.id.draw_Scan_Ly);
        LinearLayout DrawSettingsLinearLayout = findViewById(R.id.draw_Settings_Ly);
        LinearLayout DrawAboutLayout =  findViewById(R.id.draw_About_Ly);
        LinearLayout DrawLicenseLayout =  findViewById(R.id.draw_License_Ly);

        DrawImageLinearLayout.setOnClickListener(listenerControl);
        DrawStoredDocumentLinearLayout.setOnClickListener(listenerControl);
        DrawMFPQRCodeLinearLayout.setOnClickListener(listenerControl);
        DrawScanLinearLayout.setOnClickListener(listenerControl);
        DrawSettingsLinearLayout.setOnClickListener(listenerControl);
        DrawAboutLayout.setOnClickListener(listenerControl);
        DrawLicenseLayout.setOnClickListener(listenerControl);
    }

    /**
     * Closes the drawer first, then opens the screen or action tied to the tapped entry's id; ids
     * not listed are ignored.
     */
    private View.OnClickListener listenerControl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cast holds because only the LinearLayouts registered in init_listview use this
            // listener.
            LinearLayout Ly=(LinearLayout) v;
            mDrawerLayout.closeDrawer(Gravity.START);
            switch(Ly.getId()) {
                case R.id.draw_Image_Ly:
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press Images !", Model_GlobalVariable.INFO);
                    // The images and stored-document entries store 0 in the "QRCode flg"
                    // preference, the QR entry stores 1, and the other entries leave it unchanged.
                    Model_GlobalVariable.Write_Int_spEditor(mContext, "QRCode flg", 0);
                    Intent intent_images = new Intent();
                    intent_images.setClass(mContext, Activity_Images.class);
                    startActivity(intent_images);
                    break;

                case R.id.draw_MFPQRCode_Ly:
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press MFP QR Code !", Model_GlobalVariable.INFO);
                    Model_GlobalVariable.Main_SetDefaultPrintSetting(mContext);
                    Model_GlobalVariable.Write_Int_spEditor(mContext, "QRCode flg", 1);

                    // With a print device already chosen, the QR code is printed straight away;
                    // otherwise the print settings screen opens first.
                    if(Model_GlobalVariable.IsSelectPrintDevice(mContext) == true) {
                        PrintFile.toPrintQRCode(mContext);
                    }else{
                        Intent intent_PrintSettings = new Intent();
                        intent_PrintSettings.setClass(mContext, Activity_PrintSettings.class);
                        mContext.startActivity(intent_PrintSettings);
                    }
                    break;

                case R.id.draw_StoredDocument_Ly:
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press Stored Documents !", Model_GlobalVariable.INFO);
                    Model_GlobalVariable.Write_Int_spEditor(mContext, "QRCode flg", 0);
                    Intent intent_stored_doc = new Intent();
                    intent_stored_doc.setClass(mContext, Activity_StoredDocuments.class);
                    startActivity(intent_stored_doc);
                    break;

                case R.id.draw_Scan_Ly:
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press Scan Settings !", Model_GlobalVariable.INFO);
                    Intent intent_scan_settings = new Intent();
                    intent_scan_settings.setClass(mContext, Activity_ScanSettings.class);
                    startActivity(intent_scan_settings);
                    break;

                case R.id.draw_Settings_Ly:
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press Settings !", Model_GlobalVariable.INFO);
                    Intent intent_settings = new Intent();
                    intent_settings.setClass(mContext, Activity_Settings.class);
                    startActivity(intent_settings);
                    break;

                case R.id.draw_About_Ly:
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press About !", Model_GlobalVariable.INFO);
                    Intent intent_about = new Intent();
                    intent_about.setClass(mContext, Activity_About.class);
                    startActivity(intent_about);
                    break;

                case R.id.draw_License_Ly:
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press License !", Model_GlobalVariable.INFO);
                    Model_GlobalVariable.DisplayLicenseDialog(mContext);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Routes the back key through the same exit check as the toolbar and returns true so the
     * system does not also handle it; other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setNavigationOnClick();
        }else {
            bRet = super.onKeyDown(keyCode, event);
        }
        return bRet;
    }

    /**
     * Builds a new adapter over mListImgDisplay on every call and jumps back to mPageSelected, so
     * each page is decoded again from disk. After a rotation the preview therefore shows the
     * files' current contents. An empty list leaves the pager as it was.
     */
    private void updateImageDisplay(){
        ExtendedViewPager mViewPager = findViewById(R.id.evp_image);
        if(mListImgDisplay.size()>0)
        {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "updateImageDisplay()", Model_GlobalVariable.INFO);
            mViewPager.setAdapter(new TouchImageAdapter(this, mListImgDisplay));
            // 10 dp of gap between pages, converted to pixels for the current screen density.
            mViewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
            mViewPager.setOnPageChangeListener(new GuidePageChangeListener());
            mViewPager.setCurrentItem(mPageSelected);
        }else{
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "No valid image could be displayed to screen !", Model_GlobalVariable.ERROR);
        }
    }

    /**
     * Shows the one-based page position, for example "2/5" when mPageSelected is 1 and five pages
     * are displayed.
     */
    private void update_PagingInstruction(){
        TextView paging_instruction = findViewById(R.id.tv_paging_instruction);
        paging_instruction.setText(String.valueOf(mPageSelected+1)+"/"+String.valueOf(mListImgDisplay.size()));
    }


    /**
     * Asks for the base name of the saved files, filled in with a fixed prefix followed by the
     * two-digit month, day, four-digit year, 24-hour hour and minute, joined by underscores.
     */
    private void show_FileSaveDialog(){
        View promptsView = LayoutInflater.from(mContext).inflate(R.layout.messagebox_input, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setView(promptsView);

        final EditText userInput = promptsView.findViewById(R.id.setting_value);
        String filename_prefix =  "eBRIDGE" + new SimpleDateFormat("_MM_dd_yyyy_HH_mm").format(new Date());
        userInput.setInputType(InputType.TYPE_CLASS_TEXT);
        userInput.setText(filename_prefix);
        alertDialogBuilder.setTitle(mContext.getResources().getString(R.string.str_title_name))
                .setCancelable(false)
                .setPositiveButton(mContext.getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The name is captured before the message is sent, because the
                                // handler reads mFilename_Prefix when it runs.
                                mFilename_Prefix = userInput.getText().toString();
                                // The handler was created on the main thread, so the save still
                                // runs there, right after this click returns.
                                handler_scan_save.sendEmptyMessage(DEF_SCAN_MSG_START_SAVE);
                            }
                        })
                .setNegativeButton(mContext.getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        final AlertDialog alertDialog = alertDialogBuilder.create();
        // The buttons are coloured in the show listener, because getButton returns null before the
        // dialog is shown.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(mContext.getResources().getColor(R.color.colorAccent));
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(mContext.getResources().getColor(R.color.colorAccent));
            }
        });

        // Opens the keyboard together with the dialog so the suggested name can be edited right
        // away.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    /**
     * Receives the save request from the name dialog; only DEF_SCAN_MSG_START_SAVE is handled.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler_scan_save = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "handler_scan_save Message : "+String.valueOf(msg.what), Model_GlobalVariable.INFO);
            switch (msg.what) {
                case DEF_SCAN_MSG_START_SAVE:
                    // With no files nothing is written and isFileSaved keeps its previous value.
                    if(mListImgFiles.size() > 0) {
                        isFileSaved = do_SaveScanFile();
                    }else{
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Image File list is null !", Model_GlobalVariable.ERROR);
                    }
                    break;
            }
        }
    };

    /**
     * Copies the scan into the Scan subfolder of the saved-files folder under the chosen name and
     * returns false if any copy throws. A PDF becomes prefix.pdf and a single JPG prefix.jpg.
     * Several JPGs become prefix_1.jpg, prefix_2.jpg and so on, numbered from 1 in page order.
     */
    private boolean do_SaveScanFile(){
        String mOutputSaveFolderPath = Model_GlobalVariable.g().Get_File_Saved_Folder_Path();
        File OutputDirPath = new File(mOutputSaveFolderPath);
        boolean isSuccess = true;
        if(!OutputDirPath.exists()) { OutputDirPath.mkdir(); }
        // The parent folder is created first, because mkdir creates only one level.
        mOutputSaveFolderPath += "Scan/";
        File OutputScanDirPath = new File(mOutputSaveFolderPath);
        if(!OutputScanDirPath.exists()) { OutputScanDirPath.mkdir(); }

        Model_GlobalVariable.LOG(ACTIVITY_TAG, "OutputSaveFolderPath: "+mOutputSaveFolderPath, Model_GlobalVariable.INFO);

        String filename_prefix = mFilename_Prefix;
        String save_filename;

        // Only the JPG copies are reported to the media scanner; the PDF copy is not.
        if(mScanFileType == WSD_Variable.DEF_WSD_VAR_FILE_PDF){
            save_filename = filename_prefix + ".pdf";
            File SrcFile = new File(mListImgFiles.get(0));
            File OutputFile = new File(mOutputSaveFolderPath+save_filename);
            try {
                Model_GlobalVariable.copy(SrcFile , OutputFile);
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "Save PDF file : "+OutputFile.getAbsolutePath(), Model_GlobalVariable.INFO);
                Toast.makeText(mContext, "1 "+ getResources().getText(R.string.str_scanjob_saved) , Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "Copy fail : "+e.getMessage(), Model_GlobalVariable.ERROR);
                isSuccess = false;
            }
        }else{
            int file_cnt = mListImgFiles.size();

            // A single page gets no number, so a one-page scan saves as prefix.jpg rather than
            // prefix_1.jpg.
            if(file_cnt == 1) {
                save_filename = filename_prefix+ ".jpg";
                File SrcFile = new File(mListImgFiles.get(0));
                File OutputFile = new File(mOutputSaveFolderPath + save_filename);
                try {
                    Model_GlobalVariable.copy(SrcFile , OutputFile);
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Save JPG file : "+OutputFile.getAbsolutePath(), Model_GlobalVariable.INFO);
                    do_NotifyToMediaScanner(OutputFile);
                    Toast.makeText(mContext, "1 "+ getResources().getText(R.string.str_scanjob_saved) , Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    e.printStackTrace();
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Copy fail : "+e.getMessage(), Model_GlobalVariable.ERROR);
                    isSuccess = false;
                }
            }else{
                for (int i = 0; i < file_cnt; i++){
                    save_filename = filename_prefix + "_" + String.valueOf(i+1) + ".jpg";
                    File SrcFile = new File(mListImgFiles.get(i));
                    File OutputFile = new File(mOutputSaveFolderPath + save_filename);
                    try {
                        Model_GlobalVariable.copy(SrcFile , OutputFile);
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Save JPG file : "+OutputFile.getAbsolutePath(), Model_GlobalVariable.INFO);
                        do_NotifyToMediaScanner(OutputFile);
                        // This toast repeats once per copied file and reports how many are saved
                        // so far.
                        Toast.makeText(mContext, String.valueOf(i+1) +" "+ getResources().getText(R.string.str_scanjob_saved) , Toast.LENGTH_SHORT).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Copy fail : "+e.getMessage(), Model_GlobalVariable.ERROR);
                        isSuccess = false;
                        // The loop stops at the first failed copy; pages copied before it stay in
                        // the folder, and the method returns false.
                        break;
                    }
                }
            }

        }
        return isSuccess;
    }

    /**
     * Asks the system media scanner to index the new file so gallery apps can list it. The null
     * MIME type lets the scanner go by the file extension, and the callback only logs the result.
     */
    private void do_NotifyToMediaScanner(File OutputFile){
        MediaScannerConnection.scanFile(this, new String[] { OutputFile.toString() }, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "onScanCompleted(): Scanned " + path + ":", Model_GlobalVariable.INFO);
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "onScanCompleted(): -> uri=" + uri, Model_GlobalVariable.INFO);
                    }
                });
    }


    /**
     * Only page selection matters: it records the new index and refreshes the paging text; scroll
     * events are ignored.
     */
    class GuidePageChangeListener  implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {}

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "onPageSelected: "+String.valueOf(position), Model_GlobalVariable.INFO);
            mPageSelected = position;
            update_PagingInstruction();
        }

    }

    /**
     * Pager adapter that builds one zoomable image view per path, decoding and scaling the file
     * each time a page is created. Its mContext field hides the activity's field of the same name.
     */
    private class TouchImageAdapter extends PagerAdapter {
        Context mContext;
        LayoutInflater mLayoutInflater;
        List<String> mListImagePath;
        public TouchImageAdapter(Context context, List<String> file_list){
            mContext = context;
            mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mListImagePath = file_list;
        }


        @Override
        public int getCount()
        {
            // A null list is treated as having no pages.
            return mListImagePath == null ? 0 : mListImagePath.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {

            // The view is created before decoding so a decoded page can be added to the container
            // at the bitmap's size.
            TouchImageView img = new TouchImageView(container.getContext());

            Bitmap scaledBitmap;
            scaledBitmap = makeScaledImage(mListImagePath.get(position));
            if(scaledBitmap != null) {
                img.setImageBitmap(scaledBitmap);
                container.addView(img, scaledBitmap.getWidth(), scaledBitmap.getHeight());
            }else{
                img = null;
            }
            return img;

        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            // Removes the view created for this page; the pager discards it once the page leaves
            // the range it keeps.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The object returned by instantiateItem is the view itself, so identity decides the
            // match.
            return view == object;
        }
    }

    /**
     * Decodes the image file, shrinking it by an integer ratio until both
     * sides fit within MAX_WIDTH.
     * @param ImageFilePath
     * @return Bitmap, or null if the path or file is not valid
     */
    private Bitmap makeScaledImage(String ImageFilePath)
    {
        int ScaledRatio;

        Bitmap scaledBitmap = null;
        int oriWidth, oriHeight;
        int newWidth, newHeight;

        final int     MAX_WIDTH  = 1000;

        if(ImageFilePath == null || ImageFilePath.equals("")) {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "No valid ImageFilePath", Model_GlobalVariable.ERROR);
            return scaledBitmap;
        }

        File imageFile = new File(ImageFilePath);
        if(imageFile.exists()){
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first decode reads only the width and height, without loading the pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(ImageFilePath, opts);
            oriWidth  = opts.outWidth ;
            oriHeight = opts.outHeight;
            ScaledRatio = 1;
            newWidth = oriWidth;
            newHeight = oriHeight;

	        // The divisor grows by 1 until both sides are within MAX_WIDTH. Example: 2480x3512
	        // gives 1240x1756 at 2, 826x1170 at 3 and 620x878 at 4, so the ratio is 4.
	        while ( newWidth>MAX_WIDTH || newHeight>MAX_WIDTH ){
		        ScaledRatio++;
		        newWidth = oriWidth / ScaledRatio;
		        newHeight = oriHeight / ScaledRatio;
	        }

	        // The whole image is decoded at full size and only then scaled down when the ratio is
	        // above 1.
	        Bitmap bitmapImage = BitmapFactory.decodeFile(ImageFilePath);
	        if(ScaledRatio == 1)
		        scaledBitmap = bitmapImage;
	        else
		        scaledBitmap = Bitmap.createScaledBitmap(bitmapImage, newWidth, newHeight, true);

	        Model_GlobalVariable.LOG(ACTIVITY_TAG,"makeScaledImage: ScaledRatio = " + String.valueOf(ScaledRatio) + ", w = " + scaledBitmap.getWidth() + ", h = " + scaledBitmap.getHeight(), Model_GlobalVariable.INFO);

        }else{
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "No valid ImageFile", Model_GlobalVariable.ERROR);
        }
         return scaledBitmap;
    }

    /**
     * Rotates the given page by 90 degrees and refreshes the preview.
     * @param index page index
     */
    private void do_RotateImage(int index){
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "do_RotateImage("+String.valueOf(index)+")", Model_GlobalVariable.INFO);
        // Sized from the displayed pages, so an index that is valid for the pager is valid here.
        if(mRotateStatus == null) {
            mRotateStatus = new ArrayList<>();
            for(int i=0;i<mListImgDisplay.size();i++){
                mRotateStatus.add(0);
            }
        }

        // Example: four presses on one page leave 360 in its entry, since totals are not reduced
        // modulo 360.
        mRotateStatus.set(index, mRotateStatus.get(index)+90);

        if(mScanFileType == WSD_Variable.DEF_WSD_VAR_FILE_JPG){
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "do_RotateImage() -> JPG", Model_GlobalVariable.INFO);
            String mInputFilePath = mListImgFiles.get(index);
            // In JPG mode the page's own file is handed to the rotation helper, and the rebuilt
            // preview then decodes it again.
            PrintFile.TIS_Rotate_Image(mContext, mInputFilePath, 90);
        }else if(mScanFileType == WSD_Variable.DEF_WSD_VAR_FILE_PDF){
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "do_RotateImage() -> PDF", Model_GlobalVariable.INFO);
            // The PDF helper takes a one-based page number, hence mPageSelected + 1. On success
            // every page is rendered again so the display list matches the changed PDF.
            if(PrintFile.TIS_PDF_Rotate(mContext, mListImgFiles.get(0), mPageSelected+1, 90)){
                do_ConvertPDF2JPG();
            }else{
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "Error in do_RotateImage(PDF)", Model_GlobalVariable.ERROR);
            }
        }else{
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "Error in do_RotateImage()", Model_GlobalVariable.ERROR);
        }

        updateImageDisplay();
    }
    /**
     * Returns a copy of the source bitmap rotated by the given angle.
     *
     * @param source
     * @param angle in degrees
     * @return rotated bitmap
     */
    public Bitmap makeRotatePreviewImage(Bitmap source, float angle){
        // The bitmap is rotated about its origin and placed in its new bounds, so a quarter turn
        // swaps the sides: 1000x600 becomes 600x1000.
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0 , 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Opens the system chooser to send all given JPGs at once. Only the first path is checked for
     * existence before the content URIs are built.
     */
    public void shareJPG(List<String> path) {
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Share JPEG !", Model_GlobalVariable.INFO);
        File img_JPG = new File(path.get(0));
        if(!(img_JPG.exists() && img_JPG.isFile())) {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "The shared File doesn't exist", Model_GlobalVariable.ERROR);
            return;
        }

        ArrayList<Uri> imageUris = new ArrayList<>();

        for (int i = 0; i < path.size(); i++) {
            File file=new File(path.get(i));
            // FileProvider turns each file path into a content URI under this authority, which the
            // receiving app can read thanks to the grant flags below.
            Uri uri = FileProvider.getUriForFile(mContext, "com.selvania.mobileappgbl3", file);
            imageUris.add(uri);
        }
        Intent intent = new Intent();
        intent.setType("image/jpeg");
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_SUBJECT,"");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        startActivity(Intent.createChooser(intent, "Share images file"));
    }

    /**
     * Opens the system chooser to send one PDF as a content URI, or only logs when the path is not
     * an existing regular file.
     */
    public void sharePDF(String path){
        File pdf = new File(path);
        if(pdf.exists() && pdf.isFile()){
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "Share PDF !", Model_GlobalVariable.INFO);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            Uri uri = FileProvider.getUriForFile(mContext, "com.selvania.mobileappgbl3", pdf);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setType("application/pdf");
            startActivity(Intent.createChooser(intent, "Share PDF file"));
        }else{
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "The shared File doesn't exist", Model_GlobalVariable.ERROR);
        }
    }

    /**
     * Builds the same multi-image send intent as shareJPG without launching it. It returns null
     * when the first file is missing, so the caller keeps its previous menu intent.
     */
    public Intent getIntentJPG(List<String> path) {
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Make JPG Intent !", Model_GlobalVariable.INFO);
        Intent rtn_intent;
        // An empty list shares nothing, like a missing first file.
        File img_JPG = new File(path.isEmpty() ? "" : path.get(0));
        if(!(img_JPG.exists() && img_JPG.isFile())) {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "Make JPG Intent Fail ! Duo to shared File doesn't exist !!", Model_GlobalVariable.ERROR);
            return null;
        }

        ArrayList<Uri> imageUris = new ArrayList<>();

        for (int i = 0; i < path.size(); i++) {
            File file=new File(path.get(i));
            Uri uri = FileProvider.getUriForFile(mContext, "com.selvania.mobileappgbl3", file);
            imageUris.add(uri);
        }
        rtn_intent = new Intent();
        rtn_intent.setType("image/jpeg");
        rtn_intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        rtn_intent.putExtra(Intent.EXTRA_SUBJECT,"");
        rtn_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        rtn_intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        rtn_intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

        return rtn_intent;
    }

    /**
     * Builds a single-PDF send intent without launching it, or returns null when the file is
     * missing. In PDF mode initData always leaves exactly one entry in the list, so reading index
     * 0 holds.
     */
    public Intent getIntentPDF(List<String> path){
        Intent rtn_intent;
        File pdf = new File(path.get(0));
        if(pdf.exists() && pdf.isFile()){
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "Make PDF Intent !", Model_GlobalVariable.INFO);
            rtn_intent = new Intent();
            rtn_intent.setAction(Intent.ACTION_SEND);
            Uri uri = FileProvider.getUriForFile(mContext, "com.selvania.mobileappgbl3", pdf);
            rtn_intent.putExtra(Intent.EXTRA_STREAM, uri);
            rtn_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            rtn_intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            rtn_intent.setType("application/pdf");
            return rtn_intent;
        }else{
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "Make PDF Intent Fail ! Duo to shared File doesn't exist !!", Model_GlobalVariable.ERROR);
            return null;
        }
    }

    /**
     * Builds a plain-text send intent carrying a fixed text.
     */
    private Intent setIntent()
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "分享的文字");
        return sendIntent;
    }

    /**
     * Leaves at once after a successful save; otherwise asks first. Yes leaves, No only closes the
     * dialog and keeps the screen.
     */
    private void setNavigationOnClick(){
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press Exit !", Model_GlobalVariable.INFO);
        if(isFileSaved){
            setExitAction();
        }else {
            // Specified the alert dialog, while user cancel or select OK(automatically closed).
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setMessage(R.string.str_scanjob_exit_msg);
            adb.setTitle(R.string.str_scanjob_exit_msg_title);
            adb.setPositiveButton(mContext.getResources().getString(R.string.str_msg_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setExitAction();
                }
            });
            adb.setNegativeButton(mContext.getResources().getString(R.string.str_msg_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            adb.show();
        }
    }

    /**
     * finish ends this screen and returns to the one below it in the back stack.
     */
    private void setExitAction()
    {
        finish();
    }
}
