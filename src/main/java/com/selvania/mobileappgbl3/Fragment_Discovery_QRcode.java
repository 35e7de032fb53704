/*
 * Screen that starts a barcode scan with ZXing's IntentIntegrator when the user taps either the QR
 * image or the floating action button. Both controls go through do_OpenCamera. The integrator is
 * built on the host activity, so the scan result is delivered to that activity's onActivityResult
 * and not to this fragment.
 */
package com.selvania.mobileappgbl3;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.selvania.mobileappgbl3.Model.Model_GlobalVariable;

/**
 * Discovery -scan QR code
 */

public class Fragment_Discovery_QRcode extends Fragment {
    private final String ACTIVITY_TAG = getClass().getSimpleName();
    private Context mContext;

    private IntentIntegrator scanIntegrator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is not attached here, because the fragment manager adds it to the
        // container.
        View view = inflater.inflate(R.layout.fragment_discovery_qrcode, container, false);

        init_Data();
        init_screen(view);
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "onCreateView() for Fragment_Discovery_Recent", Model_GlobalVariable.INFO);
        return view;
    }

    public void init_Data() {
    }

    public void init_screen(View v) {

        // qrcode
        ImageView iv_qrcode = (ImageView) v.findViewById(R.id.iv_qrcode);
        iv_qrcode.setOnClickListener(listenerControl_ImageView);

        FloatingActionButton fab_qr = (FloatingActionButton) v.findViewById(R.id.fab_qr);
        fab_qr.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "Click fab_qr !", Model_GlobalVariable.INFO);
                do_OpenCamera();
            }
        });
    }

    private void do_OpenCamera() {
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "do_OpenCamera()", Model_GlobalVariable.INFO);
        // A new integrator is made for each scan, using the current host activity.
        scanIntegrator = new IntentIntegrator(getActivity());
        // Replaces the scanner's default prompt text with a single space.
        scanIntegrator.setPrompt(" ");
        scanIntegrator.initiateScan();
    }

    private View.OnClickListener listenerControl_ImageView = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The cast relies on this listener being attached only to ImageViews; only the
            // iv_qrcode id starts a scan.
            ImageView iv = (ImageView) view;

            switch (iv.getId()) {
                case R.id.iv_qrcode:
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press: ImageView !", Model_GlobalVariable.INFO);
                    do_OpenCamera();
                    break;

                default:
                    break;
            }
        }

    };
}
