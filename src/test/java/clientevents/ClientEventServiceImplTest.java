/*
 * Checks the SDK-facing ClientEventServiceImpl against PagedStore, a fake store that answers two
 * pages of serialized events, and against an overload stub with a fixed level. The service is
 * shown to ask for the requested start first and then for each page's next timestamp until
 * Long.MAX_VALUE. It drops events outside the range, stops both delivery and paging when the
 * callback aborts, and fails the returned future when the node is critical. Two further tests
 * start the whole program: with client events off the no-op service is bound and nothing is
 * stored, and with them on connect events come back with their flags and the node id the program
 * drew.
 */
package app.clientevents;

import app.clientevent.ClientEventRepository;
import app.cluster4.ClusterIdGenerator;
import app.runtime.Main;
import app.overload.OverloadProtection;
import app.overload.api.OverloadLevel;
import app.overload.api.OverloadListener;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import cluster.ClusterNodeTest;
import com.google.inject.Injector;
import com.hivemq.extension.sdk.api.services.clientevent.ClientEvent;
import com.hivemq.extension.sdk.api.services.clientevent.ClientEventAttribute;
import com.hivemq.extension.sdk.api.services.clientevent.ClientEventService;
import com.hivemq.extension.sdk.api.services.clientevent.ClientEventType;
import com.vaadin.shared.data.sort.SortDirection;
import config2.ConfigurationDefaults;
import executor.CallbackExecutor;
import matcher.StringMatcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import responses.ResponseCallback;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Querying a client's events through the SDK's ClientEventService: pages are followed, events are
 * filtered to the requested range, the callback may stop the iteration, and an overloaded node
 * refuses.
 */
class ClientEventServiceImplTest {

    /**
     * Frame starts in milliseconds; event timestamps are written as offsets from these.
     */
    private static final long FRAME_1 = 10_000;
    private static final long FRAME_2 = 20_000;

    @Test
    void events_of_a_client_are_iterated_page_by_page_within_the_time_range() throws Exception {
        final PagedStore store = new PagedStore();
        // Level NONE, so the overload check lets the query through.
        final ClientEventServiceImpl service = new ClientEventServiceImpl(store, new CallbackExecutor(), overload(OverloadLevel.NONE));

        final List<ClientEvent> seen = new ArrayList<>();
        // With the range from FRAME_1 + 200 to FRAME_2 + 1000, the first query (from 10200 <
        // FRAME_2) gets page one with next timestamp FRAME_2. The service then asks from 20000 and
        // gets page two with Long.MAX_VALUE, which ends the paging. Of the events 10100, 15000 and
        // 20500, the first lies before the range.
        service.iterateEventsForClient("client", FRAME_1 + 200, FRAME_2 + 1_000,
                (context, event) -> seen.add(event), MoreExecutors.directExecutor()).get();

        // the event at FRAME_1 + 100 lies before the range; both pages were asked for
        assertEquals(2, seen.size());
        // Events are decoded from the serialized page with the frame start added back, so 5000
        // becomes FRAME_1 + 5000.
        assertEquals(FRAME_1 + 5_000, seen.get(0).getTimestamp());
        assertEquals(ClientEventType.OVERLOAD_PROTECTION_ON, seen.get(0).getType());
        assertEquals(FRAME_2 + 500, seen.get(1).getTimestamp());
        assertEquals("client", seen.get(1).getClientId());
        // The first query uses the requested start; the second uses the nextTimestamp of the first
        // page, not the end of the range.
        assertEquals(List.of(FRAME_1 + 200, FRAME_2), store.asked);
    }

    @Test
    void aborting_the_iteration_stops_delivery_and_the_following_pages() throws Exception {
        final PagedStore store = new PagedStore();
        final ClientEventServiceImpl service = new ClientEventServiceImpl(store, new CallbackExecutor(), overload(OverloadLevel.NONE));

        final AtomicInteger delivered = new AtomicInteger();
        // The range starts at FRAME_1, so the FRAME_1 + 100 event is delivered first and the
        // callback aborts right after it.
        service.iterateEventsForClient("client", FRAME_1, FRAME_2 + 1_000, (context, event) -> {
            delivered.incrementAndGet();
            context.abortIteration();
        }, MoreExecutors.directExecutor()).get();

        // Aborting stops the event after it in the same page and also the query for the second
        // page.
        assertEquals(1, delivered.get());
        assertEquals(1, store.asked.size());
    }

