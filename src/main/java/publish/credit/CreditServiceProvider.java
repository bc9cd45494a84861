/*
 * Selects the credit service implementation: the throttling service when the dynamic throttle
 * switch was enabled at construction, otherwise the no-op service. The switch is read once, and
 * each resolve or get call delegates to the chosen provider.
 */
package publish.credit;

import app.connect.dynamic.DynamicThrottleSwitch;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class CreditServiceProvider implements Provider {

    private final Provider<ThrottlingCreditService> throttlingProvider;
    private final Provider<NoOpCreditService> noOpProvider;
    /**
     * Captured in the constructor, so later changes to the switch do not affect this singleton.
     */
    private final boolean throttlingEnabled;

    @Inject
    public CreditServiceProvider(final Provider<ThrottlingCreditService> throttlingProvider,
                                 final Provider<NoOpCreditService> noOpProvider,
                                 final DynamicThrottleSwitch dynamicThrottleSwitch) {
        this.throttlingProvider = throttlingProvider;
        this.noOpProvider = noOpProvider;
        this.throttlingEnabled = dynamicThrottleSwitch.isEnabled();
    }

    public CreditService resolve() {
        if (throttlingEnabled) {
            return throttlingProvider.get();
        } else {
            return noOpProvider.get();
        }
    }

    @Override
    public Object get() {
        // The raw Provider contract returns the same object as resolve.
        return resolve();
    }
}
