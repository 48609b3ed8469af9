/*
 * Stores named values per transaction in a static map shared across threads, and drops them when
 * the transaction completes. The static methods bind, read and remove values under one lock. An
 * instance registered as a synchronization for a transaction removes all of that transaction's
 * values in afterCompletion, whatever the outcome.
 */
package com.torrotix.transaction;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.transaction.Synchronization;

import org.hibernate.Transaction;

/**
 * Values bound to one transaction. Registered with the transaction, it drops them when the
 * transaction completes.
 */
public class TransactionBoundDataSynchronization implements Synchronization {
    /**
     * Weak keys let an entry disappear once its transaction is garbage-collected, even if
     * afterCompletion never runs. Keys are matched with the transaction's equals and hashCode.
     */
    private static final Map<Transaction, Map<String, Object>> data =
            Collections.synchronizedMap(new WeakHashMap<Transaction, Map<String, Object>>());

    private final Transaction tx;

    public TransactionBoundDataSynchronization(Transaction tx) {
        this.tx = tx;
    }

    public static void bind(Transaction tx, String key, Object value) {
        // The lock makes the get-then-put atomic and guards the inner HashMap, which is not
        // synchronized itself.
        synchronized (data) {
            Map<String, Object> values = data.get(tx);
            // The inner map is created on the first bind for a transaction. A second bind with the
            // same key replaces the value.
            if (values == null) {
                values = new HashMap<String, Object>();
                data.put(tx, values);
            }
            values.put(key, value);
        }
    }

    public static Object unbind(Transaction tx, String key) {
        synchronized (data) {
            Map<String, Object> values = data.get(tx);
            // The inner map stays in place, even if empty, until completion. For an unknown
            // transaction the result is null.
            return values == null ? null : values.remove(key);
        }
    }

    public static Object get(Transaction tx, String key) {
        synchronized (data) {
            Map<String, Object> values = data.get(tx);
            // Null means either no value bound or a value bound as null. The two cases cannot be
            // told apart.
            return values == null ? null : values.get(key);
        }
    }

    @Override
    public void beforeCompletion() {
    }

    @Override
    public void afterCompletion(int status) {
        // Runs for commit and rollback alike. After bind(tx, "k", v), a later get(tx, "k") returns
        // null once this has run.
        data.remove(tx);
    }
}
