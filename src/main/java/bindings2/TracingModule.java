/*
 * Guice module that binds the tracing, replication and file-access interfaces to their
 * implementations for injection. TraceRecorder and SeltaZaService both resolve to
 * DefaultSeltaZaService and SeltaZaManager to SeltaZaRegistry. The recording downloader and
 * temp-file store are built by providers in LazySingleton scope.
 */
package bindings2;

import app.replication.sync.ReplicationService;
import app.replication.sync.ReplicationServiceImpl;

import com.hivemq.bootstrap.ioc.SingletonModule;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import app.tracing.TraceRecorder;
import app.tracing.SeltaZaManager;
import app.tracing.SeltaZaRegistry;
import app.tracing.SeltaZaService;
import app.tracing.DefaultSeltaZaService;

import app.trace.io.TempFileStore;
import app.trace.io.RecordingDownloader;
import app.trace.io.RecordingDownloaderProvider;
import app.trace.io.TempFileStoreProvider;

import tracing.DefaultSeltaZaFactory;
import tracing.SeltaZaController;
import tracing.SeltaZaFactory;

import javax.inject.Singleton;

public class TracingModule extends SingletonModule<Class> {

    public TracingModule() {
        super(TracingModule.class);
    }


    @Override
    protected void configure() {

        bind(TraceRecorder.class).to(DefaultSeltaZaService.class).in(Singleton.class);

        bind(SeltaZaService.class).to(DefaultSeltaZaService.class).in(Singleton.class);

        bind(SeltaZaManager.class).to(SeltaZaRegistry.class).in(Singleton.class);

        // Bound to itself, so injection sites ask for the concrete controller class rather than an
        // interface.
        bind(SeltaZaController.class).in(Singleton.class);

        bind(ReplicationService.class).to(ReplicationServiceImpl.class).in(Singleton.class);

        // Unscoped, so each injection point gets its own DefaultSeltaZaFactory.
        bind(SeltaZaFactory.class).to(DefaultSeltaZaFactory.class);

        // Built through the provider's get rather than a constructor, and held in LazySingleton
        // scope.
        bind(RecordingDownloader.class).toProvider(RecordingDownloaderProvider.class).in(LazySingleton.class);

        bind(TempFileStore.class).toProvider(TempFileStoreProvider.class).in(LazySingleton.class);

    }
}
