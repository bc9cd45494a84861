package app.license3;

import app.license2.LicenseService;
import app.license2.LicenseServiceImpl;
import logging.LogPublisher;
import logging.RemoteLogPublisher;
import com.google.inject.Provides;
import com.hivemq.bootstrap.ioc.SingletonModule;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.qualifier.SchedulerBinding;

import model.ChartSettingsProvider;
import model.LicenseFeatureManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Singleton;

/**
 * Joins the license part to the program: the scheduler that reloads licenses, the license
 * manager, the feature flags that the active license grants (read as ChartSettingsProvider) and
 * the hook that stops the scheduler. The active license is selected while the injector is built.
 */
public class LicenseModule extends SingletonModule<Class<LicenseModule>> {

    public LicenseModule() {
        super(LicenseModule.class);
    }

    @Override
    protected void configure() {
        bind(LicenseManager.class).asEagerSingleton();
        bind(LicenseService.class).to(LicenseServiceImpl.class);
        bind(LogPublisher.class).to(RemoteLogPublisher.class);
        bind(LicenseFeatureManager.class).asEagerSingleton();
        bind(ChartSettingsProvider.class).to(LicenseFeatureManager.class);
        bind(LicenseRegistry.class).asEagerSingleton();
        bind(ExecutorShutdownHook.class).asEagerSingleton();
    }

    @Provides
    @Singleton
    @SchedulerBinding
    @NotNull ScheduledExecutorService licenseScheduler() {
        return Executors.newSingleThreadScheduledExecutor(runnable -> {
            final Thread thread = new Thread(runnable, "license-scheduler");
            thread.setDaemon(true);
            return thread;
        });
    }
}
