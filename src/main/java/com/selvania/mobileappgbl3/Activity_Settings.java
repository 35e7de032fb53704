/*
 * Inflates the settings layout and sets the toolbar title from a string resource. There are no
 * views to find or fill, so findView and initView are empty and the screen's behaviour comes from
 * the base class.
 */
package com.selvania.mobileappgbl3;

import android.os.Bundle;

import com.selvania.mobileappgbl3.Model.Activity_TisBase;

/**
 * Settings screen. Its title makes Activity_TisBase's back return to MainActivity.
 */
public class Activity_Settings extends Activity_TisBase
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
    }

    @Override
    public void findView() {

    }

    @Override
    public void initView() {

    }

    @Override
    public void setActionBar() {
        setActivityTitle(this.getResources().getString(R.string.str_settings));
    }
}
