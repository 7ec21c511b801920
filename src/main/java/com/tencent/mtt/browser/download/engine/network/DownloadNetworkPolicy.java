/*
 * Tracks the device's network type and notifies listeners when it changes. The constructor reads
 * the current type once, so getNetworkType has an answer before any broadcast arrives. It then
 * registers a receiver for connectivity broadcasts, which re-reads the type and calls the
 * listeners only when it differs from the stored one. The stored type is volatile so that readers
 * on other threads see the latest value. The listener list is copy-on-write, so registering during
 * a notification does not disturb the loop.
 */
package com.tencent.mtt.browser.download.engine.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tencent.mtt.browser.download.engine.utils.DLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads the network type from ConnectivityManager and tells the listeners when a connectivity
 * broadcast changes it.
 */
public class DownloadNetworkPolicy implements IDownloadNetworkPolicy {
    private static final String TAG = "QB_DOWN::NetworkPolicy";

    private final ConnectivityManager connectivityManager;
    private final List<OnNetworkSwitchListener> listeners = new CopyOnWriteArrayList<>();
    private volatile NetworkType networkType;

    public DownloadNetworkPolicy(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkType = readNetworkType();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkType type = readNetworkType();
                // A broadcast that leaves the type as it was, such as a move between two Wi-Fi
                // networks, notifies nobody.
                if (type != networkType) {
                    DLogger.d(TAG, "network switch [" + networkType + "] -> [" + type + "]");
                    networkType = type;
                    for (OnNetworkSwitchListener listener : listeners) {
                        listener.onNetworkSwitch(type);
                    }
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private NetworkType readNetworkType() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetworkType.NO_NETWORK;
        }
        // Any connected network other than TYPE_MOBILE, Ethernet for example, counts as WIFI.
        // QUEEN is never produced here.
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? NetworkType.MOBILE : NetworkType.WIFI;
    }

    @Override
    public NetworkType getNetworkType() {
        return networkType;
    }

    @Override
    public void registerOnNetworkSwitchListener(OnNetworkSwitchListener listener) {
        listeners.add(listener);
    }
}
