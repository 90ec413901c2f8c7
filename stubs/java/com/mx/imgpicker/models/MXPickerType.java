package com.mx.imgpicker.models;

/**
 * Replacement for the image picker's media type (library not served).
 */
public enum MXPickerType {
    Image, Video, ImageAndVideo
}
