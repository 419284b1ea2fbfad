// Stand-in for the AppVest security-proxy SDK (a vendor service that can't be had here). With no
// proxy network to join, this machine is its own node: hosts resolve through this machine's own
// resolver and connect directly on the asked port, and the client address is this machine's own.
package com.cf.msc.sdk;

import android.app.Application;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

public final class AppVest {
    private static volatile boolean joined;

    private AppVest() {
    }

    /** Returns 0 once joined, 1 without an application, 2 without an app id or key. */
    public static int init(Application application, String appId, String key) {
        if (application == null) return 1;
        if (appId == null || appId.isEmpty() || key == null || key.isEmpty()) return 2;
        joined = true;
        return 0;
    }

    /** The endpoint for host:port, or null before init or when the host does not resolve. */
    public static SecurityConnection getServerIPAndPort(String host, int port) {
        if (!joined || host == null || host.isEmpty()) return null;
        try {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            InetAddress chosen = addresses[0];
            for (InetAddress address : addresses) {
                if (address instanceof Inet4Address) {
                    chosen = address;
                    break;
                }
            }
            return new SecurityConnection(chosen.getHostAddress(), port);
        } catch (UnknownHostException | SecurityException e) {
            return null;
        }
    }

    /** The node traffic goes through: this machine itself. */
    public static String getProxyServerIP() {
        return joined ? InetAddress.getLoopbackAddress().getHostAddress() : null;
    }

    /** This machine's address on its first running non-loopback interface, IPv4 first. */
    public static String getClientIP() {
        if (!joined) return null;
        String fallback = null;
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address.isLinkLocalAddress()) continue;
                    if (address instanceof Inet4Address) return address.getHostAddress();
                    if (fallback == null) fallback = address.getHostAddress();
                }
            }
        } catch (SocketException e) {
            return null;
        }
        return fallback != null ? fallback : InetAddress.getLoopbackAddress().getHostAddress();
    }
}
