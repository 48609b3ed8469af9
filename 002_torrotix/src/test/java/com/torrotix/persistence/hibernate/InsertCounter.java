/*
 * Counts every insert that Hibernate reports to this listener. The count is kept in a static field
 * that the tests snapshot and compare.
 */
package com.torrotix.persistence.hibernate;

import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.persister.entity.EntityPersister;

/** A listener that counts inserts. */
public class InsertCounter implements PostInsertEventListener {
    static int count;

    @Override
    public void onPostInsert(PostInsertEvent event) {
        count++;
    }

    @Override
    public boolean requiresPostCommitHanding(EntityPersister persister) {
        // Returning false means the listener does not need post-commit handling for any entity
        // persister.
        return false;
    }
}
