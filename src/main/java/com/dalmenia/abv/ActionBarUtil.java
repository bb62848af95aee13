package com.dalmenia.abv;

import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

public class ActionBarUtil {

    /******************************************************************************************************************
     * Tells an instance of <class>ActionBarActivity</class> that it doesn't want to use the app name, it wants to use
     * a custom layout with custom controls on the action bar.
     * *****************************************************************************************************************/
    public static void overrideAppTitle(ActionBarActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        // Custom display has to be enabled first, otherwise the view set on the next line is not
        // shown in the action bar.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.binder_list_action_bar);
    }


}
