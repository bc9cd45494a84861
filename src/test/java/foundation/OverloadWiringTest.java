/*
 * Builds an injector from OverloadModule plus test bindings for config, metrics and shutdown
 * hooks, then drives the connect rate registry by hand. The registry must be a single instance,
 * the local overload level starts at NONE, and record stores one level per node. getLevel returns
 * the highest stored level, and each registered listener is called once for each change of that
 * highest level.
 */
package foundation;

import app.connect.registry.ConnectRateRegistry;
import app.overload.OverloadProtection;
import app.overload.api.OverloadLevel;
import app.wiring.OverloadModule;
import com.codahale.metrics.MetricRegistry;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Stage;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingletonModule;
import config2.ConfigReader;
import org.junit.jupiter.api.Test;
import shutdown.ShutdownHookRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The overload module as the program's injector builds it: the connect rate registry follows the
 * highest of this node's level and the levels other nodes report.
 */
class OverloadWiringTest {

    @Test
    void connectRateRegistryTakesTheHighestReportedLevelAndTellsItsLimiters() {
        final Properties settings = new Properties();
        // This is the only setting supplied; every other key keeps its default.
        settings.setProperty("supervision.enabled", "false");
        final ShutdownHookRegistry hooks = new ShutdownHookRegistry();
        final Injector injector = Guice.createInjector(Stage.PRODUCTION, new LazySingletonModule(), new OverloadModule(), new AbstractModule() {
            @Override
            protected void configure() {
                bind(ConfigReader.class).toInstance(new ConfigReader(settings));
                bind(MetricRegistry.class).toInstance(new MetricRegistry());
                bind(ShutdownHookRegistry.class).toInstance(hooks);
            }
        });
        final ConnectRateRegistry registry = injector.getInstance(ConnectRateRegistry.class);
        // Both lookups must return the same registry, so the levels other nodes report collect in
        // one place.
        assertSame(registry, injector.getInstance(ConnectRateRegistry.class));
        // This node's own level starts at NONE, so the levels reported by other nodes decide the
        // result.
        assertEquals(OverloadLevel.NONE, injector.getInstance(OverloadProtection.class).getLevel());

        final List<OverloadLevel> told = new ArrayList<>();
        // The listener records every level it is told about, in order.
        registry.register(told::add);

        registry.record("node-b", OverloadLevel.HIGH.getValue());
        registry.record("node-c", OverloadLevel.LOW.getValue());
        // Between HIGH from node-b and LOW from node-c, the highest is HIGH.
        assertEquals(OverloadLevel.HIGH, registry.getLevel());

        // A new level for node-b replaces its earlier HIGH instead of adding to it, so the highest
        // drops to node-c's LOW.
        registry.record("node-b", OverloadLevel.NONE.getValue());
        assertEquals(OverloadLevel.LOW, registry.getLevel());
        // The listener saw HIGH and then LOW: node-c's LOW did not change the highest at that
        // moment, so it produced no call.
        assertEquals(List.of(OverloadLevel.HIGH, OverloadLevel.LOW), told);
        // Runs the hooks registered during wiring.
        hooks.runHooks();
    }
}
