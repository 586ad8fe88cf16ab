/*
 * Finishes the owning InstallUpdateActivity when its install dialog is cancelled, since that
 * activity shows no content of its own behind the dialog.
 */
package com.github.kr328.clash;

import android.content.DialogInterface;

public final class InstallUpdateActivityCancelListener implements DialogInterface.OnCancelListener {
    public final InstallUpdateActivity activity;

    public InstallUpdateActivityCancelListener(InstallUpdateActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.activity.finish();
    }
}
