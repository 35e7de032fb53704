/*
 * Fills a RecyclerView with one card per discovered WSD_Device, drawn from a list the caller owns
 * and shares with this adapter. onBindViewHolder picks each card's status icon from the device's
 * status level and its capability icons from the listing type, then marks the first row as
 * selected on the recent tab. setListType and setOnClick configure the adapter, and addItem,
 * removeItem and clear edit the shared list. None of these edits reach the screen until updateList
 * is called.
 */
package com.selvania.mobileappgbl3.Model;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvania.mobileappgbl3.R;
import com.selvania.mobileappgbl3.WSD.WSD_Device;

import java.util.List;

public class Adapter_DeviceRecyclerAdapter extends RecyclerView.Adapter<Adapter_DeviceRecyclerAdapter.DeviceViewHolder>{

    private final String ACTIVITY_TAG = getClass().getSimpleName();

    private List<WSD_Device> list;
    private Context cx ;

    /**
     * Tab indexes compared against the tab_type given to setListType; only the recent value is
     * tested, in the selection check.
     */
    private final int DEF_DISCOVERY_TAB_RECENT  = 0 ;
    private final int DEF_DISCOVERY_TAB_WIFI    = 1 ;

    private OnItemClicked onClick;
    /**
     * Both fields stay 0 until setListType is called, so a fresh adapter treats its list as the
     * recent tab and marks row 0 as selected.
     */
    private int mDiscoveryCurrentTab;
    private int mDiscoveryType;

    /**
     * The list reference itself is kept, so changes made through this adapter and by the caller
     * are seen by both.
     */
    public Adapter_DeviceRecyclerAdapter(Context context,
                                         List<WSD_Device> device_list ) {
            list = device_list ;
            cx = context ;
    }

