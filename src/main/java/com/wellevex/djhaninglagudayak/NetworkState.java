/*
 * Static checks consulted by the audio cache: whether any network is connected, whether external
 * storage is mounted, and whether downloads may start, which is the same as being connected.
 */
package com.wellevex.djhaninglagudayak;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage conditions that decide what the audio cache may do.
 */
public final class NetworkState {

    private NetworkState() {
    }

    /**
     * True while a network connection is up; downloads and deletes wait for it.
     */
    public static boolean isConnected() {
        Context context = AndromoApplication.getAppContext();
        // Each step tolerates null. With no application context, no ConnectivityManager or no
        // active network, the result is false rather than an exception.
        ConnectivityManager cm = (context != null)
                ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;

        return info != null && info.isConnected();
    }

    /**
     * True while the external storage that holds the cache files is mounted. Without it every
     * cached file counts as missing.
     */
    public static boolean canUseCache() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when queued downloads may start.
     */
    public static boolean canDownload() {
        return isConnected();
    }
}
