/*
 * Shows the pages of a document as a swipeable, zoomable ViewPager and sends them to a chosen
 * printer through a WSD job. On resume it asks that printer for its status. The reply, and every
 * later step of printing, arrives as a message on handler_wsd_job. That handler enables or
 * disables the print button, checks the department code, starts the job under a progress dialog
 * and closes it on finish or error. Page count, page paths, selected page, image type, device IP
 * and department code live in shared preferences read through Model_GlobalVariable, and the
 * selected page is written back as the user swipes. JPEG pages are shrunk by a whole divisor to
 * fit the screen, other pages by one ratio derived from a paper size.
 */
package com.selvania.mobileappgbl3;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvania.mobileappgbl3.Model.Activity_TisBase;
import com.selvania.mobileappgbl3.Model.Model_GlobalVariable;
import com.selvania.mobileappgbl3.WSD.WSD_Device;
import com.selvania.mobileappgbl3.WSD.WSD_JOB;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tw.com.ortiz.touch.ExtendedViewPager;
import tw.com.ortiz.touch.TouchImageView;

/**
 * Setup runs in onResume instead of onCreate, so each return to this screen re-reads preferences
 * and queries the printer again, unless a print job is still running.
 */
public class Activity_Print_Preview extends Activity_TisBase {
    private final String ACTIVITY_TAG = getClass().getSimpleName();
    private PowerManager.WakeLock mWakeLock;
    // layout
    private DrawerLayout mDrawerLayout;

    private FloatingActionButton fab;

    private TextView Page;

    private boolean isDepCodeEnable;

    /**
     * Reloaded each time initViewPager rebuilds the pager; the adapter indexes it by pager
     * position.
     */
    List<String> ShowImagePath = new ArrayList<String>();

    /**
     * Print WSD job object
     *
     */
    private WSD_JOB mWSD_JOB;

    /**
     * Static, so it outlives a recreated instance of this activity. Non-null means a print job is
     * running: onResume then skips setup and onPause raises the cancel flag. It is set in the
     * MESSAGEBOX_PRINT_JOB case and reset to null on finish or error.
     */
    private static ProgressDialog PrintingDialog = null;
    /**
     * Page count from preferences, used both as the pager's item count and as the denominator of
     * the page label.
     */
    private int TotalPage;

    /**
     * Message id handled by handler_wsd_job; the switch only compiles while it differs from the
     * other case constants there.
     */
    private static final int MESSAGEBOX_CHECK_PRINT_STATUS = 201;

