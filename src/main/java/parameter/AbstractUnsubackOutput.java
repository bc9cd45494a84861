package parameter;

import auth.AuthContext;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Base of the outputs of the outbound interceptors and HTTP callbacks; behaves like
 * {@link AbstractLoginOutput}.
 *
 * @param <T> the output type the extension sees
 */
public abstract class AbstractUnsubackOutput<T> extends AbstractLoginOutput<T> {

    protected AbstractUnsubackOutput(final @NotNull AuthContext context) {
        super(context);
    }
}
