/*
 * Holds one APK file path, which the constructor sets.
 */
package com.evrirel.takeouthorseman.event;

public class InstallApkEvent {
    public String apkPath;

    public InstallApkEvent(String apkPath){
        this.apkPath = apkPath;
    }
}