    /**
     * Scale factor for non-JPEG pages; initScaledRatio sets it before the pager is built and
     * PDF_makeScaledImage reads it. A value of 1.0 means pages are shown at decoded size.
     */
    private static double ScaledRatio = 1.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout is set here; listeners, the WSD job and the pager are set up in
        // onResume.
        setContentView(R.layout.activity_print_preview);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A live dialog means a job is in progress while the screen leaves the foreground, so the
        // shared cancel flag is raised.
        if(PrintingDialog!=null){
            Model_GlobalVariable.g().setJobCancel();
        }
    }

    @Override
    public void findView() {

    }

    @Override
    public void initView() {

    }

    @Override
    public void setActionBar() {
        setActivityTitle(getResources().getString(R.string.str_preview));
        mDrawerLayout = (DrawerLayout) findViewById(R.id.printpreview_drawer_layout);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Lowers the cancel flag that onPause may have raised.
        Model_GlobalVariable.g().clearJobCancel();

        // While a job is running the screen is left as it is. Otherwise everything is rebuilt, and
        // the order matters: the scale ratio must exist before the pager decodes pages, TotalPage
        // is read in initViewPager before initPageinfo uses it, and fab is found before the
        // handler processes any queued enable or disable message.
        if(PrintingDialog == null){
            init_listview();

            init_wsd();

            initScaledRatio(this);

            initFab();

            initViewPager();

            initPageinfo();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // New screen dimensions change both scale results, so the ratio is recomputed and the
        // pager rebuilt with freshly scaled pages.
        initScaledRatio(this);
        initViewPager();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes this screen directly and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Drawer items init
     */
    private void init_listview() {
        LinearLayout DrawImageLinearLayout = (LinearLayout) findViewById(R.id.draw_Image_Ly);
        LinearLayout DrawStoredDocumentLinearLayout = (LinearLayout) findViewById(R.id.draw_StoredDocument_Ly);
        LinearLayout DrawMFPQRCodeLinearLayout = (LinearLayout) findViewById(R.id.draw_MFPQRCode_Ly);
        LinearLayout DrawScanLinearLayout = (LinearLayout) findViewById(R.id.draw_Scan_Ly);
        LinearLayout DrawSettingsLinearLayout = (LinearLayout) findViewById(R.id.draw_Settings_Ly);

        LinearLayout DrawAboutLayout = (LinearLayout) findViewById(R.id.draw_About_Ly);
        LinearLayout DrawLicenseLayout = (LinearLayout) findViewById(R.id.draw_License_Ly);

        // All drawer entries share listenerControl, which tells them apart by view id.
        DrawImageLinearLayout.setOnClickListener(listenerControl);
        DrawStoredDocumentLinearLayout.setOnClickListener(listenerControl);
        DrawMFPQRCodeLinearLayout.setOnClickListener(listenerControl);
        DrawScanLinearLayout.setOnClickListener(listenerControl);
        DrawSettingsLinearLayout.setOnClickListener(listenerControl);

        DrawAboutLayout.setOnClickListener(listenerControl);
        DrawLicenseLayout.setOnClickListener(listenerControl);
    }

    /**
     * Create the WSD job if needed and request the selected print device status
     */
    private void init_wsd() {

        // The job is created once and reused on later resumes. Its results are posted to handler_wsd_job.
        if (mWSD_JOB == null) {
            // Get a print WSD job object
            mWSD_JOB = new WSD_JOB(this, handler_wsd_job);
        }

        // Queued rather than run inline, so the printer query runs from the handler after onResume
        // has finished its setup.
        handler_wsd_job.sendEmptyMessage(MESSAGEBOX_CHECK_PRINT_STATUS);//找出已選device的status

        Model_GlobalVariable.LOG(ACTIVITY_TAG,"Waiting WSD JOB", Model_GlobalVariable.INFO );
    }

    /**
     * The first button state comes from CanDoPrintJob and is checked again when the printer's
     * reply arrives. A click starts department-code verification and passes along whether the
     * printer requires a code, which stays false until that reply is handled.
     */
    private void initFab() {
        fab = (FloatingActionButton) findViewById(R.id.PrintPreview_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "Click fab !", Model_GlobalVariable.INFO);
                PrintJob.Print_Start_VerifyDepCode(Activity_Print_Preview.this, mWSD_JOB, handler_wsd_job, isDepCodeEnable);
            }
        });

        if(Model_GlobalVariable.CanDoPrintJob(this)){
            handler_wsd_job.sendEmptyMessage(Model_GlobalVariable.MESSAGEBOX_PRINTING_ENABLE_ITEM);
        }else{
            handler_wsd_job.sendEmptyMessage(Model_GlobalVariable.MESSAGEBOX_PRINTING_DISABLE_ITEM);
        }

    }

    /**
     * Sets the enabled state and one of two fixed tints, so the button's look always matches
     * whether it can be pressed.
     */
    private void DisplayFab(FloatingActionButton fab, boolean enable){
        if(enable){
            fab.setEnabled(true);
            fab.setBackgroundTintList(ColorStateList.valueOf(0xff00acc1));
        }else {
            fab.setEnabled(false);
            fab.setBackgroundTintList(ColorStateList.valueOf(0xff808080));
        }
    }

    private void initViewPager() {

        // Defaults to one page when nothing was stored.
        TotalPage = Model_GlobalVariable.Read_Int_spEditor(this, Model_GlobalVariable.g().SP_PREVIEW_TOTAL_PAGE, 1);

        ShowImagePath = Model_GlobalVariable.GetShowImagePath(this);

        // Instantiate a ViewPager
        ExtendedViewPager mViewPager = (ExtendedViewPager) findViewById(R.id.PrintPreview_view_pager);

        // Set a PagerAdapter that instantiates a TouchImageView for each image
        mViewPager.setAdapter(new TouchImageAdapter(this));

        // Zero-based index of the page last shown, 0 by default; GuidePageChangeListener keeps it
        // up to date.
        int page = Model_GlobalVariable.Read_Int_spEditor(this, Model_GlobalVariable.g().SP_PREVIEW_SELECT_PAGE, 0);
        mViewPager.setCurrentItem(page); //setCurrentItem 在 setAdapter 後面才會正常作用

        // Setting the margin between pages
        mViewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
        // This single-listener setter replaces any earlier listener, so rebuilding the pager does
        // not stack listeners.
        mViewPager.setOnPageChangeListener(new GuidePageChangeListener());

    }

    /**
     * Shows the page label as a 1-based position: stored index 0 with 3 pages gives "1/3". The
     * label and its background are hidden for JPEG previews and shown for every other image type.
     */
    private void initPageinfo() {
        LinearLayout PageBackGround = (LinearLayout) findViewById((R.id.PrintPreview_Page_background_Ly));
        Page = (TextView) findViewById(R.id.PrintPreview_Page_tv);
        int page = Model_GlobalVariable.Read_Int_spEditor(this, Model_GlobalVariable.g().SP_PREVIEW_SELECT_PAGE, 0);
        setPageinfo(page + 1, TotalPage);

        int imageType = Model_GlobalVariable.Read_Int_spEditor(this, Model_GlobalVariable.g().SP_IMAGE_TYPE, Model_GlobalVariable.g().JPEG);
        if(imageType == Model_GlobalVariable.g().JPEG){
            PageBackGround.setVisibility(View.GONE);
            Page.setVisibility(View.GONE);
        }else {
            PageBackGround.setVisibility(View.VISIBLE);
            Page.setVisibility(View.VISIBLE);
        }
    }

    private void setPageinfo(int page, int totalpage) {
        Page.setText(String.valueOf(page) + "/" + String.valueOf(totalpage));
    }

    /**
     * Computes one scale factor that fits a page rendered at the preview resolution inside the
     * screen. The page size comes from entry 20 of PaperSizeList, converted from millimetres to
     * inches by dividing by 25.4.
     */
    private void initScaledRatio(Context context){
        String TAG = "initScaledRatio";
        Model_GlobalVariable.LOG(TAG,"IN", Model_GlobalVariable.INFO);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float ScreenWidth_dp = dm.widthPixels / dm.density;
        float ScreenHeight_dp = dm.heightPixels / dm.density;
        double paperWidthInches = PrintFile.PaperSizeList.get(20).PaperSizeWidth / 25.4;
        double oriWidth = paperWidthInches * Model_GlobalVariable.g().DEF_PDF_PREVIEW_RESOLUTION; //paper size * 98 dpi
        double paperHeightInches = PrintFile.PaperSizeList.get(20).PaperSizeHeight / 25.4;
        double oriHeight = paperHeightInches * Model_GlobalVariable.g().DEF_PDF_PREVIEW_RESOLUTION; //paper size * 98 dpi
        double newWidth = oriWidth;
        double newHeight = oriHeight;

        Model_GlobalVariable.LOG(TAG,"ScreenWidth_dp = " + String.valueOf(ScreenWidth_dp), Model_GlobalVariable.INFO);
        Model_GlobalVariable.LOG(TAG,"ScreenHeight_dp = " + String.valueOf(ScreenHeight_dp), Model_GlobalVariable.INFO);
        Model_GlobalVariable.LOG(TAG,"oriWidth = " + String.valueOf(oriWidth), Model_GlobalVariable.INFO);
        Model_GlobalVariable.LOG(TAG,"oriHeight = " + String.valueOf(oriHeight), Model_GlobalVariable.INFO);
        Model_GlobalVariable.LOG(TAG,"oriWidth_dp = " + String.valueOf(oriWidth / dm.density), Model_GlobalVariable.INFO);
        Model_GlobalVariable.LOG(TAG,"oriHeight_dp = " + String.valueOf(oriHeight / dm.density), Model_GlobalVariable.INFO);


        // Density cancels out, so each ratio is really screen pixels over page pixels. For
        // example, a 1080x1920 px screen and an 800x1100 px page give 1.35 for width and about
        // 1.745 for height.
        double ScaledRatio_Width_Temp = ScreenWidth_dp / (newWidth / dm.density);
        double ScaledRatio_Height_Temp = ScreenHeight_dp / (newHeight / dm.density);

        // Keeping the smaller ratio, 1.35 in that example, makes the page fit both ways. A ratio
        // above 1 enlarges the page and one below 1 shrinks it.
        if(ScaledRatio_Width_Temp>ScaledRatio_Height_Temp){
            ScaledRatio = ScaledRatio_Height_Temp;
        }else{
            ScaledRatio = ScaledRatio_Width_Temp;
        }

        Model_GlobalVariable.LOG(TAG,"ScaledRatio = " + String.valueOf(ScaledRatio), Model_GlobalVariable.INFO);

        Model_GlobalVariable.LOG(TAG,"OUT", Model_GlobalVariable.INFO);
    }

    /**
     * Decodes a JPEG page and shrinks it by the smallest whole divisor that brings its dp size
     * inside the screen. Returns null for an empty path or a missing file.
     */
    private Bitmap JPEG_makeScaledImage(Context context, String imageFilePath) {
        String TAG = "JPEG_makeScaledImage";
        Model_GlobalVariable.LOG(TAG,"IN", Model_GlobalVariable.INFO);

        Bitmap bitmap;

        if (!imageFilePath.equals("") && imageFilePath != null) {
            File imageFile = new File(imageFilePath);
            if (imageFile.exists()) {
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                float ScreenWidth_dp = dm.widthPixels / dm.density;
                float ScreenHeight_dp = dm.heightPixels / dm.density;

                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                // 只讀取圖片尺寸
                BitmapFactory.decodeFile(imageFilePath, opts);
                int oriWidth = opts.outWidth;
                int oriHeight = opts.outHeight;
                int newWidth = oriWidth;
                int newHeight = oriHeight;
                int ScaledRatio = 1;

                Model_GlobalVariable.LOG(TAG,"ScreenWidth_dp = " + String.valueOf(ScreenWidth_dp), Model_GlobalVariable.INFO);
                Model_GlobalVariable.LOG(TAG,"ScreenHeight_dp = " + String.valueOf(ScreenHeight_dp), Model_GlobalVariable.INFO);
                Model_GlobalVariable.LOG(TAG,"oriWidth = " + String.valueOf(oriWidth), Model_GlobalVariable.INFO);
                Model_GlobalVariable.LOG(TAG,"oriHeight = " + String.valueOf(oriHeight), Model_GlobalVariable.INFO);
                Model_GlobalVariable.LOG(TAG,"oriWidth_dp = " + String.valueOf(oriWidth / dm.density), Model_GlobalVariable.INFO);
                Model_GlobalVariable.LOG(TAG,"oriHeight_dp = " + String.valueOf(oriHeight / dm.density), Model_GlobalVariable.INFO);

                // Raises the divisor by one until both sides fit, with integer division truncating
                // each side. At density 3 on a 360x640 dp screen, a 4000x3000 image is 1333 dp
                // wide. Divisors 2 and 3 give 666 and 444 dp. Divisor 4 gives 1000x750 px, which
                // is 333x250 dp and fits.
                while (newWidth / dm.density > ScreenWidth_dp || newHeight / dm.density > ScreenHeight_dp) {
                    ScaledRatio++;
                    newWidth = oriWidth / ScaledRatio;
                    newHeight = oriHeight / ScaledRatio;
                    Model_GlobalVariable.LOG(TAG,"newWidth = " + String.valueOf(newWidth), Model_GlobalVariable.INFO);
                    Model_GlobalVariable.LOG(TAG,"newHeight = " + String.valueOf(newHeight), Model_GlobalVariable.INFO);
                    Model_GlobalVariable.LOG(TAG,"newWidth_dp = " + String.valueOf(newWidth / dm.density), Model_GlobalVariable.INFO);
                    Model_GlobalVariable.LOG(TAG,"newHeight_dp = " + String.valueOf(newHeight / dm.density), Model_GlobalVariable.INFO);
                }

                // The full-size image is decoded and then resized to the computed size; a divisor
                // of 1 returns the decoded bitmap as is.
                Bitmap bitmapImage = BitmapFactory.decodeFile(imageFilePath);
                bitmap = ScaledRatio == 1 ? bitmapImage : Bitmap.createScaledBitmap(bitmapImage, newWidth, newHeight, true);
                Model_GlobalVariable.LOG(TAG,"OUT", Model_GlobalVariable.INFO);
                return bitmap;

            } else {
                Model_GlobalVariable.LOG(TAG,"No valid ImageFile",Model_GlobalVariable.ERROR);
                bitmap = null;
            }
        } else {
            Model_GlobalVariable.LOG(TAG,"No valid ImageFilePath", Model_GlobalVariable.ERROR);
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Decodes a non-JPEG page and multiplies both sides by ScaledRatio, truncating to int: a ratio
     * of 1.35 turns 800x1100 into 1080x1485. Returns null for an empty path or a missing file.
     */
    private Bitmap PDF_makeScaledImage(String imageFilePath){
        String TAG = "PDF_makeScaledImage";
        Model_GlobalVariable.LOG(TAG,"IN", Model_GlobalVariable.INFO);

        Bitmap bitmap = null;

        if (!imageFilePath.equals("") && imageFilePath != null) {
            File imageFile = new File(imageFilePath);
            if (!imageFile.exists()) {
                Model_GlobalVariable.LOG(TAG,"No valid ImageFile", Model_GlobalVariable.ERROR);
            } else {
                Bitmap bitmapImage = BitmapFactory.decodeFile(imageFilePath);
                // ScaledRatio must already be set by initScaledRatio; until then it keeps its
                // initial 1.0 and pages are not resized.
                bitmap = ScaledRatio == 1 ? bitmapImage : Bitmap.createScaledBitmap(bitmapImage, (int)(bitmapImage.getWidth() * ScaledRatio), (int)(bitmapImage.getHeight() * ScaledRatio), true);
                Model_GlobalVariable.LOG(TAG,"OUT", Model_GlobalVariable.INFO);
            }
        } else {
            Model_GlobalVariable.LOG(TAG,"No valid ImageFilePath", Model_GlobalVariable.ERROR);
        }

        return bitmap;
    }

    /** ViewPage Event */
    class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "onPageSelected: " + String.valueOf(position), Model_GlobalVariable.INFO);
            // Saves the zero-based position so the same page comes back when the pager is rebuilt,
            // then shows it 1-based in the label.
            Model_GlobalVariable.Write_Int_spEditor(Activity_Print_Preview.this, Model_GlobalVariable.g().SP_PREVIEW_SELECT_PAGE, position);
            setPageinfo(position + 1, TotalPage);
        }
    }

    /**
     * Print device status and print job Handler
     *
     */
    @SuppressLint("HandlerLeak")
    private Handler handler_wsd_job = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "handleMessage(" + String.valueOf(msg.what) + ")", Model_GlobalVariable.INFO);
            // Every step of the print flow passes through this switch on the main thread. Cases
            // that need a follow-up post another message to this same handler instead of acting
            // directly, so the follow-up runs after the current case returns.
            switch (msg.what) {
                case Model_GlobalVariable.DEF_WSD_GETPRINTERELEMENT_FINISH: // printer info received

                    // Arrives after do_GetPrinterInfo from the CHECK_PRINT_STATUS case. The
                    // printer's department-code setting is cached for the fab click and for the
                    // code dialog.
                    WSD_Device w_print = mWSD_JOB.get_PrinterInfo();

                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "We found " + w_print.getIP() + " devices !!", Model_GlobalVariable.INFO);

                    isDepCodeEnable = w_print.getDepCodeEnable();
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Department Code is " + (isDepCodeEnable?"Enable":"Disable"), Model_GlobalVariable.INFO);

                    // Print availability is checked again now that the printer has answered.
                    if(Model_GlobalVariable.CanDoPrintJob(Activity_Print_Preview.this)){
                        handler_wsd_job.sendEmptyMessage(Model_GlobalVariable.MESSAGEBOX_PRINTING_ENABLE_ITEM);
                    }else{
                        handler_wsd_job.sendEmptyMessage(Model_GlobalVariable.MESSAGEBOX_PRINTING_DISABLE_ITEM);
                    }
                    break;

                case Model_GlobalVariable.DEF_WSD_PRINTJOB_FINISH: // print job finished

                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "DEF_WSD_PRINTJOB_FINISH !", Model_GlobalVariable.INFO);

                    // close dialog
                    PrintJob.ClosePrintWarningDialog(PrintingDialog);

                    PrintJob.DisplayJobComplete(Activity_Print_Preview.this);

                    handler_wsd_job.sendEmptyMessage(Model_GlobalVariable.MESSAGEBOX_PRINTING_ENABLE_ITEM); //enable

                    // Clearing the static dialog lets the next onResume rebuild the screen and
                    // stops onPause from raising the cancel flag.
                    PrintingDialog = null;

                    // Undoes the setKeepScreenOn made when the job started.
                    Model_GlobalVariable.clearKeepScreenOn(Activity_Print_Preview.this);
                    break;

                case Model_GlobalVariable.DEF_WSD_JOB_ERROR:  //print error

                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "DEF_WSD_JOB_ERROR !", Model_GlobalVariable.INFO);
                    // close dialog
                    PrintJob.ClosePrintWarningDialog(PrintingDialog);

                    PrintJob.DisplayPrintErrorDialog(Activity_Print_Preview.this);

                    handler_wsd_job.sendEmptyMessage(Model_GlobalVariable.MESSAGEBOX_PRINTING_ENABLE_ITEM); //enable, so the user can print again

                    // Same reset as on a finished job, so a failed job leaves the screen ready for
                    // another attempt.
                    PrintingDialog = null;

                    Model_GlobalVariable.clearKeepScreenOn(Activity_Print_Preview.this);
                    break;

                case Model_GlobalVariable.DEF_WSD_VERIFY_DEPCODE_OK: // department code verified

                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Verify DepCode OK!", Model_GlobalVariable.INFO);
                    // Verification passed, so the job is started through its own message.
                    handler_wsd_job.sendEmptyMessage(Model_GlobalVariable.MESSAGEBOX_PRINT_JOB);
                    break;

                case Model_GlobalVariable.DEF_WSD_VERIFY_DEPCODE_NG: // department code rejected
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Verify DepCode NG!", Model_GlobalVariable.INFO);
                    // The code dialog appears only when the printer requires a code; otherwise the
                    // rejection is only logged.
                    if(isDepCodeEnable){
                        DisplayDepartmentDialog();
                    }

                    break;

                case MESSAGEBOX_CHECK_PRINT_STATUS:

                    Model_GlobalVariable.LOG(ACTIVITY_TAG,"To check Print Device status !", Model_GlobalVariable.INFO);

                    // select a single printer device to check status
                    String Print_Device_IP = Model_GlobalVariable.Read_String_spEditor(Activity_Print_Preview.this, Model_GlobalVariable.g().SP_PRINT_DEVICE_IP, null);

                    // Uses the saved device IP, or null if none was saved. The
                    // GETPRINTERELEMENT_FINISH case reads the answer through get_PrinterInfo.
                    mWSD_JOB.do_GetPrinterInfo(Print_Device_IP);
                    break;

                case Model_GlobalVariable.MESSAGEBOX_PRINTING_ENABLE_ITEM: // enable fab
                    DisplayFab(fab, true);
                    break;

                case Model_GlobalVariable.MESSAGEBOX_PRINTING_DISABLE_ITEM: // disable fab
                    DisplayFab(fab, false);
                    break;

                case Model_GlobalVariable.MESSAGEBOX_PRINT_JOB: // start print job
                    // The button is disabled before the job starts. The dialog goes into the
                    // static field so the lifecycle methods can tell that a job is running.
                    handler_wsd_job.sendEmptyMessage(Model_GlobalVariable.MESSAGEBOX_PRINTING_DISABLE_ITEM);
                    PrintingDialog = new ProgressDialog(Activity_Print_Preview.this, R.style.dialog);
                    PrintJob.StartPrintJob(Activity_Print_Preview.this, mWSD_JOB, PrintingDialog, handler_wsd_job);

                    Model_GlobalVariable.setKeepScreenOn(Activity_Print_Preview.this);
                    break;

            }
        }
    };

    /**
     * Asks for a five-digit numeric department code, pre-filled with the saved one. OK stays
     * disabled unless the text is exactly five characters long. OK saves the text and runs
     * verification again, which brings this dialog back if the code is rejected and the printer
     * requires one. Cancel clears keep-screen-on and closes the dialog.
     */
    private void DisplayDepartmentDialog() {

        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.messagebox_input, null);

        AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(
                this);

        alertDialogBuilder.setView(promptsView);

        final EditText userInput = (EditText) promptsView
                .findViewById(R.id.setting_value);

        // Null when no code has been saved yet.
        final String DepartmentCode = Model_GlobalVariable.Read_String_spEditor(this, Model_GlobalVariable.g().SP_DEPARTMENT_CODE, null);
        userInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(5);//最大输入长度
        userInput.setFilters(filterArray);
        userInput.setText(DepartmentCode);

        // 设置dialog标识、消息、按钮
        alertDialogBuilder
                .setTitle(getResources().getString(R.string.str_department_code))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                Model_GlobalVariable.Write_String_spEditor(Activity_Print_Preview.this, Model_GlobalVariable.g().SP_DEPARTMENT_CODE, userInput.getText().toString());

                                    PrintJob.Print_Start_VerifyDepCode(Activity_Print_Preview.this, mWSD_JOB, handler_wsd_job, isDepCodeEnable);
                            }
                        })

                .setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {

                                //clear FLAG_KEEP_SCREEN_ON
                                Model_GlobalVariable.clearKeepScreenOn(Activity_Print_Preview.this);

                                dialog.cancel();

                            }
                        });

        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();
        // The dialog's buttons can only be reached once it is shown, so the starting OK state is
        // set here from the saved code: enabled for exactly five characters, disabled for null or
        // any other length.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog) {

                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorAccent));

                if(DepartmentCode!=null){
                    if(DepartmentCode.length()==5){

                        alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));

                    }else{
                        alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.gray));
                        alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                }else{
                    alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.gray));
                    alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });

        // Opens the soft keyboard together with the dialog.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();

        // The watcher is added after the text was set, so the pre-filled code never passes through
        // it; that is why onShow sets the starting state.
        userInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                Model_GlobalVariable.LOG(ACTIVITY_TAG, "afterTextChanged : " + s.toString(), Model_GlobalVariable.INFO);

                // Same five-character rule as in onShow: typing the fourth digit leaves OK
                // disabled, and the fifth enables it.
                if(s.toString().length() == 5){

                    alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));

                }else{
                    alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.gray));
                }

            }
        });
    }

    /**
     * Each drawer entry closes the drawer first, then acts on its view id. Stored Documents and
     * Images set the QR flag to 0; MFP QR Code sets it to 1 before going either to QR printing or
     * to device selection.
     */
    private View.OnClickListener listenerControl = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            LinearLayout Ly = (LinearLayout) v;

            mDrawerLayout.closeDrawer(GravityCompat.START);

            switch (Ly.getId()) {
                case R.id.draw_StoredDocument_Ly:
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press Stored Documents !", Model_GlobalVariable.INFO);
                    Model_GlobalVariable.Write_Int_spEditor(Activity_Print_Preview.this, Model_GlobalVariable.g().SP_QRCODE_FLG, 0);

                    Intent intent_stored_doc = new Intent();
                    intent_stored_doc.setClass(Activity_Print_Preview.this, Activity_StoredDocuments.class);
                    Activity_Print_Preview.this.startActivity(intent_stored_doc);

                    break;
                case R.id.draw_Image_Ly:

                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press Images !", Model_GlobalVariable.INFO);
                    Model_GlobalVariable.Write_Int_spEditor(Activity_Print_Preview.this, Model_GlobalVariable.g().SP_QRCODE_FLG, 0);

                    Intent intent_images = new Intent();
                    intent_images.setClass(Activity_Print_Preview.this, Activity_Images.class);
                    Activity_Print_Preview.this.startActivity(intent_images);
                    break;
                case R.id.draw_MFPQRCode_Ly:

                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press MFP QR Code !", Model_GlobalVariable.INFO);
                    Model_GlobalVariable.Main_SetDefaultPrintSetting(Activity_Print_Preview.this);

                    Model_GlobalVariable.Write_Int_spEditor(Activity_Print_Preview.this, Model_GlobalVariable.g().SP_QRCODE_FLG, 1);
                    if (Model_GlobalVariable.IsSelectPrintDevice(Activity_Print_Preview.this)) //若已有選device，就直接做QRcode
                        PrintFile.toPrintQRCode(Activity_Print_Preview.this);
                    else {                                                                      //否則顯示選device的畫面
                        Intent intent_PrintSettings = new Intent();
                        intent_PrintSettings.setClass(Activity_Print_Preview.this, Activity_PrintSettings.class);
                        Activity_Print_Preview.this.startActivity(intent_PrintSettings);
                    }
                    break;
                case R.id.draw_Scan_Ly:

                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press Scan Settings !", Model_GlobalVariable.INFO);
                    Intent intent_scan_settings = new Intent();
                    intent_scan_settings.setClass(Activity_Print_Preview.this, Activity_ScanSettings.class);
                    Activity_Print_Preview.this.startActivity(intent_scan_settings);
                    break;
                case R.id.draw_Settings_Ly:

                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press Settings !", Model_GlobalVariable.INFO);
                    Intent intent_settings= new Intent();
                    intent_settings.setClass(Activity_Print_Preview.this, Activity_Settings.class);
                    Activity_Print_Preview.this.startActivity(intent_settings);

                    break;
                case R.id.draw_About_Ly:

                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press About !", Model_GlobalVariable.INFO);
                    Intent intent_about = new Intent();
                    intent_about.setClass(Activity_Print_Preview.this, Activity_About.class);
                    Activity_Print_Preview.this.startActivity(intent_about);

                    break;
                case R.id.draw_License_Ly:

                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press License !", Model_GlobalVariable.INFO);
                    Model_GlobalVariable.DisplayLicenseDialog(Activity_Print_Preview.this);

                    break;
            }
        }
    };

    /* (A skeletal) adapter class that provides the appropriate views for
     * the ViewPager, using a simple TouchImageView.
     */
    private class TouchImageAdapter extends PagerAdapter {
        LayoutInflater mLayoutInflater;
        Context mContext;

        public TouchImageAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The count comes from the stored total, not from the path list, so ShowImagePath
            // needs at least TotalPage entries.
            return TotalPage;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // Builds a zoomable view for one page. It picks the decoder by the stored image type,
            // applies EXIF rotation and adds the view sized to the bitmap. If the file is missing
            // or decoding fails, no view is added and null is returned.
            TouchImageView img = new TouchImageView(container.getContext());
            String ImagePath = ShowImagePath.get(position);
            File imageFile = new File(ImagePath);
            if(!imageFile.exists()){
                Model_GlobalVariable.LOG(ACTIVITY_TAG,"Can't find file: " + ImagePath, Model_GlobalVariable.ERROR);

                img = null;
            }else{
                Bitmap bitmapImage;

                int imageType = Model_GlobalVariable.Read_Int_spEditor(Activity_Print_Preview.this, Model_GlobalVariable.g().SP_IMAGE_TYPE, Model_GlobalVariable.g().JPEG);
                if(imageType == Model_GlobalVariable.g().JPEG){
                    bitmapImage = JPEG_makeScaledImage(Activity_Print_Preview.this, ImagePath);
                }else {
                    bitmapImage = PDF_makeScaledImage(ImagePath);
                }

                if(bitmapImage == null){
                    Model_GlobalVariable.LOG(ACTIVITY_TAG,"Decode bitmapImage File Error",Model_GlobalVariable.ERROR);
                    img = null;
                }else {
                    // Stays 0 when the orientation tag is absent (-1), when it holds any value
                    // other than the three rotations, or when reading it throws.
                    int degree = 0;

                    try {
                        
                        ExifInterface exif = new ExifInterface(ImagePath);
                        if (exif != null) {
                            // 從 tag 取得圖片的方向(旋轉多少度)
                            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                            if (orientation != -1) {
                                switch (orientation) {
                                    case ExifInterface.ORIENTATION_ROTATE_90:
                                        degree = 90;
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_180:
                                        degree = 180;
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_270:
                                        degree = 270;
                                        break;
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "e.printStackTrace() = " + e.toString(), Model_GlobalVariable.ERROR);
                    }

                    Matrix matrix = new Matrix();
                    matrix.postRotate(degree);
                    // Rotating by 90 or 270 swaps width and height, so the sizes used below are
                    // read from the rotated bitmap.
                    bitmapImage = Bitmap.createBitmap(bitmapImage, 0, 0, bitmapImage.getWidth(), bitmapImage.getHeight(), matrix, true);

                    // Bitmaps smaller than 50 px on either side are stretched by FIT_CENTER;
                    // larger ones use CENTER_INSIDE, which only shrinks.
                    if (bitmapImage.getWidth() >= 50 && bitmapImage.getHeight() >= 50) {
                        img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    } else {
                        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                    img.setImageBitmap(bitmapImage);
                    // The view's layout width and height are the bitmap's pixel size.
                    container.addView(img, bitmapImage.getWidth(), bitmapImage.getHeight());
                }
            }
            return img;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem returned for this position.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so an identity comparison
            // pairs them.
            return view == object;
        }
    }
}
