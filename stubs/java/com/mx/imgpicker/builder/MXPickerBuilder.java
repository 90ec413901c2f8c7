package com.mx.imgpicker.builder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mx.imgpicker.models.MXPickerType;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the image picker's builder (library not served here): the intent asks Android's
 * own picker for an image (or video), and the result is read back as file paths.
 */
public class MXPickerBuilder {
    private MXPickerType type = MXPickerType.Image;
    private int maxSize = 1;

    public MXPickerBuilder setType(MXPickerType type) {
        this.type = type;
        return this;
    }

    public MXPickerBuilder setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    /** Android's picker offers the camera itself; nothing to set here. */
    public MXPickerBuilder setCameraEnable(boolean enable) {
        return this;
    }

    public Intent createIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type == MXPickerType.Video ? "video/*" : type == MXPickerType.Image ? "image/*" : "*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSize > 1);
        return intent;
    }

    /**
     * The picked files' paths; empty when the pick was cancelled or gave no local file.
     */
    public static List<String> getPickerResult(Intent data) {
        List<String> paths = new ArrayList<>();
        if (data == null) {
            return paths;
        }
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                addPath(paths, data.getClipData().getItemAt(i).getUri());
            }
        } else {
            addPath(paths, data.getData());
        }
        return paths;
    }

    private static void addPath(List<String> paths, Uri uri) {
        if (uri != null && "file".equals(uri.getScheme()) && uri.getPath() != null) {
            paths.add(uri.getPath());
        }
    }
}
