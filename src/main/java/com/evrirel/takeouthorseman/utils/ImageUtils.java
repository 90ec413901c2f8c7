package com.evrirel.takeouthorseman.utils;

import android.util.Base64;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ImageUtils {

    /**
     * The image file at path as Base64 text, or "" when it cannot be read.
     */
    public static String bitmapToString(String path) {
        try {
            return Base64.encodeToString(Files.readAllBytes(Paths.get(path)), Base64.NO_WRAP);
        } catch (IOException e) {
            LogUtil.e("ImageUtils", e.toString());
            return "";
        }
    }
}
