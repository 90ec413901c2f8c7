/*
 * Version answer: a version code, the apk url and the text that UpdateDialog shows.
 */
package com.evrirel.takeouthorseman.model;

public class UpdateModel {
    public int versionCode;
    public String url;
    public String content;
}
