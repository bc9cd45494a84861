/*
 * Builds a Guice injector from the program's LazySingletonModule plus bindings for the
 * configuration, the data folder and a metric registry. Each call returns a new injector with its
 * own registry.
 */
package persistence;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingletonModule;
import config2.ConfigReader;
import storage.DataDirectory;

import java.io.File;
import java.util.Properties;

/** The injector the persistence tests build: the program's scope module over a home folder. */
final class PersistenceTestInjector {

    private PersistenceTestInjector() {
    }

    static Injector create(final File home) {
        final Properties settings = new Properties();
        // A bucket count of 4 matches the ShardRouter.getBucketIndex(id, 4) calls the tests make.
        settings.setProperty("persistence.bucket.count", "4");
        return Guice.createInjector(new LazySingletonModule(), new AbstractModule() {
            @Override
            protected void configure() {
                bind(ConfigReader.class).toInstance(new ConfigReader(settings));
                // The stores place their folders under home, for example
                // data/persistence/client_session_store.
                bind(DataDirectory.class).toInstance(new DataDirectory(home));
                bind(MetricRegistry.class).toInstance(new MetricRegistry());
            }
        });
    }
}
