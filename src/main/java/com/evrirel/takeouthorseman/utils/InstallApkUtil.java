/*
 * Starts the system installer for the apk at path, handing the file over as a FileProvider content
 * URI. On Android O and later, if the app may not yet install packages, the call only opens this
 * app's unknown-sources setting with request code 2020 and returns. Nothing is installed then, so
 * install has to run again once permission is given.
 */
package com.evrirel.takeouthorseman.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Installs the downloaded apk. From Android O on, without the install permission it first opens
 * the unknown-sources setting for result 2020, which MainActivity answers.
 */
public class InstallApkUtil {
    private final Activity activity;
    private final String path;

    public InstallApkUtil(Activity activity, String path) {
        this.activity = activity;
        this.path = path;
    }

    public void install() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, 2020);
            return;
        }
        // The authority is the package name plus ".fileprovider", so it must match the app's
        // declared provider, and the file must lie inside that provider's configured paths.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI, and NEW_TASK starts it in a task
        // of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
