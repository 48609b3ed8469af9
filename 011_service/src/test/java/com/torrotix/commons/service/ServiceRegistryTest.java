/*
 * Checks the shared service registry: a later registration under the same class key replaces the
 * earlier one, a service registered without a key is found under its own class, and an
 * unregistered class gives null. The static SET_ONCE flag makes replacement fail, and the test
 * resets it in finally because it is global state that other tests in the same JVM would see.
 */
package com.torrotix.commons.service;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

public class ServiceRegistryTest {

    @Test
    public void servicesAreRegisteredByKeyOrClassAndReplacedUnlessSetOnce() {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        List<String> first = new ArrayList<String>();
        List<String> second = new ArrayList<String>();
        registry.registerService(List.class, first);
        assertSame(first, registry.getInstance(List.class));
        registry.registerService(List.class, second);
        assertSame(second, registry.getInstance(List.class));

        LinkedList<String> linked = new LinkedList<String>();
        // Registered without a key, so it is expected under its runtime class LinkedList.
        registry.registerService(linked);
        assertSame(linked, registry.getInstance(LinkedList.class));
        assertNull(registry.getInstance(StringBuilder.class));

        ServiceRegistry.SET_ONCE = true;
        try {
            registry.registerService(List.class, first);
            fail("replaced while set once");
        }
        catch (RuntimeException expected) {
            // The refused replacement must leave the earlier service in place.
            assertSame(second, registry.getInstance(List.class));
        }
        finally {
            ServiceRegistry.SET_ONCE = false;
        }
        try {
            // Null is rejected with IllegalArgumentException even with SET_ONCE off.
            registry.registerService(List.class, null);
            fail("null service registered");
        }
        catch (IllegalArgumentException expected) {
        }
    }
}
