/*
 * Dialog letting the user pick how the app list is sorted, alphabetically or by install date.
 * onCreate preselects the radio button matching the order stored in the application's settings,
 * then listens for changes. A change is logged, saved back to those settings, reported to the
 * OnSortListener and closes the dialog. The cancel button just closes it.
 */
package com.de.mellavo.launcher.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.de.mellavo.launcher.LauncherApplication;
import com.de.mellavo.launcher.utils.AnalyticsEvents;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.butterflyeffected.singlelauncher.playboy.blue.light.R;
import de.mellavo.sorting.SortOrder;

public class SortAppsDialog extends AlertDialog implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {
    // #################### Variables ####################

    private final OnSortListener listener;

    // #################### Constructor ####################

    public SortAppsDialog(Context context, OnSortListener listener) {
        super(context);

        // Called on every selection without a null check, so callers must pass a non-null
        // listener.
        this.listener = listener;
    }

    // #################### Instance methods ####################

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Disable title, set transparent background and the super behavior
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        super.onCreate(savedInstanceState);

        // Set cancel behavior and view
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        setContentView(R.layout.dialog_all_apps_sort);

        // Setup listeners
        this.findViewById(R.id.cancelButton).setOnClickListener(this);

        // Find out which value we must select as current value
        SortOrder sortOrder = LauncherApplication.getInstance().getAppSettings().getSortOrder();
        // Any stored order other than ALPHABETICALLY, including null, preselects the install-date
        // option; the group listener is attached only afterwards so this initial check doesn't
        // fire onCheckedChanged and immediately save, notify and dismiss.
        if (sortOrder == SortOrder.ALPHABETICALLY) {
            ((RadioButton) this.findViewById(R.id.abcRadioButton)).setChecked(true);
        } else {
            ((RadioButton) this.findViewById(R.id.installRadioButton)).setChecked(true);
        }
        ((RadioGroup) this.findViewById(R.id.optionsGroup)).setOnCheckedChangeListener(this);

        // Track analytics for shown
        AnalyticsEvents.logSortDialogShown(FirebaseAnalytics.getInstance(getContext()));
    }

    @Override
    public void onStart() {
        // Only defers to AlertDialog; no extra start-up work happens here.
        super.onStart();
    }

    // #################### Interface: View.OnClickListener ####################

    @Override
    public void onClick(View view) {
        // Only the cancel button is registered, so any click closes the dialog without changing
        // the order.
        dismiss();
    }

    // #################### Interface: RadioGroup.OnCheckedChangeListener ####################

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.abcRadioButton) {
            // Track analytics and set (and notify of) sort order
            AnalyticsEvents.logAlphabeticalSortSelected(
                    FirebaseAnalytics.getInstance(getContext()));
            // The order is persisted before the listener is told, so a listener reading the
            // settings already sees the new value.
            LauncherApplication.getInstance().getAppSettings().setSortOrder(
                    SortOrder.ALPHABETICALLY);
            listener.onSort(SortOrder.ALPHABETICALLY);
        } else if (checkedId == R.id.installRadioButton) {
            // Track analytics and set (and notify of) sort order
            AnalyticsEvents.logInstallDateSortSelected(
                    FirebaseAnalytics.getInstance(getContext()));
            LauncherApplication.getInstance().getAppSettings().setSortOrder(
                    SortOrder.INSTALLATION_DATE);
            listener.onSort(SortOrder.INSTALLATION_DATE);
        }
        // Runs for any checked ID, so an unrecognised button still closes the dialog without
        // saving.
        dismiss();
    }

    // #################### Nested definitions ####################

    public interface OnSortListener {
        /**
         * Receives the newly chosen order after it has been saved to the application settings.
         */
        void onSort(SortOrder sortOrder);
    }
}
