/*
 * Abstract keyed request that holds a name and a RequestContext, both supplied by subclasses
 * through the constructor.
 */
package request;

import chunk.RequestContext;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public abstract class NamedRequest implements KeyedRequest {
    @NotNull
    private final String name;
    @NotNull
    private final RequestContext context;

    protected NamedRequest(@NotNull String name, @NotNull RequestContext context) {
        this.name = name;
        this.context = context;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public RequestContext getContext() {
        return context;
    }

    /**
     * Returns the same stored name as getName, so the key and the name always match.
     */
    @Override
    @NotNull
    public String getRequestName() {
        return name;
    }
}
