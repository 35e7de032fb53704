/*
 * Drives Activity_Discovery through its tabs and panels against one or two DeviceStandIn
 * instances. It checks what the lists show and what ends up in the prefs and in Model_Recent's
 * history. open builds the screen with the device type in the BUNDLE_DISCOVERY extra, and that
 * starts a search, so most tests call searchEnded before acting. wifi sets the shadow network
 * state before the screen opens. list forces a layout pass on a RecyclerView so its children exist
 * for row and icon to read.
 */
package com.selvania.mobileappgbl3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.selvania.mobileappgbl3.Model.Model_GlobalVariable;
import com.selvania.mobileappgbl3.Model.Model_Recent;
import com.selvania.mobileappgbl3.WSD.WSD_Device;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.device.DeviceStandIn;

/** Jobs 5-9: the discovery screen (Wi-Fi search, manual address, subnet range, recent devices, QR code). */
public class DiscoveryJobsTest extends AppTestBase {

    /**
     * Kept so that a test can recreate or destroy the screen it opened; each call to open replaces
     * it.
     */
    private ActivityController<Activity_Discovery> screen;

    /** Opens the discovery screen (Wi-Fi tab, its search started) for a printer (1) or a scanner (2); kept in screen. */
    private Activity_Discovery open(int type) {
        Intent i = new Intent(context, Activity_Discovery.class).putExtra("BUNDLE_DISCOVERY", type);
        // setup runs create, start and resume, and the focus change comes after it.
        screen = Robolectric.buildActivity(Activity_Discovery.class, i).setup().windowFocusChanged(true);
        return screen.get();
    }

