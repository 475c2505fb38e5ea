/*
 * Dialog asking the user to make this launcher the default home app. onCreate builds an untitled,
 * transparent-backed, cancelable view and logs that it was shown. onClick logs the user's choice
 * and, on OK, dismisses and opens the system settings for choosing the default launcher.
 */
package com.de.mellavo.launcher.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.de.mellavo.launcher.utils.AnalyticsEvents;
import com.de.mellavo.launcher.utils.DefaultLauncherHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.butterflyeffected.singlelauncher.playboy.blue.light.R;

public class SetDefaultLauncherDialog extends AlertDialog implements View.OnClickListener {

    // #################### Constructor ####################

    public SetDefaultLauncherDialog(Context context) {
        super(context);
    }

    // #################### Instance methods ####################

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Disable title, set transparent background and the super behavior
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window is prepared before super.onCreate and setContentView because window features
        // can't be requested once content is added; the transparent background lets the layout
        // draw its own shape.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        super.onCreate(savedInstanceState);

        // Set cancel behavior and view
        setCanceledOnTouchOutside(true);
        // Dismissing by back press or an outside touch skips onClick, so no choice is logged in
        // those cases.
        setCancelable(true);
        setContentView(R.layout.dialog_set_default_launcher);

        // Setup listeners
        this.findViewById(R.id.okButton).setOnClickListener(this);
        this.findViewById(R.id.cancelButton).setOnClickListener(this);

        // Track analytics for shown
        AnalyticsEvents.logSetDefaultLauncherShown(FirebaseAnalytics.getInstance(getContext()));
    }

    // #################### Interface: View.OnClickListener ####################

    @Override
    public void onClick(View view) {
        // OK logs the choice as true and cancel as false; any other view ID falls through with
        // nothing logged or dismissed.
        switch (view.getId()) {
            case R.id.okButton: {
                // Track analytics
                boolean doIt = true;
                AnalyticsEvents.logSetDefaultLauncherChoice(
                        FirebaseAnalytics.getInstance(getContext()),
                        doIt);

                // Dismiss and open settings menu for setting default launcher
                dismiss();
                DefaultLauncherHelper.openDefaultLauncherSettings(getContext());
                break;
            }
            case R.id.cancelButton: {
                // Track analytics
                boolean doIt = false;
                AnalyticsEvents.logSetDefaultLauncherChoice(
                        FirebaseAnalytics.getInstance(getContext()),
                        doIt);

                // Dismiss
                dismiss();
                break;
            }
        }
    }
}
