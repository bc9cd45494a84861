package rest.feature;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.ext.Provider;

/**
 * Registers the JSON body reader and writer for a REST deployment.
 */
@Provider
public class ProviderFeature implements Feature {

    @Override
    public boolean configure(final @NotNull FeatureContext context) {
        context.register(JacksonJsonProvider.class);
        return true;
    }
}
