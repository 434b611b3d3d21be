/*
 * STAND-IN for the app store's billing service, which cannot run here. It keeps the owned
 * products in memory and answers every purchase "not paid". Only a test's own call to grant()
 * makes a product owned.
 */
package com.mirotra.stubs;

import java.util.HashSet;
import java.util.Set;

public class StoreBilling {
    private static final Set<String> owned = new HashSet<>();

    public static synchronized void grant(String productId) {
        owned.add(productId);
    }

    public static synchronized void revokeAll() {
        owned.clear();
    }

    public synchronized Set<String> queryOwned() {
        return new HashSet<>(owned);
    }

    /**
     * Always false: no payment is ever taken here.
     */
    public boolean purchase(String productId) {
        return false;
    }

    public void release() {
    }
}
