package callback;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * CountdownCallback implements this itself, creating callbacks of its own concrete type.
 */
@FunctionalInterface
public interface CallbackFactory <C extends CountdownCallback<?,C>> {

    /**
     *
     * @param threshold The number of times {@link CountdownCallback#onSuccess(Void)} must be called before the
     *                  underlying future completes.
     *
     * @return A new instance
     */
    @NotNull C createCallback(int threshold);
}
