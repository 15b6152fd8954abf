package com.syrotix.koumail;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Answers without a Context, from the machine's network interfaces.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * True when an interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when there are none.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Up only means the link is up, not that the internet is reachable. isUp may
                // throw, which ends the search with false.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interface can be read, so none counts as up.
        }
        return false;
    }
}
