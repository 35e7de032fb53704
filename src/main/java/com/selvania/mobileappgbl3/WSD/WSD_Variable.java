/*
 * Groups print and scan job settings in public mutable fields, together with int code constants
 * for scan color mode, resolution and file type. Each constant group starts at 0.
 */
package com.selvania.mobileappgbl3.WSD;

public class WSD_Variable{
    public static final int DEF_WSD_VAR_COLOR_COLOR = 0;
    public static final int DEF_WSD_VAR_COLOR_GRAY = 1;
    public static final int DEF_WSD_VAR_COLOR_BW = 2;

    /**
     * These are codes, not dpi values: DEF_WSD_VAR_RES_300 is 1.
     */
    public static final int DEF_WSD_VAR_RES_200 = 0;
    public static final int DEF_WSD_VAR_RES_300 = 1;
    public static final int DEF_WSD_VAR_RES_400 = 2;


    public static final int DEF_WSD_VAR_FILE_JPG = 0;
    public static final int DEF_WSD_VAR_FILE_PDF = 1;

    //printer_variable
    public String print_job_name;
    public String deviceIP;
    /**
     * Defaults to 0 when it is not assigned.
     */
    public int print_copies;
    public int print_filetype;
    public int print_bypasspdf_flg;
    public String print_phone_model;
    public String print_phone_ver;
    public String print_app_ver;
    public String print_time;
    public boolean print_pdf_cap;
    public String print_filepath;

    //scan_variable
    public int scan_filetype;
    /**
     * The int default 0 equals DEF_WSD_VAR_COLOR_COLOR; likewise scan_res and scan_filetype
     * default to the codes for 200 and JPG.
     */
    public int scan_colormode;
    public int scan_res;
    public boolean scan_duplex;
    public boolean scan_adf;
    public int scan_pages;

    //Department_Verify
    public String department_code;

}
