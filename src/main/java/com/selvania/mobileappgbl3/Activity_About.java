/*
 * Shows the installed app's version name on the about screen, reading it again each time the
 * screen resumes. It also handles the Back key by starting the main screen in a fresh task instead
 * of returning through the back stack.
 */
package com.selvania.mobileappgbl3;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.selvania.mobileappgbl3.Model.Activity_TisBase;
import com.selvania.mobileappgbl3.Model.Model_GlobalVariable;

public class Activity_About extends Activity_TisBase
{
    private final String            ACTIVITY_TAG    = getClass().getSimpleName();


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The version is read in onResume rather than onCreate, so the label is filled again every
        // time the screen comes back to the foreground.
        initAboutInfo();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode== KeyEvent.KEYCODE_BACK)
        {
            // Back finishes this screen and starts MainActivity with NEW_TASK and CLEAR_TASK,
            // which replaces the current task. Returning true consumes the key so the default Back
            // handling does not also run.
            finish();
            Intent intent_main = new Intent();
            intent_main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent_main.setClass(this, MainActivity.class);
            startActivity(intent_main);
            return true;
        }
        return  super.onKeyDown(keyCode,event);
    }

    @Override
    public void findView() {

    }



    @Override
    public void initView() {

    }

    @Override
    public void setActionBar() {
        setActivityTitle(this.getResources().getString(R.string.str_about));
    }


    /* 更新軟體資訊＿關於 */
    private void initAboutInfo()
    {
        // Stays null if the package lookup fails, and the label then ends in "vnull".
        String Version_No = null;
        TextView Version = (TextView) findViewById(R.id.About_Version_tv);
// version name
        PackageManager manager = getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            Version_No = info.versionName;
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "versionName = " + Version_No, Model_GlobalVariable.INFO);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "e.printStackTrace() = " + e.toString(), Model_GlobalVariable.ERROR);
        }
        // For example, versionName "1.2" gives the str_version text followed by " v1.2".
        Version.setText(getResources().getString(R.string.str_version) + " v" + Version_No);
    }


}
