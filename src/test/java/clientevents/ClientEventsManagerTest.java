package app.clientevents;

import app.clientevent.ClientDetailEvent;
import app.clientevent.ClientEventRepository;
import app.runtime.Main;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.services.clientevent.ClientEvent;
import com.hivemq.extension.sdk.api.services.clientevent.ClientEventService;
import com.vaadin.shared.data.sort.SortDirection;
import cluster.ClusterNodeTest;
import com.google.inject.Injector;
import config2.ConfigurationDefaults;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Client events as the started program stores them: published to the manager, batched per client
 * bucket and time frame, sent to the bucket's owner (this node) and read back by a query.
 */
class ClientEventsManagerTest {

    @TempDir
    Path home;

    private Injector injector;

    @BeforeEach
    void start() throws Exception {
        // with client events enabled, PersistenceModule binds ClientEventService2 to the manager and
        // cluster5.ClusterHandlersModule registers the handlers of its requests
        injector = ClusterNodeTest.startProgram(home, ConfigurationDefaults.clientEventsEnabled + "=true",
                ConfigurationDefaults.bucketCount + "=4",
                ConfigurationDefaults.clientEventsControlCenterMaximumAmount + "=1",
                // time frames of 256 ms, so that the collection runs within the test
                ConfigurationDefaults.clientEventsTimeFrameDurationBits + "=8",
                // a node id that the events' 5 bytes hold, in place of startProgram's "n" + port
                "cluster.node-id=node1");
    }

    @AfterEach
    void stop() {
        Main.stop(injector);
    }

    @Test
    void published_events_are_batched_stored_on_the_owner_and_queried() throws Exception {
        final ClientEventService2 manager = injector.getInstance(ClientEventService2.class);
        final long before = System.currentTimeMillis();
        manager.publishEvent("client-1", ClientEventKind.DISCONNECT_BY_CLIENT_UNGRACEFUL,
                new ClientEventImpl.UngracefulDisconnectDetail("node1", 60));
        // the event's time frame is collected once it has ended
        EventsResult result = EventsResult.empty();
        for (int i = 0; i < 50 && result.buckets.isEmpty(); i++) {
            Thread.sleep(100);
            result = manager.queryClientEvents("client-1", 0, Long.MAX_VALUE).get(10, TimeUnit.SECONDS);
        }
        assertEquals(1, result.buckets.size());
        final ClientEventsGetResponse.ClientEventBucket frame = result.buckets.get(0);
        final ClientEventImpl event = ClientEventSerializer.readEvent("client-1", frame.timeFrame, frame.data, 0);
        assertEquals(ClientEventKind.DISCONNECT_BY_CLIENT_UNGRACEFUL, event.type);
        assertTrue(event.timestamp >= before && event.timestamp <= System.currentTimeMillis());
        assertEquals("node1", ((ClientEventImpl.UngracefulDisconnectDetail) event.detail).nodeId);

        // another client of the program has no events
        assertTrue(manager.queryClientEvents("client-2", 0, Long.MAX_VALUE).get(10, TimeUnit.SECONDS).buckets.isEmpty());
    }

    @Test
    void a_client_s_events_are_queried_through_the_sdk_service_and_the_capped_control_center() throws Exception {
        final ClientEventService2 manager = injector.getInstance(ClientEventService2.class);
        final long before = System.currentTimeMillis();
        manager.publishEvent("client-3", ClientEventKind.OVERLOAD_PROTECTION_ON, ClientEventImpl.OverloadActivatedDetail.INSTANCE);
        manager.publishEvent("client-3", ClientEventKind.OVERLOAD_PROTECTION_ON, ClientEventImpl.OverloadActivatedDetail.INSTANCE);

        final ClientEventService service = injector.getInstance(ClientEventService.class);
        final List<ClientEvent> seen = new ArrayList<>();
        for (int i = 0; i < 50 && seen.size() < 2; i++) {
            Thread.sleep(100);
            seen.clear();
            service.iterateEventsForClient("client-3", before, Long.MAX_VALUE, (context, event) -> seen.add(event),
                    MoreExecutors.directExecutor()).get(10, TimeUnit.SECONDS);
        }
        assertEquals(2, seen.size());
        assertEquals("client-3", seen.get(0).getClientId());

        // the control center's client detail holds at most client-events.control-center.maximum-amount events
        final List<ClientDetailEvent> shown = injector.getInstance(ClientEventRepository.class)
                .getEvents("client-3", 0, 10, "Timestamp", SortDirection.ASCENDING, Map.of(), false).get(10, TimeUnit.SECONDS);
        assertEquals(1, shown.size());
    }
}
