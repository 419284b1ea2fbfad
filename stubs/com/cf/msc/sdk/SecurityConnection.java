// Stand-in for the AppVest security-proxy SDK's SecurityConnection (the SDK can't be had here): the
// endpoint a client connects to for a host and port.
package com.cf.msc.sdk;

public final class SecurityConnection {
    private final String serverIp;
    private final Integer serverPort;

    public SecurityConnection(String serverIp, Integer serverPort) {
        this.serverIp = serverIp;
        this.serverPort = serverPort;
    }

    public String getServerIp() {
        return serverIp;
    }

    public Integer getServerPort() {
        return serverPort;
    }
}
