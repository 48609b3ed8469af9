/*
 * Combines several Hibernate interceptors into the single one a session accepts. Each callback is
 * passed to the held interceptors in list order. There are three ways the answers are merged:
 * state-changing callbacks OR their booleans, query callbacks stop at the first non-null answer,
 * and statement rewriting feeds each result into the next interceptor. With no interceptors added,
 * it answers false, null or the SQL unchanged.
 */
package com.torrotix.persistence.hibernate.interceptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.hibernate.CallbackException;
import org.hibernate.EntityMode;
import org.hibernate.Interceptor;
import org.hibernate.Transaction;
import org.hibernate.type.Type;

/**
 * Passes each Hibernate callback to the interceptors it holds, in the order they were added. A
 * callback that may change the state reports a change if any interceptor made one; a callback that
 * answers takes the first non-null answer; statements pass through every interceptor in turn.
 */
public class ChainedInterceptor implements Interceptor, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Holds the interceptors in call order. Duplicates are kept, so an interceptor added twice is
     * called twice per callback.
     */
    private final List<Interceptor> interceptors = new ArrayList<Interceptor>();

    /**
     * Appends to the end of the chain, so interceptors added later see each callback after the
     * earlier ones.
     */
    public void add(Interceptor interceptor) {
        interceptors.add(interceptor);
    }

    @Override
    public boolean onLoad(Object entity, Serializable id, Object[] state, String[] propertyNames,
            Type[] types) throws CallbackException {
        // Starts false, so an empty chain reports that the loaded state was not modified.
        boolean modified = false;
        for (Interceptor interceptor : interceptors) {
            // The |= operator does not short-circuit, so every interceptor still runs after one
            // has reported a change. For example, false, true, false gives true.
            modified |= interceptor.onLoad(entity, id, state, propertyNames, types);
        }
        return modified;
    }

    @Override
    public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState,
            Object[] previousState, String[] propertyNames, Type[] types) throws CallbackException {
        // Reports the state as modified if any interceptor changed the current state array during
        // the flush.
        boolean modified = false;
        for (Interceptor interceptor : interceptors) {
            modified |= interceptor.onFlushDirty(entity, id, currentState, previousState,
                    propertyNames, types);
        }
        return modified;
    }

    @Override
    public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames,
            Type[] types) throws CallbackException {
        // All interceptors share the same state array, so a later one sees the values an earlier
        // one wrote before the save.
        boolean modified = false;
        for (Interceptor interceptor : interceptors) {
            modified |= interceptor.onSave(entity, id, state, propertyNames, types);
        }
        return modified;
    }

    @Override
    public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames,
            Type[] types) throws CallbackException {
        // Delete callbacks return nothing, so each interceptor is simply called in order.
        for (Interceptor interceptor : interceptors) {
            interceptor.onDelete(entity, id, state, propertyNames, types);
        }
    }

    @Override
    public void onCollectionRecreate(Object collection, Serializable key) throws CallbackException {
        for (Interceptor interceptor : interceptors) {
            interceptor.onCollectionRecreate(collection, key);
        }
    }

    @Override
    public void onCollectionRemove(Object collection, Serializable key) throws CallbackException {
        for (Interceptor interceptor : interceptors) {
            interceptor.onCollectionRemove(collection, key);
        }
    }

    @Override
    public void onCollectionUpdate(Object collection, Serializable key) throws CallbackException {
        for (Interceptor interceptor : interceptors) {
            interceptor.onCollectionUpdate(collection, key);
        }
    }

    /**
     * Each interceptor gets its own iterator over the same entities.
     */
    @Override
    public void preFlush(Iterator entities) throws CallbackException {
        // An iterator can be walked only once. The entities are therefore copied into a list, and
        // each interceptor gets a fresh iterator over the same elements.
        List<Object> list = toList(entities);
        for (Interceptor interceptor : interceptors) {
            interceptor.preFlush(list.iterator());
        }
    }

    @Override
    public void postFlush(Iterator entities) throws CallbackException {
        // Copies the entities for the same reason as in preFlush, so every interceptor sees all of
        // them after the flush.
        List<Object> list = toList(entities);
        for (Interceptor interceptor : interceptors) {
            interceptor.postFlush(list.iterator());
        }
    }

    @Override
    public Boolean isTransient(Object entity) {
        // The first interceptor with a non-null opinion decides. Later interceptors are not asked.
        for (Interceptor interceptor : interceptors) {
            Boolean result = interceptor.isTransient(entity);
            if (result != null) {
                return result;
            }
        }
        // Null means no interceptor had an opinion, which leaves the decision to Hibernate.
        return null;
    }

    @Override
    public int[] findDirty(Object entity, Serializable id, Object[] currentState,
            Object[] previousState, String[] propertyNames, Type[] types) {
        // The first non-null array of dirty property indexes wins. Arrays from different
        // interceptors are not merged.
        for (Interceptor interceptor : interceptors) {
            int[] result = interceptor.findDirty(entity, id, currentState, previousState,
                    propertyNames, types);
            if (result != null) {
                return result;
            }
        }
        // Returning null lets Hibernate find the dirty properties itself.
        return null;
    }

    @Override
    public Object instantiate(String entityName, EntityMode entityMode, Serializable id)
            throws CallbackException {
        for (Interceptor interceptor : interceptors) {
            // The first interceptor that creates an instance supplies it. The others are not
            // called.
            Object result = interceptor.instantiate(entityName, entityMode, id);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @Override
    public String getEntityName(Object object) throws CallbackException {
        for (Interceptor interceptor : interceptors) {
            // The first non-null entity name wins, and null means none of them knew the object.
            String result = interceptor.getEntityName(object);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @Override
    public Object getEntity(String entityName, Serializable id) throws CallbackException {
        for (Interceptor interceptor : interceptors) {
            // Stops at the first interceptor that returns an entity for this name and id.
            Object result = interceptor.getEntity(entityName, id);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @Override
    public void afterTransactionBegin(Transaction tx) {
        // Transaction events reach every interceptor in list order.
        for (Interceptor interceptor : interceptors) {
            interceptor.afterTransactionBegin(tx);
        }
    }

    @Override
    public void beforeTransactionCompletion(Transaction tx) {
        // All interceptors run before completion. An exception from one stops the ones after it.
        for (Interceptor interceptor : interceptors) {
            interceptor.beforeTransactionCompletion(tx);
        }
    }

    @Override
    public void afterTransactionCompletion(Transaction tx) {
        for (Interceptor interceptor : interceptors) {
            interceptor.afterTransactionCompletion(tx);
        }
    }

    @Override
    public String onPrepareStatement(String sql) {
        // Each interceptor receives the SQL returned by the one before it. For example, A
        // appending "x" and then B appending "y" turns "s" into "sxy".
        for (Interceptor interceptor : interceptors) {
            sql = interceptor.onPrepareStatement(sql);
        }
        return sql;
    }

    /**
     * Drains the given iterator completely, so the caller's iterator is used up after this call.
     */
    private static List<Object> toList(Iterator<?> entities) {
        List<Object> list = new ArrayList<Object>();
        while (entities.hasNext()) {
            list.add(entities.next());
        }
        return list;
    }
}
