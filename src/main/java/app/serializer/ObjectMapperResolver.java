/*
 * Supplies JAX-RS with one ObjectMapper, built once in the constructor and returned for every
 * requested type.
 */
package app.serializer;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

@Provider
public class ObjectMapperResolver implements ContextResolver<ObjectMapper> {

    final @NotNull ObjectMapper mapper;

    public ObjectMapperResolver() {
        mapper = createMapper();
    }

    /**
     * The class argument is ignored, so all types share this mapper and its settings.
     */
    public @NotNull ObjectMapper mapperFor(final @NotNull Class<?> ignored) {
        return mapper;
    }

    static @NotNull ObjectMapper createMapper() {
        ObjectMapper localMapper = new ObjectMapper();
        // Null properties are left out of written JSON instead of being written as null.
        localMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        return localMapper;
    }

    @Override
    public @NotNull ObjectMapper getContext(final @NotNull Class type) {
        return mapperFor(type);
    }
}
