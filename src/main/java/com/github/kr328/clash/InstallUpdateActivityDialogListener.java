/*
 * Turns taps on the install and permission dialogs into actions on the shared
 * InstallUpdateActivity, so one class serves every button of both dialogs.
 */
package com.github.kr328.clash;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.github.kr328.clash.util.Analytics;

/**
 * Handles the install and permission dialog buttons; kind selects the action. 0 is install, 1
 * is cancel, 2 is open settings, and 3 or anything else closes the activity.
 */
public final class InstallUpdateActivityDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final InstallUpdateActivity activity;

    public InstallUpdateActivityDialogListener(InstallUpdateActivity activity, int kind) {
        super();
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        InstallUpdateActivity activity = this.activity;
        switch(this.kind) {
            case 0: {
                // The event is logged before tryInstall, so a tap is recorded even when the
                // permission check then stops the install.
                String label = "确认安装-".concat(activity.version);
                Analytics.event("更新", label, null);
                activity.tryInstall();
                return;
            }
            case 1: {
                activity.finish();
                return;
            }
            case 2: {
                // The package URI opens the unknown-sources screen for this app alone. Going
                // through settingsLauncher delivers a result when the user comes back.
                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
                activity.settingsLauncher.launch(settingsIntent);
                return;
            }
            default: {
                activity.finish();
            }
        }
    }
}
