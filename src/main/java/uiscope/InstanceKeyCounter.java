/*
 * Shared singleton counter that hands out instance keys 1, 2, 3 and so on, one per call; get()
 * issues a new key on every call.
 */
package uiscope;

import com.hivemq.extension.sdk.api.annotations.ThreadSafe;

import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
@ThreadSafe
public class InstanceKeyCounter implements Provider {

    private final AtomicLong counter = new AtomicLong();

    //****************************
    // Runtime
    //****************************

    public boolean hasIssuedKeys() {
        return this.counter.longValue() > 0;
    }

    public Long nextInstanceKey() {
        return this.counter.incrementAndGet();
    }

    @Override
    public Object get() {
        return nextInstanceKey();
    }
}
