/*
 * Holds the state of one device as a mutable bean: its name, IP and device address, whether it is
 * a scanner, printer state and print capabilities, scanner capabilities and state, a
 * red/yellow/black status level, and a department code setting. Every field is private and is read
 * and written only through its own getter/setter pair, with no checks and no links between fields.
 * Booleans start false, strings null, and the status level 0.
 */
package com.selvania.mobileappgbl3.WSD;

public class WSD_Device{
    private String device_name;
    private String ip;
    private String device_addr;
    /**
     * Defaults to false, so a new object reports getTypeIsScanner() false until
     * setTypeIsScanner(true) is called.
     */
    private boolean isScanner;
    //Print State
    private String printer_state;
    private String printer_primary_state_reason;
    //Print Capability
    private boolean pdf_print;
    /**
     * The print flags (pdf_print, duplex_print, color_print) are separate from the scan flags
     * below, so setting one side never changes the other.
     */
    private boolean duplex_print;
    private boolean color_print;
    //Request State
    private String status;
    //Scan
    private boolean duplex;
    private boolean jpg;
    /**
     * Scan-side PDF flag behind getPDF/setPDF; pdf_print is a different field.
     */
    private boolean pdf;

    private boolean color_scan;
    private boolean gray_scan;
    private boolean bw_scan;
    private String scanner_status;
    private String scanner_state_reason;

    //WSD Status
    public static final int DEF_WSD_STATUS_LEVEL_RED        = 0;
    public static final int DEF_WSD_STATUS_LEVEL_YELLOW     = 1;
    public static final int DEF_WSD_STATUS_LEVEL_BLACK      = 2;
    /**
     * Written only by the three setStatusLevel_* methods, so it only ever holds 0, 1 or 2; the
     * last call wins.
     */
    private int status_level;

    //DepCode
    private boolean bDepCode_Enable;
    private String str_Verify_DepCode;


    /**
     * Returns device_name; the friendly-name accessors are the only way to read or write that
     * field.
     */
    public String getFriendlyName(){
        return device_name;
    }
    public void setFriendlyName(String str){
        this.device_name = str;
    }

    public String getIP(){
        return ip;
    }
    public void setIP(String IP){
        this.ip = IP;
    }

    public String getDeviceAddr() {
        return device_addr;
    }
    public void setDeviceAddr(String device_addr) {
        this.device_addr = device_addr;
    }

    public boolean getTypeIsScanner() {
        return isScanner;
    }
    public void setTypeIsScanner(boolean b) {
        this.isScanner = b;
    }

    public String getPrinterState(){
        return printer_state;
    }
    public void setPrinterState(String status){ this.printer_state = status;}

    public String getPrinterPrimaryStateReason(){
        return printer_primary_state_reason;
    }
    /**
     * Sets the field read by getPrinterPrimaryStateReason; the names differ but both use
     * printer_primary_state_reason.
     */
    public void setPrimaryStateReason(String pri_state){this.printer_primary_state_reason = pri_state;}

    // Printer service data parameters/////////////////////////////
    public boolean getPDFPrint(){return this.pdf_print;}
    public void setPDFPrint(boolean f){this.pdf_print = f;}
    public boolean getDuplexPrint(){return this.duplex_print;}
    public void setDuplexPrint(boolean f){this.duplex_print = f;}
    public boolean getColorPrint(){return this.color_print;}
    public void setColorPrint(boolean f){this.color_print = f;}

    // Query status//////////////////////////////////////////////////////////
    public String getStatus(){
        return this.status;
    }

    public void setStatus(String str_status){
        this.status = str_status;
    }

    //Scanner Service Data /////////////////////////////////////////////////////
    public boolean getDuplex(){
        return this.duplex;
    }
    /**
     * Changes only the scan duplex flag, never duplex_print.
     */
    public void setDuplex(boolean f){ this.duplex = f; }
    public boolean getJPG(){
        return this.jpg;
    }
    public void setJPG(boolean f){ this.jpg = f; }
    public boolean getPDF(){
        return this.pdf;
    }
    public void setPDF(boolean f){ this.pdf = f; }

    public boolean getColorScan(){
        return this.color_scan;
    }
    public void setColorScan(boolean f){ this.color_scan = f; }
    public boolean getGrayScan(){
        return this.gray_scan;
    }
    public void setGrayScan(boolean f){ this.gray_scan = f; }
    public boolean getBWScan(){
        return this.bw_scan;
    }
    public void setBWScan(boolean f){ this.bw_scan = f; }
    //Scanner Status///////////////////////////////////////
    public String getScannerStatus(){
        return this.scanner_status;
    }

    public void setScannerStatus(String status){
        this.scanner_status = status;
    }

    public String getScannerStateReason(){
        return this.scanner_state_reason;
    }

    public void setScannerStateReason(String Reason){
        this.scanner_state_reason = Reason;
    }
    ///////////////////////////////////////////////////////
    public int getStatusLevel(){return this.status_level;}
    /**
     * Each setter overwrites the previous level; for example setStatusLevel_Yellow() followed by
     * setStatusLevel_Black() leaves 2.
     */
    public void setStatusLevel_Black(){this.status_level = DEF_WSD_STATUS_LEVEL_BLACK;}
    public void setStatusLevel_Yellow(){this.status_level = DEF_WSD_STATUS_LEVEL_YELLOW;}
    public void setStatusLevel_Red(){this.status_level = DEF_WSD_STATUS_LEVEL_RED;}

    ////////////////////////////////////////////////////////
    public boolean getDepCodeEnable(){return this.bDepCode_Enable;}
    /**
     * Plain setter that leaves str_Verify_DepCode as it was.
     */
    public void setDepCodeEnable(boolean val){this.bDepCode_Enable = val;}
    public void setDepCodeString(String val){this.str_Verify_DepCode = val;}
    public String getDepCodeString(){return this.str_Verify_DepCode;}


}
