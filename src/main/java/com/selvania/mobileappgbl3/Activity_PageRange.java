/*
 * Shows two editable fields for the first and last page, each filled from its stored string with
 * "1" as the default. initView writes into the fields that findView looks up, so findView has to
 * run first or initView fails on a null field. initView also stores the range mode and hands both
 * fields to setPageRangeEditView in the base class.
 */
package com.selvania.mobileappgbl3;

import android.os.Bundle;
import android.widget.EditText;

import com.selvania.mobileappgbl3.Model.Activity_TisBase;
import com.selvania.mobileappgbl3.Model.Model_GlobalVariable;

import static com.selvania.mobileappgbl3.Model.Model_GlobalVariable.g;

/**
 * Page range screen. Start and end are filled from the prefs; Activity_TisBase's back stores them
 * through Model_GlobalVariable.ToSetPageRange. Opening it selects the page range mode.
 */
public class Activity_PageRange extends Activity_TisBase
{
    private EditText mStart;
    private EditText mEnd;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_range);
    }

    @Override
    public void findView() {
        mStart = (EditText) findViewById(R.id.et_pagerange_start);
        mEnd = (EditText) findViewById(R.id.et_pagerange_end);
    }

    @Override
    public void initView() {
        mStart.setText(Model_GlobalVariable.Read_String_spEditor(this, g().SP_PAGE_RANGE_START, "1"));
        mEnd.setText(Model_GlobalVariable.Read_String_spEditor(this, g().SP_PAGE_RANGE_END, "1"));
        // Written on every opening, so only visiting this screen switches the stored mode to
        // RANGE, even when neither field is changed.
        Model_GlobalVariable.Write_Int_spEditor(this, g().SP_PAGE_RANGE_MODE, g().RANGE);
        setPageRangeEditView(mStart, mEnd);
    }

    @Override
    public void setActionBar() {
        setActivityTitle(this.getResources().getString(R.string.str_pagerange));
    }
}
