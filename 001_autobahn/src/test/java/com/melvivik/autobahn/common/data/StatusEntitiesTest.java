/*
 * Checks that a status record, one history entry under it and one attribute under that entry are
 * written together and read back through Hibernate against an in-memory H2 database. The three
 * objects are linked in both directions before a single persist of the root. A second session then
 * reloads the record by tracking id, so the values come from the database and not from the first
 * session's cache.
 */
package com.melvivik.autobahn.common.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melvivik.autobahn.common.data.model.StatusAttributesDbObject;
import com.melvivik.autobahn.common.data.model.StatusDbObject;
import com.melvivik.autobahn.common.data.model.StatusHistoryDbObject;
import com.melvivik.autobahn.common.domain.ActionType;
import com.melvivik.autobahn.common.domain.Environment;
import com.melvivik.autobahn.common.domain.StatusAction;
import com.melvivik.autobahn.common.domain.StatusAttribute;
import com.melvivik.autobahn.common.domain.StatusResult;
import com.melvivik.autobahn.common.domain.StreamType;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.Test;

class StatusEntitiesTest {

    @Test
    void statusWithHistoryAndAttributesIsSavedAndLoaded() {
        // Only the three entity classes are registered. create-drop builds their tables when the
        // factory opens and drops them when it closes, and DB_CLOSE_DELAY=-1 keeps the named
        // in-memory database alive between the two sessions.
        Configuration configuration = new Configuration()
                .addAnnotatedClass(StatusDbObject.class)
                .addAnnotatedClass(StatusHistoryDbObject.class)
                .addAnnotatedClass(StatusAttributesDbObject.class)
                .setProperty("hibernate.connection.url", "jdbc:h2:mem:status;DB_CLOSE_DELAY=-1")
                .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                .setProperty("hibernate.hbm2ddl.auto", "create-drop");
        // A 123 ms fraction is set so that the later equality check also covers sub-second
        // precision surviving the round trip; the time is in the system zone.
        ZonedDateTime created = ZonedDateTime.of(2024, 1, 2, 10, 0, 5, 123_000_000, ZoneId.systemDefault());
        try (SessionFactory sessionFactory = configuration.buildSessionFactory()) {
            StatusDbObject status = new StatusDbObject();
            status.setTrackingId("tracking-1");
            status.setActionType(ActionType.DELETE);
            status.setStreamType(StreamType.EVENT);
            status.setEnvironment(Environment.DEV);
            StatusHistoryDbObject history = new StatusHistoryDbObject();
            // Each child is given its parent and is also added to the parent's list. The reads
            // below succeed only if persisting the status alone also stores the history and
            // attribute rows.
            history.setStatusDbObject(status);
            history.setResult(StatusResult.SUCCESS);
            history.setAction(StatusAction.CONSUMER);
            history.setCreateDate(created);
            StatusAttributesDbObject attribute = new StatusAttributesDbObject();
            attribute.setStatusHistoryDbObject(history);
            attribute.setAttributeKey(StatusAttribute.QUEUEURI);
            attribute.setAttributeValue("sample-queue");
            history.getStatusAttributesDbObjects().add(attribute);
            status.getStatusHistoryDbObjects().add(history);
            try (Session session = sessionFactory.openSession()) {
                // The write runs in an explicit transaction that is committed before the session
                // closes, so the second session can see it.
                session.beginTransaction();
                session.persist(status);
                session.getTransaction().commit();
            }

            try (Session session = sessionFactory.openSession()) {
                // Loaded by the tracking id, which this test uses as the status key. The get(0)
                // calls below rely on the single saved child being the first one returned.
                StatusDbObject loaded = session.get(StatusDbObject.class, "tracking-1");
                assertEquals(ActionType.DELETE, loaded.getActionType());
                StatusHistoryDbObject loadedHistory = loaded.getStatusHistoryDbObjects().get(0);
                assertEquals(StatusAction.CONSUMER, loadedHistory.getAction());
                assertEquals(created, loadedHistory.getCreateDate());
                assertEquals("sample-queue", loadedHistory.getStatusAttributesDbObjects().get(0).getAttributeValue());
            }
        }
    }
}
