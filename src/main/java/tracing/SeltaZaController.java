/*
 * Service facade over SeltaZaManager. Start, stop and remove change the manager and then trigger a
 * replication sync whose future is only observed, not awaited. The getters pass straight through
 * to the manager.
 */
package tracing;

import app.futures.FutureUtils;

import com.google.common.base.Optional;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.replication.sync.ReplicationService;
import app.tracing.SeltaZaManager;
import app.filter.PacketFilter;
import annotations.Exempt;

import java.util.Collection;

import javax.inject.Inject;

@LazySingleton
public class SeltaZaController implements SeltaZaService {

    private final SeltaZaManager recordings;
    private final ReplicationService metrics;
    private final SeltaZaFactory factory;

    @Inject
    SeltaZaController(final SeltaZaManager recordings, final ReplicationService metrics, final SeltaZaFactory factory) {
        this.recordings = recordings;
        this.metrics = metrics;
        this.factory = factory;
    }

    public void startRecording(final PacketFilter config) {
        // The factory builds a fresh FileSeltaZa for the filter, which opens its trace file before
        // the manager receives it.
        recordings.update(factory.createRecording(config));
        FutureUtils.observe(metrics.sync());
    }

    public void stopRecording(final SeltaZa trace) {
        recordings.stop(trace);
        FutureUtils.observe(this.metrics.sync());
    }

    public void removeRecording(final SeltaZa trace) {
        recordings.delete(trace);
        // Unlike start and stop, removal syncs only the topic keyed by the recording's id.
        FutureUtils.observe(this.metrics.syncTopic(trace.getConfig().getId()));
    }

    @Exempt
    public Collection<SeltaZa> getAllRecordings() {
        return recordings.getAllRecordings();
    }

    @Exempt
    public Collection<SeltaZa> getRunningRecordings() {
        return recordings.getActiveRecordings();
    }

    @Exempt
    public Collection<SeltaZa> getFinishedRecordings() {
        return recordings.getStoppedRecordings();
    }

    /**
     * Returns the Guava Optional produced by the manager for the given id.
     */
    public Optional<SeltaZa> getRecording(@NotNull final String id) {
        return recordings.getRecording(id);
    }
}
