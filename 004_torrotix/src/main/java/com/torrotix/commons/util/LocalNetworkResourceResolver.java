/*
 * Lists this host's IPv4 addresses and tests whether a given address is one of them.
 * getLocalIpArray walks the network interfaces and caches the result in static fields that all
 * callers share. isAddressLocal compares an address against that list after first checking the
 * loopback strings.
 */
package com.torrotix.commons.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

public class LocalNetworkResourceResolver {
    private static long lastLocalIpQuery = 0;
    private static String[] latestLocalIpArray = new String[0];

    public static synchronized String[] getLocalIpArray() throws SocketException {
        String[] result = null;
        // refresh the cached addresses every 15 minutes
        if ((System.currentTimeMillis() - lastLocalIpQuery) > 900000L) {
            List resultList = new ArrayList();
            NetworkInterface iface = null;
            for (Enumeration ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements();) {
                iface = (NetworkInterface) ifaces.nextElement();
                InetAddress iaddress = null;
                for (Enumeration ips = iface.getInetAddresses(); ips.hasMoreElements();) {
                    iaddress = (InetAddress) ips.nextElement();
                    String ip = iaddress.getHostAddress();
                    if (ip != null && ip.indexOf(':') == -1 && !"127.0.0.1".equals(ip)) {
                        resultList.add(ip.trim());
                    }
                }
            }
            resultList.add("0.0.0.0");
            result = new String[resultList.size()];
            resultList.toArray(result);
            lastLocalIpQuery = new Date().getTime();
            latestLocalIpArray = result;
        }
        else {
            result = latestLocalIpArray;
        }
        return result;
    }

    public static boolean isAddressLocal(InetAddress address) {
        boolean result = false;
        if (address != null) {
            String ip = address.getHostAddress();
            String[] localIpArray = new String[0];
            // If enumerating interfaces throws, the list stays empty and only the loopback strings
            // can match.
            try {
                localIpArray = getLocalIpArray();
            }
            catch (SocketException se) {
            }
            if ("localhost".equals(ip) || "127.0.0.1".equals(ip)) {
                result = true;
            }
            else {
                for (int i = 0; i < localIpArray.length; i++) {
                    if (localIpArray[i].trim().equals(ip)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }
}
