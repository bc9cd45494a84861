/*
 * Declares the operations to start, stop, remove and look up SeltaZa recordings. Through
 * @ImplementedBy, Guice binds it to SeltaZaController whenever no explicit binding is given.
 */
package tracing;

import app.filter.PacketFilter;

import com.google.common.base.Optional;
import com.google.inject.ImplementedBy;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Collection;

/**
 * The trace recordings as the control center's views manage them.
 */
@ImplementedBy(SeltaZaController.class)
public interface SeltaZaService {

    void startRecording(@NotNull PacketFilter config);

    void stopRecording(@NotNull SeltaZa trace);

    void removeRecording(@NotNull SeltaZa trace);

    @NotNull
    Collection<SeltaZa> getRunningRecordings();

    @NotNull
    Collection<SeltaZa> getFinishedRecordings();

    /**
     * Returns Guava's Optional, not java.util.Optional, so callers use that library's isPresent
     * and get.
     */
    @NotNull
    Optional<SeltaZa> getRecording(@NotNull String id);
}