    @Test
    void an_overloaded_node_refuses_the_query_and_an_empty_range_is_rejected() {
        final PagedStore store = new PagedStore();
        // Level CRITICAL, so the query is refused before the store is asked.
        final ClientEventServiceImpl service = new ClientEventServiceImpl(store, new CallbackExecutor(), overload(OverloadLevel.CRITICAL));

        // The overload is reported through the future, not thrown, and the cause is the shared
        // OVERLOAD_EXCEPTION instance itself.
        final CompletableFuture<Void> future = service.iterateEventsForClient("client", FRAME_1, FRAME_2, (context, event) -> {
        });
        final ExecutionException failure = assertThrows(ExecutionException.class, future::get);
        assertSame(OverloadProtection.OVERLOAD_EXCEPTION, failure.getCause());
        // A refused query never reaches the store.
        assertEquals(0, store.asked.size());

        // A start after the end is thrown at once from the call itself, not through a future.
        assertThrows(IllegalArgumentException.class,
                () -> service.iterateEventsForClient("client", FRAME_2, FRAME_1, (context, event) -> {
                }));
    }

    @Test
    void with_client_events_disabled_the_no_op_service_answers_and_nothing_is_stored(@TempDir final Path home) throws Exception {
        // client-events.enabled is false by default
        final com.google.inject.Injector injector = cluster.ClusterNodeTest.startProgram(home);
        // The finally block stops the program even when an assertion fails, so its ports and
        // folder are released.
        try {
            final ClientEventService2 events = injector.getInstance(ClientEventService2.class);
            // With client events off, the injector binds the no-op service in place of the
            // manager.
            assertInstanceOf(clientevents.NoOpClientEventService.class, events);
            // Publishing on the no-op service raises no error.
            events.publishEvent("client", ClientEventKind.OVERLOAD_PROTECTION_ON, ClientEventImpl.OverloadActivatedDetail.INSTANCE);

            final List<ClientEvent> seen = new ArrayList<>();
            // The SDK service still answers over the widest range, with no events.
            injector.getInstance(com.hivemq.extension.sdk.api.services.clientevent.ClientEventService.class)
                    .iterateEventsForClient("client", 0, Long.MAX_VALUE, (context, event) -> seen.add(event),
                            MoreExecutors.directExecutor()).get();
            assertEquals(0, seen.size());
            // No persistence folder is created when client events are off.
            assertFalse(new File(home.toFile(), "data/persistence/" + ClientEventPersistence.CLIENT_EVENTS_NAME).exists());
        } finally {
            Main.stop(injector);
        }
    }

    @Test
    void connect_events_read_back_with_their_flags_and_the_drawn_node_id(@TempDir final Path home) throws Exception {
        // an empty node id: the program draws its own
        final Injector injector = ClusterNodeTest.startProgram(home, ConfigurationDefaults.clientEventsEnabled + "=true",
                ConfigurationDefaults.clientEventsTimeFrameDurationBits + "=8", ClusterIdGenerator.NODE_ID_SETTING + "=");
        try {
            // The id the program drew for itself is read back so the expected attributes can name
            // it.
            final String node = injector.getInstance(ClusterIdGenerator.class).getClusterId();
            final ClientEventService2 events = injector.getInstance(ClientEventService2.class);
            // The flags are clean start and session present: "fresh" connects clean with no
            // session, and "resumed" connects with a session and no clean start.
            events.publishEvent("fresh", ClientEventKind.CONNECT_SUCCEEDED, new ClientEventImpl.ConnectedDetail(node, true, false));
            events.publishEvent("resumed", ClientEventKind.CONNECT_SUCCEEDED, new ClientEventImpl.ConnectedDetail(node, false, true));

            final ClientEventService service = injector.getInstance(ClientEventService.class);
            for (final String client : List.of("fresh", "resumed")) {
                final List<ClientEvent> seen = new ArrayList<>();
                // Storage is asynchronous, so the query is repeated until events show up. seen is
                // cleared each round, so a retry does not add the same events twice. await stops
                // after its time limit without failing, and then seen.get(0) below is what fails.
                ClusterNodeTest.await(() -> {
                    seen.clear();
                    service.iterateEventsForClient(client, 0, Long.MAX_VALUE, (context, event) -> seen.add(event),
                            MoreExecutors.directExecutor()).join();
                    return !seen.isEmpty();
                });
                final boolean cleanStart = client.equals("fresh");
                // Attribute values are strings, so the booleans are compared as "true" and
                // "false".
                assertEquals(Map.of(ClientEventAttribute.NODE_ID, node, ClientEventAttribute.CLEAN_START, "" + cleanStart,
                        ClientEventAttribute.SESSION_PRESENT, "" + !cleanStart), seen.get(0).getAttributes());
                // the control center's event history of the client
                assertEquals("Client connected successfully at node '" + node + "' , clean-start = '" + cleanStart
                                + "', session " + (cleanStart ? "was not" : "was") + " present",
                        injector.getInstance(ClientEventRepository.class).getEvents(client, 0, 10, "Timestamp",
                                SortDirection.ASCENDING, Map.of(), false).get(10, TimeUnit.SECONDS).get(0).getDetail());
            }
        } finally {
            Main.stop(injector);
        }
    }

