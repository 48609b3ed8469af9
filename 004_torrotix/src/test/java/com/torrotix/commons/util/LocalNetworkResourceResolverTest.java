/*
 * Checks which addresses LocalNetworkResourceResolver counts as local: every address in its local
 * list, plus loopback, but not null.
 */
package com.torrotix.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;

public class LocalNetworkResourceResolverTest {

    @Test
    public void tellsLocalAddresses() throws Exception {
        String[] local = LocalNetworkResourceResolver.getLocalIpArray();
        assertTrue(Arrays.asList(local).contains("0.0.0.0"));
        assertFalse(Arrays.asList(local).contains("127.0.0.1"));
        for (String ip : local) {
            assertTrue(ip, LocalNetworkResourceResolver.isAddressLocal(InetAddress.getByName(ip)));
        }
        assertTrue(LocalNetworkResourceResolver.isAddressLocal(InetAddress.getByName("127.0.0.1")));
        // an address of no interface here is not local
        assertEquals(Arrays.asList(local).contains("192.0.2.1"),
            LocalNetworkResourceResolver.isAddressLocal(InetAddress.getByName("192.0.2.1")));
        assertFalse(LocalNetworkResourceResolver.isAddressLocal(null));
    }
}
