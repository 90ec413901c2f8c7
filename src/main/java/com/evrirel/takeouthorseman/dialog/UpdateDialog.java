package com.evrirel.takeouthorseman.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.evrirel.takeouthorseman.event.InstallApkEvent;
import com.evrirel.takeouthorseman.event.ProgressChangeEvent;
import com.evrirel.takeouthorseman.model.UpdateModel;
import com.evrirel.takeouthorseman.R;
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
public class UpdateDialog extends Dialog {
    private DialogClickLisener listener;

    public UpdateDialog(Context context, int themeResId, UpdateModel model) {
        super(context, themeResId);
        setContentView(R.layout.dialog_common);
        ((TextView) findViewById(R.id.title_text)).setText("发现新版本");
        ((TextView) findViewById(R.id.content_text)).setText(model.content);
        findViewById(R.id.cancel_btn).setOnClickListener(v -> dismiss());
        Button sure = findViewById(R.id.sure_btn);
        sure.setText("立即更新");
        final File apk = new File(context.getCacheDir(), "update.apk");
        sure.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.positive();
            }
            new Thread(() -> download(model.url, apk)).start();
        });
    }

    private static void download(String url, File apk) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            int total = connection.getContentLength();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int percent = -1;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    int now = total > 0 ? (int) (done * 100 / total) : 0;
                    if (now != percent) {
                        percent = now;
                        EventBus.getDefault().post(new ProgressChangeEvent(100, percent));
                    }
                }
            }
            EventBus.getDefault().post(new InstallApkEvent(apk.getAbsolutePath()));
        } catch (Exception e) {
            LogUtil.e("UpdateDialog", "download failed: " + e);
        }
    }

    public void setListener(DialogClickLisener listener) {
        this.listener = listener;
    }

    public interface DialogClickLisener {
        void positive();
    }
}
