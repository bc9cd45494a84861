/*
 * Registers the overload bindings: OverloadProtection and ConnectRateRegistry through their
 * providers as eager singletons, so those providers run when the injector is built, and the
 * running-task counter and the SchedulerBinding-qualified scheduler as lazy singletons.
 */
package app.wiring;

import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.hivemq.bootstrap.ioc.SingletonModule;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import app.connect.registry.ConnectRateRegistry;
import app.connect.registry.ConnectRateRegistryProvider;
import app.overload.OverloadProtection;
import app.overload.OverloadProtectionProvider;
import app.overload.api.RunningTaskCounter;
import app.overload.api.RunningTaskCounterImpl;

public class OverloadModule extends SingletonModule {


    public OverloadModule() {
        super(OverloadModule.class);
    }


    @Override
    protected void configure() {
        // With supervision enabled, this eager binding constructs GlobalOverloadProtection, whose
        // constructor starts the level-polling schedule.
        bind(OverloadProtection.class).toProvider(OverloadProtectionProvider.class).asEagerSingleton();
        bind(ConnectRateRegistry.class).toProvider(ConnectRateRegistryProvider.class).asEagerSingleton();
        bind(RunningTaskCounter.class).to(RunningTaskCounterImpl.class).in(LazySingleton.class);
        bind(ListeningScheduledExecutorService.class).annotatedWith(SchedulerBinding.class).toProvider(SchedulerProvider.class).in(LazySingleton.class);
    }
}
