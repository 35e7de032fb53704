/*
 * Lets the user turn discovery by address range on or off and choose that range. The start IPv4
 * address is typed in full, and the end address is the start's first three groups plus a typed
 * last group. onCreate must run init_screen before update_FillIPField, because update_FillIPField
 * writes into the views init_screen looks up, and its setText calls fire the start field's
 * watcher. Every edit to either field reruns check_subnet_ip, which enables the Done action only
 * for a valid, ordered range. Done saves the switch and both addresses as ints to shared
 * preferences and finishes with RESULT_OK; leaving any other way saves only an off switch.
 */
package com.selvania.mobileappgbl3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.selvania.mobileappgbl3.Model.Activity_TisBase;
import com.selvania.mobileappgbl3.Model.Model_GlobalVariable;

import java.util.regex.Pattern;

public class Activity_Discovery_Subnet extends Activity_TisBase {

    private final String ACTIVITY_TAG = getClass().getSimpleName();
    private Context mContext;

    private EditText et_subnet_start;
    /**
     * Shows the start address up to and including its third dot; the end address is this text with
     * et_subnet_end's digits appended.
     */
    private TextView tv_ip_prefix;
    private EditText et_subnet_end;
    /**
     * Switch state shared by the switch listener, update_SubnetSwitch, update_FillIPField and both
     * save paths; it starts from the stored value, or false if none is stored.
     */
    private boolean mSubnetSwitch;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        setContentView(R.layout.activity_discovery_subnet);