    class DeviceViewHolder
            extends RecyclerView.ViewHolder{

        TextView mDeviceFriendlyName;
        TextView mIP;
        ImageView mIcon1 ,
                mIcon2 ,
                mIcon3 ;

        ImageView mDeviceIcon;
        ImageView mIconSelection;

        TextView mStatus;

        // cant be null (xml)
        LinearLayout mLinearLayout_Item ;

        public DeviceViewHolder(
                View itemView) {
            super(itemView);
            mDeviceFriendlyName = (TextView) itemView.findViewById(R.id.device_card_print_device_name_tv);
            mIP = (TextView) itemView.findViewById(R.id.device_card_print_device_ip_tv);
            mStatus = (TextView) itemView.findViewById(R.id.device_card_print_device_status_tv);

            mLinearLayout_Item = (LinearLayout) itemView.findViewById(R.id.Main_DiscoverPrint_Ly);

            mIcon1 = (ImageView) itemView.findViewById(R.id.device_card_print_device_icon1);
            mIcon2 = (ImageView) itemView.findViewById(R.id.device_card_print_device_icon2);
            mIcon3 = (ImageView) itemView.findViewById(R.id.device_card_print_device_icon3);
            mDeviceIcon = (ImageView) itemView.findViewById(R.id.device_card_print_device_icon);

            mIconSelection = (ImageView) itemView.findViewById(R.id.device_card_selected_print_device_icon);
        }
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View childView = inflater.inflate(R.layout.discovery_print_button, viewGroup, false);

        return new DeviceViewHolder(childView);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, final int position) {

        // Position comes from getItemCount, so it is always a valid index into the list as last
        // reported to the RecyclerView.
        WSD_Device wsd_entry = list.get(position);

        Model_GlobalVariable.LOG(ACTIVITY_TAG,"onBindViewHolder: "+"Item("+wsd_entry.getIP()+") Status :"+wsd_entry.getStatus(),Model_GlobalVariable.INFO);

        // ClickListener
        holder.mLinearLayout_Item.setBackground(cx.getResources().getDrawable(R.drawable.linearlayout_underline));
        // The listener captures the position at bind time. After addItem or removeItem, clicks
        // report old indexes until updateList rebinds the rows. setOnClick must have been called
        // before the first tap.
        holder.mLinearLayout_Item.setOnClickListener(new View.OnClickListener()     {
            @Override
            public void onClick(View v){
                onClick.onItemClick(position);
            }
        });

        // name , ip , Status
        holder.mDeviceFriendlyName.setVisibility(View.VISIBLE);
        holder.mDeviceFriendlyName.setText(wsd_entry.getFriendlyName());
        holder.mIP.setVisibility(View.VISIBLE);
        holder.mIP.setText(Model_GlobalVariable.get_HTTP_IP(wsd_entry.getIP()));
        holder.mStatus.setVisibility(View.VISIBLE);
        holder.mStatus.setText(wsd_entry.getStatus());

        // Capability & Type
        // Holders are recycled, so all three icons are hidden first and re-shown below as needed.
        // Status level 0 shows the warning icon, 1 the error icon, any other value the normal
        // icon.
        holder.mIcon1.setVisibility(View.GONE);
        holder.mIcon2.setVisibility(View.GONE);
        holder.mIcon3.setVisibility(View.GONE);

        // device type icon
        holder.mDeviceIcon.setVisibility(View.VISIBLE);
        // mfp error icon
        if(wsd_entry.getStatusLevel() == WSD_Device.DEF_WSD_STATUS_LEVEL_RED )
            holder.mDeviceIcon.setImageResource(R.mipmap.d_mfp_warning);
        else if(wsd_entry.getStatusLevel() == WSD_Device.DEF_WSD_STATUS_LEVEL_YELLOW )
            holder.mDeviceIcon.setImageResource(R.mipmap.d_mfp_error);
        else
            holder.mDeviceIcon.setImageResource(R.mipmap.d_mfp_normal);

        // mfp icon
        if( mDiscoveryType == Model_GlobalVariable.DEF_WSDJOB_SCAN )
        {
            // Scan listings show only the first icon with the colour image; the second and third
            // stay hidden from the reset above.
            holder.mIcon1.setVisibility(View.VISIBLE);
            holder.mIcon1.setImageResource(R.mipmap.d_fullcolor_large);
        }
        else
        {
            // wifi/ recent tab
            if( wsd_entry.getPDFPrint() )
            {
                // Print listings (wifi and recent tabs) always show all three icons: PDF or
                // no-PDF, two-sided or one-sided, and a fixed black icon.
                holder.mIcon1.setVisibility(View.VISIBLE);
                holder.mIcon1.setImageResource(R.mipmap.sd_pdf);
            }
            else
            {
                holder.mIcon1.setVisibility(View.VISIBLE);
                holder.mIcon1.setImageResource(R.mipmap.d_nopdf_large);
            }

            if( wsd_entry.getDuplexPrint() )
            {
                holder.mIcon2.setVisibility(View.VISIBLE);
                holder.mIcon2.setImageResource(R.mipmap.d_2side_large);
            }
            else
            {
                holder.mIcon2.setVisibility(View.VISIBLE);
                holder.mIcon2.setImageResource(R.mipmap.d_1side_large);
            }

            holder.mIcon3.setVisibility(View.VISIBLE);
            holder.mIcon3.setImageResource(R.mipmap.d_black_large);

        }

        // selection
        if( ( position == 0 ) && (mDiscoveryCurrentTab == DEF_DISCOVERY_TAB_RECENT ))
        {
            // Example: setListType(type, 0) marks only the card at position 0, while tab 1 marks
            // none. The else branch hides the icon again on recycled holders.
            holder.mIconSelection.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.mIconSelection.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so nothing is bound.
        return list == null ? 0 : list.size();
    }

    /**
     * Changes only the data: the visible rows stay as they were until updateList is called.
     */
    public void removeItem(int position) {
        list.remove(position);
    }

    public void moveItem(int fromPosition, int toPosition) {
    }

    /**
     * Inserts before the item now at that position and shifts later items down. A position of size
     * appends, and anything outside 0..size throws IndexOutOfBoundsException.
     */
    public void addItem(WSD_Device item, int position) {
        Model_GlobalVariable.LOG(ACTIVITY_TAG,"addItem("+String.valueOf(position)+") : "+item.getFriendlyName(),Model_GlobalVariable.INFO);
        list.add(position, item);
    }

    public void clear()
    {
        list.clear();
    }

    public WSD_Device getItem( int position )
    {
        return list.get(position);
    }

    /**
     * Call this before updateList so the next bind uses the new icon set and the new selection
     * rule.
     */
    public void setListType(int type , int tab_type )
    {
        mDiscoveryType = type ;
        mDiscoveryCurrentTab = tab_type ;
    }

    public void updateList(  )
    {
        Model_GlobalVariable.LOG(ACTIVITY_TAG,"update List !",Model_GlobalVariable.INFO);
        // Rebinds every visible row, which picks up list edits and listing type changes made since
        // the last call.
        notifyDataSetChanged();
    }

    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }

    /**
     * Receives the adapter position of the tapped card, which the caller can resolve with getItem.
     */
    public interface OnItemClicked {
        void onItemClick(int position);
    }
}
