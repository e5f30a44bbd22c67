/*
 * Receives the two failure outcomes of Re0GameActivity.InstallApk.
 */
package com.quavotor.re0;

public interface InstallAPKCallbackListener {
    void NotHavePermission();

    void InstallRefused();
}
