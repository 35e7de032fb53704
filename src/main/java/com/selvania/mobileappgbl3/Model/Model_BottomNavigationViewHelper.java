/*
 * Sets a BottomNavigationView so that every item always shows its label and items do not move
 * sideways when selected. It changes the view passed in and returns nothing.
 */
package com.selvania.mobileappgbl3.Model;

import android.support.design.widget.BottomNavigationView;
import android.support.design.bottomnavigation.LabelVisibilityMode;

/**
 * Bottom navigation bar helper: every item keeps its label and none shifts.
 */
public class Model_BottomNavigationViewHelper {

    public static void disableShiftMode(BottomNavigationView view) {
        view.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        view.setItemHorizontalTranslationEnabled(false);
    }
}
