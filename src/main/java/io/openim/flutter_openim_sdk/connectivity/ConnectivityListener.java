/*
 * Watches the system default network and calls Open_im_sdk.networkStatusChanged on each gain or
 * loss, using the current millisecond time as the operation id. The constructor only looks up
 * ConnectivityManager, and callbacks start only after register is called.
 */
package io.openim.flutter_openim_sdk.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

import open_im_sdk.Open_im_sdk;
import open_im_sdk_callback.Base;

/** Tells the core whenever the default network comes or goes, so it reconnects at once. */
public class ConnectivityListener extends ConnectivityManager.NetworkCallback {
    private final ConnectivityManager manager;
    private boolean registered;

    public ConnectivityListener(Context context) {
        manager = context.getSystemService(ConnectivityManager.class);
    }

    public void register() {
        // A second register call is skipped, because the platform rejects registering the same
        // callback twice. Nothing happens when the service lookup returned null.
        if (registered || manager == null) return;
        manager.registerDefaultNetworkCallback(this);
        registered = true;
    }

    @Override
    public void onAvailable(Network network) {
        changed();
    }

    @Override
    public void onLost(Network network) {
        changed();
    }

    private void changed() {
        Open_im_sdk.networkStatusChanged(new Base() {
            @Override
            public void onError(int errCode, String errMsg) {
                // A refused change is only logged; the next network gain or loss calls the core
                // again.
                Log.w("ConnectivityListener", "network change not taken code=" + errCode);
            }

            @Override
            public void onSuccess(String data) {}
        }, String.valueOf(System.currentTimeMillis()));
    }
}
