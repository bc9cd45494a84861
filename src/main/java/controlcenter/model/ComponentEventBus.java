package controlcenter.model;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.SubscriberExceptionContext;
import com.google.common.eventbus.SubscriberExceptionHandler;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.ui.Component;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uiscope.UiScoped;

/**
 * One bus per UI scope. postEvent accepts only ControlCenterTarget events.
 */
@UiScoped
public class ComponentEventBus extends EventBus implements SubscriberExceptionHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ComponentEventBus.class);
    private final AtomicInteger registrationCount = new AtomicInteger();

    /**
     * Posts the given event to all registered components.
     *
     * @param message the event to post
     */
    public void postEvent(@NotNull ControlCenterTarget message) {
        super.post(message);
    }

    /**
     * Registers the component and counts the registration.
     *
     * @param component which will be registered
     */
    public void registerComponent(@NotNull Component component) {
        super.register(component);
        registrationCount.incrementAndGet();
    }

    /**
     * Unregisters the component and decrements the registration count.
     *
     * @param component which will be unregistered
     */
    public void unregisterComponent(@NotNull Component component) {
        super.unregister(component);
        // Guava throws IllegalArgumentException when the component was never registered. The count
        // is then not decremented.
        registrationCount.decrementAndGet();
    }

    /**
     * Package-private. Counts only register and unregister calls that completed.
     */
    int getRegistrationCount() {
        return registrationCount.get();
    }

    /**
     * Logs exceptions thrown by subscribers of the event bus.
     */
    @Override
    public final void handleException(@NotNull Throwable exception, @NotNull SubscriberExceptionContext context) {
        // Null arguments fail fast with NullPointerException before anything is logged.
        Preconditions.checkNotNull(exception);
        Preconditions.checkNotNull(context);
        LOGGER.error("Exception thrown at Event: " + context.getEvent().getClass().getCanonicalName(), exception);
    }
}