    /**
     * Builds a page of OVERLOAD_PROTECTION_ON events, one per timestamp, all the same size,
     * written one after the other. Each write returns the offset of the next event, so two
     * timestamps fill 2 * size bytes and the second event starts at size.
     */
    private static byte[] events(final long frame, final long... timestamps) {
        final ClientEventImpl.Detail detail = ClientEventImpl.OverloadActivatedDetail.INSTANCE;
        final int size = ClientEventSerializer.sizeOf(ClientEventKind.OVERLOAD_PROTECTION_ON, detail);
        final byte[] bytes = new byte[size * timestamps.length];
        int offset = 0;
        for (final long timestamp : timestamps) {
            // The timestamp is stored relative to the frame as an int: FRAME_1 + 5000 in frame
            // FRAME_1 is written as 5000.
            offset = ClientEventSerializer.write(ClientEventKind.OVERLOAD_PROTECTION_ON, (int) (timestamp - frame), detail, bytes, offset);
        }
        return bytes;
    }

    /**
     * An OverloadProtection with a fixed level; adding a listener and updating the level do
     * nothing, so the level never changes during a test.
     */
    private static OverloadProtection overload(final OverloadLevel level) {
        return new OverloadProtection() {
            @Override
            public OverloadLevel getLevel() {
                return level;
            }

            @Override
            public void addListener(final OverloadListener listener) {
            }

            @Override
            public void updateLevel() {
            }
        };
    }

    /**
     * Two pages: the first time frame (up to FRAME_2), then the second.
     */
    private static class PagedStore implements ClientEventService2 {

        /**
         * The start of each query, in the order asked, so the tests can check which pages were
         * fetched.
         */
        final List<Long> asked = new ArrayList<>();

        @Override
        public CompletableFuture<EventsResult> queryClientEvents(final String id, final long from, final long until) {
            asked.add(from);
            // Any start before FRAME_2 gets the first page, whose next timestamp FRAME_2 points at
            // the second page.
            if (from < FRAME_2) {
                return CompletableFuture.completedFuture(new ClientEventsGetResponse(ImmutableList.of(
                        new ClientEventsGetResponse.ClientEvents(FRAME_1, events(FRAME_1, FRAME_1 + 100, FRAME_1 + 5_000))), FRAME_2));
            }
            // Every later query gets the second page; Long.MAX_VALUE tells the service there is
            // nothing after it.
            return CompletableFuture.completedFuture(new ClientEventsGetResponse(ImmutableList.of(
                    new ClientEventsGetResponse.ClientEvents(FRAME_2, events(FRAME_2, FRAME_2 + 500))), Long.MAX_VALUE));
        }

        @Override
        public void publishEvent(final String clientId, final ClientEventKind type, final ClientEventImpl.Detail detail) {
            // Only queryClientEvents is meant to be used; every other method throws, so an
            // unexpected call fails the test.
            throw new UnsupportedOperationException();
        }

        @Override
        public void publish(final ClientEventsAddRequest request, final ResponseCallback callback) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void sendPacket(final ClientEventsGetRequest request, final ResponseCallback callback) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ListenableFuture<?> disconnectClients(final Set<String> disconnectRequests, final StringMatcher matcher) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void sendRequest(final ReplicaData replicaData, final ResponseCallback callback) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ListenableFuture<Void> forceDisconnect(final StringMatcher matcher) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ListenableFuture<Void> disconnectAll() {
            throw new UnsupportedOperationException();
        }
    }
}
