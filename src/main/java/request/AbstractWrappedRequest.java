package request;

import callback.TargetedRequest;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Base for requests that describe themselves by a {@link NamedRequestWrapper}
 * holding only their request type.
 * <br>The wrapper is never reconstructed on another node.
 */
public abstract class AbstractWrappedRequest<RQ extends WrappableRequest<RQ>> implements WrappableRequest<RQ> {
    /**
     * This is built while the base class is being constructed, so getRequestType runs before
     * subclass fields are set and must not depend on them. One wrapper is made per instance.
     */
    @NotNull
    private final TargetedRequest<RQ> requestWrapper = new NamedRequestWrapper<>(getRequestType());

    /**
     * A request wrapper that only stores the name of the request type.
     * <br>Calling the "getRequest()"-method for this wrapper always throws.
     */
    public static class NamedRequestWrapper<RQ extends WrappableRequest<RQ>> implements TargetedRequest<RQ> {
        @NotNull
        private final String name;

        public NamedRequestWrapper(@NotNull String name) {
            this.name = name;
        }

        @NotNull
        @Override
        public String getName() {
            return name;
        }

        /**
         * This method always throws an exception, since this wrapper is never reconstructed on another node.
         */
        @NotNull
        @Override
        public RQ getRequest() {
            // The message names the request type only, which is the single value this wrapper
            // holds.
            throw new IllegalStateException("The request " + name + " should never be reconstructed after sending it to another node.");
        }
    }

    /**
     * @return A request wrapper that has been prepared with the type of this request.
     */
    @NotNull
    @Override
    public TargetedRequest<RQ> getRequestWrapper() {
        // Every call returns the same wrapper instance that was created at construction.
        return this.requestWrapper;
    }
}
