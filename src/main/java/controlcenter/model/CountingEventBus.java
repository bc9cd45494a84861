/*
 * Routes posting and registration to an inner Guava bus created with this object as its exception
 * handler, so subscriber exceptions end up in handleException. The count rises on each successful
 * register and falls on each successful unregister.
 */
package controlcenter.model;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.SubscriberExceptionContext;
import com.google.common.eventbus.SubscriberExceptionHandler;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Wrapper around Guava's EventBus that delegates to an inner bus and counts registrations.
@LazySingleton
public class CountingEventBus extends EventBus implements SubscriberExceptionHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(CountingEventBus.class);
    private final EventBus delegate;
    private final AtomicInteger registrationCount = new AtomicInteger();

    public CountingEventBus() {
        super();
        // The inner bus gets this object as its SubscriberExceptionHandler, so subscriber
        // exceptions end up in handleException.
        this.delegate = new EventBus(this);
    }

    public void postEvent(ControlCenterSubject request) {
        // Posts on the inner bus, where register places subscribers; the outer bus built by
        // super() gets none through these overrides.
        delegate.post(request);
    }

    @Override
    public void register(Object object) {
        delegate.register(object);
        // The count is raised only after delegate.register returns, so a throwing register leaves
        // it unchanged.
        registrationCount.incrementAndGet();
    }

    @Override
    public void unregister(Object object) {
        delegate.unregister(object);
        // Guava throws IllegalArgumentException for an object that is not registered, and the
        // count is then left as it was.
        registrationCount.decrementAndGet();
    }

    public AtomicInteger getRegistrationCount(){
        // Returns the live counter, not a copy, so callers see later changes and can alter it.
        return registrationCount;
    }

    /**
     * Logs exceptions thrown by subscribers of the event bus.
     */
    @Override
    public final void handleException(Throwable exception, SubscriberExceptionContext context) {
        LOGGER.error("Exception thrown at Event: " + context.getEvent().getClass().getCanonicalName(), exception);
    }
}