        init_screen();
        update_FillIPField();
        check_subnet_ip();
    }

    protected void onDestroy() {
        super.onDestroy();

        // Only an off switch is saved here. Switching off and leaving is kept, while switching on
        // is kept only if Done is pressed, which also stores a checked range.
        if(mSubnetSwitch == false) {
            SharedPreferences sharedPreferences = Model_GlobalVariable.getSharedPreferences(mContext);
            SharedPreferences.Editor spEditor = sharedPreferences.edit();

            spEditor.putBoolean("DiscoverSubnet_SubnetSwitch", mSubnetSwitch);

            spEditor.commit();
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
        setActivityTitle(mContext.getResources().getString(R.string.str_discover_title));

        setRight(getResources().getText(R.string.str_subnet_done).toString(), menu_right_listenerControl);
    }

    private View.OnClickListener menu_right_listenerControl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView tv = (TextView)v;
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "Click : "+tv.getText().toString()+" on menu !", Model_GlobalVariable.INFO);

            String ip_start = et_subnet_start.getText().toString();
            String ip_end = tv_ip_prefix.getText().toString() + et_subnet_end.getText().toString();
            int ip_start_val = Model_GlobalVariable.g().get_IpAddrValue(ip_start);
            int ip_end_val = Model_GlobalVariable.g().get_IpAddrValue(ip_end);


            SharedPreferences sharedPreferences = Model_GlobalVariable.getSharedPreferences(mContext);
            SharedPreferences.Editor spEditor = sharedPreferences.edit();

            // Both addresses are stored as the ints from get_IpAddrValue; update_FillIPField turns
            // the start back into text with get_IpAddrString and shows only the low 8 bits of the
            // end.
            spEditor.putBoolean("DiscoverSubnet_SubnetSwitch", mSubnetSwitch);
            spEditor.putInt("DiscoverSubnet_StartIP", ip_start_val);
            spEditor.putInt("DiscoverSubnet_EndIP", ip_end_val);

            spEditor.commit();


            // check_subnet_ip runs after every edit, so Done can only be pressed for the range it
            // last approved.
            setResult(RESULT_OK);
            finish();


        }
    };

    private void init_screen() {
        SharedPreferences sharedPreferences = Model_GlobalVariable.getSharedPreferences(mContext);
        mSubnetSwitch = sharedPreferences.getBoolean("DiscoverSubnet_SubnetSwitch", false);

        // Sets the switch before its listener is attached below, so this setChecked fires no
        // listener.
        update_SubnetSwitch();

        Switch sw_subnet = (Switch) findViewById(R.id.sw_subnet);

        sw_subnet.setOnCheckedChangeListener(
            new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Both branches store the new state and redraw; only the log text differs.
                    // Nothing is saved until Done or onDestroy.
                    if(isChecked == true) {
                        mSubnetSwitch = isChecked;

                        update_SubnetSwitch();

                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press SubnetSwitch : ON", Model_GlobalVariable.INFO);
                    }
                    else {
                        mSubnetSwitch = isChecked;

                        update_SubnetSwitch();

                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press SubnetSwitch : OFF", Model_GlobalVariable.INFO);
                    }
            }
        });

        et_subnet_start = (EditText) findViewById(R.id.et_subnet_start);
        tv_ip_prefix = (TextView) findViewById(R.id.tv_ip_prefix);
        et_subnet_start.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The end address prefix is the start address up to and including its third dot
                String tmp_str = et_subnet_start.getText().toString();
                int dot_cnt = 0;
                int find_length = 0;
                for(int i=0; i< tmp_str.length(); i++) {
                    if(tmp_str.charAt(i) == '.') dot_cnt ++;
                    if(dot_cnt == 3) {
                        find_length = i + 1;
                        break;
                    }
                }
                // With fewer than three dots the whole text becomes the prefix, e.g. "192.168".
                // The start is then not a full address, so Done stays off. An empty field shows
                // "10.1.1.".
                if(find_length == 0) {
                    tv_ip_prefix.setText(et_subnet_start.getText());
                    if(tmp_str.length() == 0) tv_ip_prefix.setText("10.1.1.");
                } else {
                    CharSequence input = tmp_str.subSequence(0, find_length);
                    tv_ip_prefix.setText(input.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs in afterTextChanged, so the prefix set in onTextChanged is already in place
                // when the range is checked.
                check_subnet_ip();
            }
        });
        set_IPFilter(et_subnet_start);

        et_subnet_end = (EditText) findViewById(R.id.et_subnet_end);
        // Limits the last group to a number from 0 to 255; see InputFilterMinMax.
        et_subnet_end.setFilters(new InputFilter[]{new InputFilterMinMax(0, 255)});
        et_subnet_end.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                check_subnet_ip();
            }
        });
    }

    private void set_IPFilter(EditText et) {
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Only insertions are checked. When end equals start the edit is a deletion, and
                // it passes through unchanged with null.
                if (end > start) {
                    String destTxt = dest.toString();
                    // The filter judges the field as it would be after the edit: the text before
                    // dstart, then the new characters, then the text after dend.
                    String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
                    if (!resultingTxt.matches ("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
                        return "";
                    } else {
                        // split drops the trailing empty string left by a final dot, so "10.1."
                        // yields two groups and Integer.valueOf never sees an empty string.
                        // Example: inserting "6" into "192.25" gives "192.256", whose second group
                        // is over 255, so the edit is refused.
                        String[] splits = resultingTxt.split("\\.");
                        for (int i=0; i<splits.length; i++) {
                            if (Integer.valueOf(splits[i]) > 255) {
                                return "";
                            }
                        }
                    }
                }
                // null keeps the typed text as it is.
                return null;
            }

        };
        et.setFilters(filters);
    }

    /**
     * Accepts an edit only when the field text with the typed text put in place of the replaced
     * range parses as a number in range. Anything else, including a non-digit, is refused by
     * returning "".
     */
    private class InputFilterMinMax implements InputFilter {

        private int min, max;

        public InputFilterMinMax(int min, int max) {
            this.min = min;
            this.max = max;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // Example with min 0 and max 255: typing "5" after "25" parses 255 and is kept,
                // while typing it after "26" parses 265 and is refused. For a deletion the source
                // is empty, and returning "" still removes the range, so clearing the field always
                // works.
                int input = Integer.parseInt(dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()));
                if (isInRange(min, max, input))
                    return null;
            } catch (NumberFormatException nfe) { }
            return "";
        }

        private boolean isInRange(int min, int max, int input) {
            // Either bound order works; when max is below min, the test simply runs with the two
            // swapped.
            return max > min ? input >= min && input <= max : input >= max && input <= min;
        }
    }

    /**
     * Matches the whole string against Android's Patterns.IP_ADDRESS; an empty string returns
     * false without the pattern being tried.
     */
    private boolean check_ip(String ip_str) {
        boolean result = false;
        Pattern patternIP = Patterns.IP_ADDRESS;

        if(ip_str.isEmpty()) {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "Check_IP format : "+ip_str+" is empty !", Model_GlobalVariable.INFO);
            result = false;
        }
        else {
            result = patternIP.matcher(ip_str).matches();
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "Check_IP format : " + ip_str + " is " + ((result==true)?"OK":"NG"), Model_GlobalVariable.INFO);
        }
        return result;
    }

    private void check_subnet_ip() {
        String ip_start = et_subnet_start.getText().toString();
        String ip_end = tv_ip_prefix.getText().toString() + et_subnet_end.getText().toString();

        // Done is enabled only when both are full addresses and start's get_IpAddrValue is not
        // greater than end's; an equal pair, a one-address range, passes.
        if(check_ip(ip_start) && check_ip(ip_end) &&
           Model_GlobalVariable.g().get_IpAddrValue(ip_start) <= Model_GlobalVariable.g().get_IpAddrValue(ip_end)) {
            setRightTextEnable(true);
            setRightTextColor(getResources().getColor(R.color.white));
        }
        else {
            setRightTextEnable(false);
            setRightTextColor(getResources().getColor(R.color.gray_subnet_done_text));

        }
    }

    /**
     * Brings the switch, the visibility of Done and the content panel in line with mSubnetSwitch.
     */
    private void update_SubnetSwitch() {
        LinearLayout ll_sunbet_content = (LinearLayout) findViewById(R.id.ll_sunbet_content);
        Switch sw_subnet = (Switch) findViewById(R.id.sw_subnet);

        // setChecked with the state the switch already has fires no listener, so calling this
        // method from the listener does not loop.
        sw_subnet.setChecked(mSubnetSwitch);
        setRightTextVisible(mSubnetSwitch);

        if(mSubnetSwitch == true) {
            ll_sunbet_content.setVisibility(View.VISIBLE);
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "Current SubnetSwitch : ON", Model_GlobalVariable.INFO);
        }
        else {
            // INVISIBLE hides the fields but keeps their space in the layout.
            ll_sunbet_content.setVisibility(View.INVISIBLE);
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "Current SubnetSwitch : OFF", Model_GlobalVariable.INFO);
        }
    }


    private void update_FillIPField() {

        // When the switch is stored off, the fields keep the text the layout gives them.
        if(mSubnetSwitch == true) {
            SharedPreferences sharedPreferences = Model_GlobalVariable.getSharedPreferences(mContext);
            int ip_start_val = sharedPreferences.getInt("DiscoverSubnet_StartIP", 0);
            int ip_end_val = sharedPreferences.getInt("DiscoverSubnet_EndIP", 0);

            // 0 is the getInt default, so it is read as no saved start.
            if(ip_start_val != 0) {
                String ip_start = Model_GlobalVariable.g().get_IpAddrString(ip_start_val);
                et_subnet_start.setText(ip_start);
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "Fill subnet start = " + ip_start, Model_GlobalVariable.INFO);

                int find_length = 0;
                int dot_cnt = 0;
                for(int i=0; i< ip_start.length(); i++) {
                    if(ip_start.charAt(i) == '.') dot_cnt ++;
                    if(dot_cnt == 3) {
                        find_length = i + 1;
                        break;
                    }
                }
                // Same rule as the start field's watcher, which the setText above has already run.
                if(find_length == 0) {
                    tv_ip_prefix.setText(et_subnet_start.getText());
                    if(ip_start.length() == 0) tv_ip_prefix.setText("10.1.1.");
                } else {
                    CharSequence input = ip_start.subSequence(0, find_length);
                    tv_ip_prefix.setText(input.toString());
                }
            }
            else {
                et_subnet_start.setText("");
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "Fill subnet start = (empty)", Model_GlobalVariable.INFO);
            }

            if(ip_end_val != 0) {
                int tmp_num;
                // Java's % keeps the sign of the left side, so a negative remainder is shifted up
                // by 256: -1 gives -1 + 256 = 255, while 20 stays 20. Only this one group goes in
                // the field, because the rest of the end address comes from the start's prefix.
                if(ip_end_val < 0) tmp_num = (ip_end_val%256)+256;
                else tmp_num = ip_end_val%256;
                String ip_end_int = String.valueOf(tmp_num);
                et_subnet_end.setText(ip_end_int);
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "Fill subnet end = " + ip_end_int, Model_GlobalVariable.INFO);
            } else {
                et_subnet_end.setText("");
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "Fill subnet end = (empty)", Model_GlobalVariable.INFO);

            }
        }
    }
}
