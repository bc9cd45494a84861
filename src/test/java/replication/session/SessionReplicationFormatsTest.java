/*
 * Builds one client session replication request and converts it to the 4.3 and 4.4 request forms,
 * checking that the client id, the vector clock and the session fields survive each conversion. It
 * then exercises the clock store's strict ordering and the merge of concurrent clocks on a
 * ClientRef.
 */
package replication.session;

import client.ClientRef;
import clock.ClockStore;
import org.junit.jupiter.api.Test;
import replication.clientsession.ClientSessionReplicationRequestV43;
import session.ClientSession;
import session.request.ClientSessionReplicationRequest;
import session.request.ClientSessionReplicationRequest44;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A session replicated to an older node is sent in the 4.3 or 4.4 form, and the backup decides by
 * the vector clock whether the replica is newer than what it holds.
 */
class SessionReplicationFormatsTest {

    @Test
    void the_older_forms_carry_the_same_session_clock_and_sequence() {
        // A clock with one tick for node-A, passed to every form and compared by equality
        // afterwards.
        final ClientRef clock = new ClientRef().increment("node-A");
        final ClientSession session = new ClientSession(false, "node-A", 120);
        final ClientSessionReplicationRequest request = new ClientSessionReplicationRequest(9L, clock, "client-1", session);

        // The 4.3 form is built by a static factory and the 4.4 form by a constructor; both take
        // the same request.
        final ClientSessionReplicationRequestV43 v43 = ClientSessionReplicationRequestV43.fromData(request);
        assertEquals("client-1", v43.getClientId());
        assertEquals(9L, v43.getSequenceNumber());
        assertEquals(clock, v43.getPayload());
        // The 4.3 session returns the session's second constructor argument from getClientId,
        // while the 4.4 session exposes the expiry under getSessionExpiryInterval instead.
        assertEquals(120, v43.getSession().getExpiryInterval());
        assertEquals("node-A", v43.getSession().getClientId());

        final ClientSessionReplicationRequest44 v44 = new ClientSessionReplicationRequest44(request);
        assertEquals("client-1", v44.getClientId());
        assertEquals(clock, v44.getPayload());
        assertEquals(120, v44.getSession().getSessionExpiryInterval());

        // A null request yields null rather than an exception.
        assertNull(ClientSessionReplicationRequestV43.fromData(null));
    }

    @Test
    void only_a_strictly_newer_clock_wins_and_concurrent_clocks_merge() {
        final ClockStore clocks = new ClockStore();
        final ClientRef local = new ClientRef().increment("A");
        // A copy of local ticked for B holds A=1 and B=1, so it is strictly after local, which
        // holds only A=1.
        final ClientRef newer = local.copy().increment("B");
        final ClientRef concurrent = new ClientRef().increment("C");

        assertTrue(clocks.isBefore(local, newer));
        assertFalse(clocks.isBefore(newer, local));
        // Equal clocks are not before each other, and A=1 against C=1 is concurrent, so neither
        // direction holds.
        assertFalse(clocks.isBefore(local, local.copy()));
        assertFalse(clocks.isBefore(local, concurrent));
        assertFalse(clocks.isBefore(concurrent, local));

        // After the merge local holds A=1 and C=1, which makes concurrent (C=1) strictly before
        // it.
        local.merge(concurrent);
        assertTrue(clocks.isBefore(concurrent, local));
        assertEquals(1L, local.getMap().get("A"));
        assertEquals(1L, local.getMap().get("C"));
    }
}
