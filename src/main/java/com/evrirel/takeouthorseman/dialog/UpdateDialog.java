/*
 * After the listener, confirming starts a background download of the url from UpdateModel into a
 * fixed file in the app's cache directory. Progress and completion go out on the EventBus from
 * that worker thread, so subscribers pick their own delivery thread.
 */
package com.evrirel.takeouthorseman.dialog;

import android.content.Context;

import com.evrirel.takeouthorseman.event.InstallApkEvent;
import com.evrirel.takeouthorseman.event.ProgressChangeEvent;
import com.evrirel.takeouthorseman.model.UpdateModel;
import com.evrirel.takeouthorseman.utils.LogUtil;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Offers a newer version. Confirming calls positive() and downloads the apk, posting
 * ProgressChangeEvent(100, percent) as it comes and InstallApkEvent(path) once it is whole.
 */
public class UpdateDialog extends ConfirmDialog {
    private final String url;
    private final File apk;

    public UpdateDialog(Context context, int themeResId, UpdateModel model) {
        super(context, themeResId, "发现新版本", model.content, "立即更新");
        url = model.url;
        // A fixed name, so each download overwrites the previous apk.
        apk = new File(context.getCacheDir(), "update.apk");
    }

    @Override
    protected void onPositive() {
        // The network read cannot run on the main thread, so it gets its own thread; the dialog is
        // already dismissed at this point.
        new Thread(() -> download(url, apk)).start();
    }

    private static void download(String url, File apk) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // -1 when the server sends no length. Progress then stays at 0 throughout.
            int total = connection.getContentLength();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int percent = -1;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Example: total 2,000,000 and done 500,000 gives 500,000 * 100 / 2,000,000 =
                    // 25. The long math avoids int overflow for large files.
                    int now = total > 0 ? (int) (done * 100 / total) : 0;
                    // An event is posted only when the whole percent changes, so at most 101
                    // progress events go out per download.
                    if (now != percent) {
                        percent = now;
                        EventBus.getDefault().post(new ProgressChangeEvent(100, percent));
                    }
                }
            }
            // Sent only after the whole stream has been copied and both streams have closed
            // without an exception.
            EventBus.getDefault().post(new InstallApkEvent(apk.getAbsolutePath()));
        } catch (Exception e) {
            // Any failure is only logged; no InstallApkEvent is posted.
            LogUtil.e("UpdateDialog", "download failed: " + e);
        }
    }
}