    /** The phone's Wi-Fi (the host's part): connected or not. */
    private void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the TYPE_WIFI entry is replaced. The connected flag sets both the detailed state
        // and the state, while the other arguments stay the same either way.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private static RecyclerView list(Activity a, int id) {
        RecyclerView rv = a.findViewById(id);
        // Outside a real window a RecyclerView has no size and creates no child views. Measuring
        // it at exactly 1000x3000 and laying it out makes its first rows exist, so getChildAt
        // works; it runs again on every call, so later rows also appear.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 3000);
        return rv;
    }

    private static String row(RecyclerView rv, int pos, int id) {
        // Reads the laid-out child at pos. That child matches the adapter position only because
        // the list is never scrolled.
        return ((TextView) rv.getChildAt(pos).findViewById(id)).getText().toString();
    }

    private static int icon(RecyclerView rv, int pos, int id) {
        // Reads the shadow drawable's resource id, so the check is which mipmap was set, not how
        // it looks.
        return shadowOf(((ImageView) rv.getChildAt(pos).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String pref(String key) {
        // Returns null when the key was never written, so a screen that did not store a device
        // fails the equality checks against DEVICE.
        return Model_GlobalVariable.getSharedPreferences(context).getString(key, null);
    }

    private List<WSD_Device> recent(int type) {
        Model_Recent r = new Model_Recent(context);
        r.db_open();
        // The finally closes the database even when the query throws.
        try { return r.db_getByType(type); } finally { r.db_close(); }
    }

    private static String alertText(String what) {
        // The type check skips any other kind of dialog that happens to be latest, such as the
        // search's progress dialog. The isShowing check skips a dialog that has already been
        // dismissed.
        waitFor(what, 15000, () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        // android.R.id.message is the standard message view of an AlertDialog.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    // Job 5: without Wi-Fi the search finds nothing; with it, the refresh item's SNMP probe (broadcast, on
    // loopback only) finds the stand-in, listed with its name and icons; picking it stores the printer.
    @Test
    public void wifiSearchFindsAndStoresPrinter() {
        wifi(false);
        Activity_Discovery a = open(1);
        searchEnded();
        // With Wi-Fi off, the search that opening started ends with no rows.
        assertEquals(0, list(a, R.id.rv_dicovery_wifi_result).getAdapter().getItemCount());
        wifi(true);
        // Looked up from the decor view, so the toolbar's menu item is found as well as the
        // content views.
        a.getWindow().getDecorView().findViewById(R.id.menu_refresh).performClick();
        // The list is laid out again on every check, so rows that arrive late become children.
        waitFor("the search result", 30000, () -> list(a, R.id.rv_dicovery_wifi_result).getAdapter().getItemCount() > 0);
        RecyclerView rv = list(a, R.id.rv_dicovery_wifi_result);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals(device.printerName, row(rv, 0, R.id.device_card_print_device_name_tv));
        // The list shows the address without the :80 port that DEVICE and the stored pref keep.
        assertEquals("http://127.0.0.1", row(rv, 0, R.id.device_card_print_device_ip_tv));
        assertEquals(R.mipmap.sd_pdf, icon(rv, 0, R.id.device_card_print_device_icon1));
        assertEquals(R.mipmap.d_2side_large, icon(rv, 0, R.id.device_card_print_device_icon2));
        // Clicking the row's layout chooses the device. The screen finishes, and the address with
        // its port is stored both as the pref and as the first Recent entry for type 1.
        rv.getChildAt(0).findViewById(R.id.Main_DiscoverPrint_Ly).performClick();
        assertTrue(a.isFinishing());
        assertEquals(DEVICE, pref("Print Device IP"));
        assertEquals(device.printerName, pref("Print Device Name"));
        assertEquals(DEVICE, recent(1).get(0).getIP());
    }

    // Job 5 with the subnet sweep switched on (127.0.0.1 to 127.0.0.7), for a scanner. A second stand-in at 127.0.0.5,
    // which the broadcast (loopback only) does not reach, shows that the sweep ran; each device is listed once.
    @Test
    public void subnetSweepFindsAndStoresScanner() throws Exception {
        DeviceStandIn second = new DeviceStandIn();
        // Set before start, so the second device answers with this address and name.
        second.address = "127.0.0.5";
        second.scannerName = "Second Scanner";
        second.start();
        try {
            Model_GlobalVariable.getSharedPreferences(context).edit().putBoolean("DiscoverSubnet_SubnetSwitch", true)
                    .putInt("DiscoverSubnet_StartIP", 2130706433).putInt("DiscoverSubnet_EndIP", 2130706439).commit();
            wifi(true);
            Activity_Discovery a = open(2);
            searchEnded();
            RecyclerView rv = list(a, R.id.rv_dicovery_wifi_result);
            Set<String> rows = new HashSet<>();
            int found = -1;
            for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
                // The set makes the check ignore the order of the rows. Together with the count
                // check, it also shows that no device is listed twice.
                rows.add(row(rv, i, R.id.device_card_print_device_ip_tv) + " " + row(rv, i, R.id.device_card_print_device_name_tv));
                // found remembers the second device's row for the icon and click checks. It stays
                // -1 only if that row is missing, and then the set check fails first.
                if (row(rv, i, R.id.device_card_print_device_ip_tv).equals("http://127.0.0.5")) found = i;
            }
            assertEquals(new HashSet<>(Arrays.asList("http://127.0.0.1 " + device.scannerName, "http://127.0.0.5 Second Scanner")), rows);
            assertEquals(2, rv.getAdapter().getItemCount());
            assertEquals(R.mipmap.d_fullcolor_large, icon(rv, found, R.id.device_card_print_device_icon1));
            rv.getChildAt(found).findViewById(R.id.Main_DiscoverPrint_Ly).performClick();
            assertTrue(a.isFinishing());
            // The stored address adds :80 to the swept address.
            assertEquals("http://127.0.0.5:80", pref("Scan Device IP"));
            assertEquals("Second Scanner", pref("Scan Device Name"));
            assertEquals("http://127.0.0.5:80", recent(2).get(0).getIP());
        } finally {
            // Stopped in the finally, so the second device ends even when an assertion fails.
            second.stop();
        }
    }

    // Job 5: a scanner search in a screen that the system rebuilt is still a scanner search.
    @Test
    public void rebuiltScreenSearchesForScannersStill() {
        wifi(true);
        open(2);
        // recreate destroys the activity and rebuilds it from its saved state, as on a
        // configuration change; the new instance must still search for type 2.
        screen.recreate();
        searchEnded();
        RecyclerView rv = list(screen.get(), R.id.rv_dicovery_wifi_result);
        // A single row carrying the scanner's name shows that the rebuilt screen searched for
        // scanners.
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals(device.scannerName, row(rv, 0, R.id.device_card_print_device_name_tv));
    }

    /** Waits until the search that opening the screen starts has closed its progress dialog. */
    private static void searchEnded() {
        // Passes once a dialog has been shown and is no longer showing. Before the search opens
        // its dialog, getLatestDialog is null and the wait goes on, for up to 60 s.
        waitFor("the search to end", 60000, () -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The screen with Wi-Fi off (its search ends at once), on the Manual panel. */
    private Activity_Discovery manual(int type) {
        wifi(false);
        Activity_Discovery a = open(type);
        searchEnded();
        // Clicked through the bottom navigation view, so its own listener switches the panel.
        a.findViewById(R.id.bn_wifi_bottom).findViewById(R.id.item_navigation_manual).performClick();
        // Runs any looper work queued by the switch before the panel's visibility is checked.
        settle(100);
        assertEquals(View.VISIBLE, a.findViewById(R.id.cl_wifi_manual).getVisibility());
        return a;
    }

    // Job 6: an address typed with spaces around it is queried at http://<ip>:80 and stored; a silent one alerts.
    @Test
    public void manualAddressStoresPrinterOrAlerts() throws Exception {
        Activity_Discovery a = manual(1);
        ((TextView) a.findViewById(R.id.et_manual_ip)).setText(" 127.0.0.1 ");
        a.findViewById(R.id.fab_wifi_manual).performClick();
        // The query runs off the main thread, so the test waits for the screen to finish instead
        // of checking at once.
        waitFor("the device stored", 15000, a::isFinishing);
        assertEquals(DEVICE, pref("Print Device IP"));
        assertEquals(device.printerName, pref("Print Device Name"));
        assertEquals(DEVICE, recent(1).get(0).getIP());

        Activity_Discovery b = manual(1);
        ((TextView) b.findViewById(R.id.et_manual_ip)).setText("127.0.0.2");
        b.findViewById(R.id.fab_wifi_manual).performClick();
        assertTrue(alertText("the connect-fail alert").endsWith(" - http://127.0.0.2"));
        assertFalse(b.isFinishing());
        assertEquals(DEVICE, pref("Print Device IP"));

        // Leaving while the query runs: its reply comes to a screen that is gone, and is dropped.
        Activity_Discovery c = manual(1);
        ((TextView) c.findViewById(R.id.et_manual_ip)).setText("127.0.0.1");
        c.findViewById(R.id.fab_wifi_manual).performClick();
        // screen now holds c's controller, because manual opened c last. Tearing it down while the
        // query runs, joining thread_job so the reply arrives, then idling runs what the reply
        // posted against a destroyed screen; the test fails if that throws.
        screen.pause().stop().destroy();
        wsdThread("thread_job").join(15000);
        idle();
    }

    // Job 7: the subnet screen; Done is enabled only for a valid range and stores the DiscoverSubnet_* prefs.
    @Test
    public void subnetRangeIsValidatedAndStored() {
        wifi(false);
        Activity_Discovery a = open(1);
        searchEnded();
        a.findViewById(R.id.ll_wifi_subnet).performClick();
        // The subnet row starts Activity_Discovery_Subnet, which is launched with the intent it
        // was given.
        Activity_Discovery_Subnet s = follow(a, Activity_Discovery_Subnet.class);
        View done = s.findViewById(R.id.tv_toolbar_right_text);
        // Done is invisible while the switch is off and appears once the switch is turned on.
        assertEquals(View.INVISIBLE, done.getVisibility());
        s.findViewById(R.id.sw_subnet).performClick();
        assertEquals(View.VISIBLE, done.getVisibility());
        TextView start = s.findViewById(R.id.et_subnet_start), end = s.findViewById(R.id.et_subnet_end);
        start.setText("127.0.0.5");
        // A full start address fills the prefix label with its first three parts, so the end field
        // takes only the last part.
        assertEquals("127.0.0.", text(s, R.id.tv_ip_prefix));
        assertFalse(done.isEnabled());
        // An end of 1, lower than the start's 5, keeps Done disabled, and 9 enables it.
        end.setText("1");
        assertFalse(done.isEnabled());
        end.setText("9");
        assertTrue(done.isEnabled());
        // A start with only three parts disables Done again. A full address with start 1 and end 9
        // enables it.
        start.setText("127.0.0");
        assertFalse(done.isEnabled());
        start.setText("127.0.0.1");
        assertTrue(done.isEnabled());
        done.performClick();
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        android.content.SharedPreferences p = Model_GlobalVariable.getSharedPreferences(context);
        assertTrue(p.getBoolean("DiscoverSubnet_SubnetSwitch", false));
        assertEquals(2130706433, p.getInt("DiscoverSubnet_StartIP", 0));
        assertEquals(2130706441, p.getInt("DiscoverSubnet_EndIP", 0));
    }

    private WSD_Device printer(String ip, String name, boolean scanner) {
        WSD_Device w = new WSD_Device();
        w.setIP(ip);
        w.setFriendlyName(name);
        // A status of "stale" means a row that later shows Ready or Offline must have been
        // refreshed from the network.
        w.setStatus("stale");
        w.setTypeIsScanner(scanner);
        return w;
    }

    // Job 8: the Recent tab lists the 5 newest printers, refreshes their status from the device, picking one stores it.
    @Test
    public void recentDevicesListedRefreshedAndStored() {
        Model_Recent r = new Model_Recent(context);
        r.db_open();
        r.db_UpdateEntry(printer(DEVICE, "not listed", false));   // the history is empty: nothing to update
        assertEquals(0, r.db_getNumEntries());
        for (int i = 2; i <= 5; i++) r.db_add(printer("http://127.0.0." + i + ":80", "old " + i, false));
        r.db_add(printer(DEVICE, "old scanner", true));
        r.db_add(printer(DEVICE, "old name", false));
        r.db_add(printer("http://127.0.0.6:80", "old 6", false));
        r.db_close();
        wifi(false);
        Activity_Discovery a = open(1);
        searchEnded();
        ((TabLayout) a.findViewById(R.id.tl_discovery_tabs)).getTabAt(0).select();
        waitFor("the refreshed status", 15000, () -> "Offline".equals(row(list(a, R.id.rv_recent_device), 4, R.id.device_card_print_device_status_tv)));
        RecyclerView rv = list(a, R.id.rv_recent_device);
        assertEquals(5, rv.getAdapter().getItemCount());
        String[] ips = {"6", "1", "5", "4", "3"};
        for (int i = 0; i < 5; i++) assertEquals("http://127.0.0." + ips[i], row(rv, i, R.id.device_card_print_device_ip_tv));
        assertEquals(device.printerName, row(rv, 1, R.id.device_card_print_device_name_tv));
        assertEquals("Ready", row(rv, 1, R.id.device_card_print_device_status_tv));
        assertEquals("Offline", row(rv, 0, R.id.device_card_print_device_status_tv));
        rv.getChildAt(1).findViewById(R.id.Main_DiscoverPrint_Ly).performClick();
        assertTrue(a.isFinishing());
        assertEquals(DEVICE, pref("Print Device IP"));
        assertEquals(device.printerName, pref("Print Device Name"));
        // Choosing a recent device also stores its refreshed status.
        assertEquals("Ready", pref("Print Device Status"));
        assertEquals(DEVICE, recent(1).get(0).getIP());
    }

    /** The QR tab's scan button starts zxing's scanner; the result comes back as the scanner hands it. */
    private void scanQr(Activity_Discovery a, String code) {
        ((TabLayout) a.findViewById(R.id.tl_discovery_tabs)).getTabAt(2).select();
        settle(100);
        a.findViewById(R.id.fab_qr).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        // The scan must be started for a result with zxing's request code and CaptureActivity as
        // the target. The result is then fed back as RESULT_OK with the code in the SCAN_RESULT
        // extra.
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        assertEquals(com.journeyapps.barcodescanner.CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    }

    // Job 9: a scanned "http://127.0.0.1" is queried and stored as the scanner; a silent address alerts.
    @Test
    public void qrCodeStoresScannerOrAlerts() {
        wifi(false);
        Activity_Discovery a = open(2);
        searchEnded();
        scanQr(a, "http://127.0.0.1");
        waitFor("the device stored", 15000, a::isFinishing);
        // The scanned code has no port, and the stored address gains :80, as DEVICE has.
        assertEquals(DEVICE, pref("Scan Device IP"));
        assertEquals(device.scannerName, pref("Scan Device Name"));
        assertEquals(DEVICE, recent(2).get(0).getIP());

        Activity_Discovery b = open(2);
        searchEnded();
        scanQr(b, "http://127.0.0.2");
        assertTrue(alertText("the connect-fail alert").endsWith("http://127.0.0.2"));
        assertFalse(b.isFinishing());
    }
}
