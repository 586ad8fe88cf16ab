/*
 * Confirms and starts installation of a downloaded update APK. onCreate takes the version from the
 * launch intent and shows a dialog whose buttons and cancel action are wired to
 * InstallUpdateActivityDialogListener and InstallUpdateActivityCancelListener, so every choice
 * either calls tryInstall or finishes the activity. tryInstall first checks that the app may
 * request package installs and, if it may not, offers the system settings screen through
 * settingsLauncher. Otherwise it shares the APK through a FileProvider and starts the installer.
 */
package com.github.kr328.clash;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.github.metacubex.clash.alpha.R;

import java.io.File;

public final class InstallUpdateActivity extends AppCompatActivity {
    /**
     * Empty until onCreate reads the version extra. It fills the dialog message and forms the APK
     * file name that tryInstall looks for.
     */
    public String version;
    public final ActivityResultLauncher<Intent> settingsLauncher;

    public InstallUpdateActivity() {
        super();
        this.version = "";

        ActivityResultContracts.StartActivityForResult contract = new ActivityResultContracts.StartActivityForResult();
        ShopActivityResultCallback listener = new ShopActivityResultCallback(1, this);
        // Registered in the constructor because AndroidX accepts registerForActivityResult only
        // before the activity reaches STARTED. The result from the settings screen goes to this
        // ShopActivityResultCallback.
        this.settingsLauncher = this.registerForActivityResult(contract, (ActivityResultCallback) listener);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launchIntent = this.getIntent();
        launchIntent.getLongExtra("download_id", -1L);
        Intent versionIntent = this.getIntent();
        String versionExtra = versionIntent.getStringExtra("version");
        // A missing extra becomes empty, so the file looked up is cmfa-update-.apk.
        if(versionExtra == null) {
            versionExtra = "";
        }
        this.version = versionExtra;
        new AlertDialog.Builder(
                this).setTitle(this.getString(R.string.update_install_title)).setMessage(this.getString(R.string.update_install_message, this.version)).setPositiveButton(R.string.update_install_action, new InstallUpdateActivityDialogListener(this, 0)).setNegativeButton(R.string.update_cancel, new InstallUpdateActivityDialogListener(this, 1)).setOnCancelListener(new InstallUpdateActivityCancelListener(this)).show();
    }

    public final void tryInstall() {
        // canRequestPackageInstalls exists only from Android O, so older versions skip the check
        // and go straight to the file lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !this.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(this).setTitle(R.string.update_permission_title).setMessage(R.string.update_permission_message).setPositiveButton(R.string.update_permission_settings, new InstallUpdateActivityDialogListener(this, 2)).setNegativeButton(R.string.update_cancel, new InstallUpdateActivityDialogListener(this, 3)).show();
            return;
        }
        String currentVersion = this.version;
        // With version 1.2.3 this is cmfa-update-1.2.3.apk inside the app's external Download
        // files folder.
        File file = new File(this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "cmfa-update-" + currentVersion + ".apk");
        if (!file.exists()) {
            Toast.makeText(this, R.string.update_file_missing, Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }
        // The authority must match a FileProvider declared for this package. FileProvider throws
        // IllegalArgumentException for a file outside its configured paths.
        Uri apkUri = FileProvider.getUriForFile(this, this.getPackageName() + ".updater.provider", file);
        // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI; without it the
        // installer cannot open the APK.
        Intent installIntent = new Intent(Intent.ACTION_VIEW).setDataAndType(apkUri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        this.startActivity(installIntent);
        this.finish();
    }

}
