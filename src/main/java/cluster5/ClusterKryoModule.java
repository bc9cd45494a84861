package cluster5;

import app.cluster4.ClusterContext;
import app.executors2.KryoProvider;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Provider;

/**
 * Hands the program's Kryo catalogue (app.executors2.KryoProvider) to the cluster's serializer:
 * each thread that encodes cluster messages gets its own Kryo built by the provider.
 */
public class ClusterKryoModule extends AbstractModule {

    @Override
    protected void configure() {
        requestInjection(new Installer());
    }

    static class Installer {
        @Inject
        void install(final @NotNull ClusterContext clusterContext, final @NotNull Provider<KryoProvider> kryoProvider) {
            clusterContext.getSerializer().useKryo(() -> kryoProvider.get().createKryo());
        }
    }
}
