package com.melrolio.DrDavidJeremiahMessages;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class ConnectivityChecker {

    /**
     * Returns true when a network interface other than loopback is up.
     */
    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the machine has no interfaces, which counts
            // as offline.
            if (interfaces != null) {
                while (interfaces.hasMoreElements()) {
                    NetworkInterface ni = interfaces.nextElement();
                    // An interface that is up shows only that a link exists, not that a host can
                    // be reached.
                    if (ni.isUp() && !ni.isLoopback()) {
                        return true;
                    }
                }
            }
        } catch (SocketException e) {
            // no interface can be read: treated as offline
        }
        return false;
    }
}
