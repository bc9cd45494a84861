/*
 * Kryo subclass that reads class names through its own resolver and refuses to build serializers
 * for classes it has no entry for. The first time a name id appears, the resolver reads the class
 * name, looks it up among names it already knows, and otherwise loads it through Kryo's class
 * loader. It caches the result by name and by id. Later occurrences of the id reuse the cache.
 */
package codec;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Registration;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.util.DefaultClassResolver;
import com.esotericsoftware.kryo.util.DefaultStreamFactory;
import com.esotericsoftware.kryo.util.IntMap;
import com.esotericsoftware.kryo.util.MapReferenceResolver;
import com.esotericsoftware.kryo.util.ObjectMap;
import com.esotericsoftware.kryo.util.Util;
import com.esotericsoftware.minlog.Log;

public class NameResolvingKryo extends Kryo {

    public NameResolvingKryo() {
        super(new ClassNameResolver(), new MapReferenceResolver(), new DefaultStreamFactory());
    }

    private static Class resolveClassByName(String className) {
        return null;
    }

    /**
     * Kryo calls this when no default serializer entry matches a class. Throwing here makes such
     * classes fail instead of getting a generic serializer, so they need an explicit registration.
     */
    @Override
    protected Serializer newDefaultSerializer(Class type) {
        throw new IllegalArgumentException(unregisteredClassMessage(type));
    }

    private static class ClassNameResolver extends DefaultClassResolver {

        @Override
        protected Registration readName(final Input input) {
            // The id is an unsigned varint that the writer assigns to each class name, so the full
            // name is sent only once.
            final int nameId = input.readVarInt(true);
            // The id table is created on first use.
            if (nameIdToClass == null) nameIdToClass = new IntMap();
            Class type = nameIdToClass.get(nameId);
            if (type == null) {
                // Only read the class name the first time encountered.
                String className = input.readString();
                // check if have class by name
                type = getTypeByName(className);
                // No class is cached for this name yet, so it has to be resolved.
                if (type == null) {
                    try {
                        type = resolveClassByName(className);
                        // otherwise resolve it by ClassLoader
                        if (type == null) {
                            // Passing false loads the class without running its static
                            // initializers.
                            type = Class.forName(className, false, kryo.getClassLoader());
                        }
                    } catch (ClassNotFoundException ex) {
                        // A name the class loader cannot find aborts the whole read with a
                        // KryoException.
                        throw new KryoException("Unable to find class: " + className, ex);
                    }
                    if (nameToClass == null) nameToClass = new ObjectMap();
                    // Caching by name lets a later lookup of the same name skip the class loader,
                    // even under a different id.
                    nameToClass.put(className, type);
                }
                nameIdToClass.put(nameId, type);
                if (Log.TRACE) Log.trace("kryo", "Read class name: " + className);
            } else {
                if (Log.TRACE) Log.trace("kryo", "Read class name reference " + nameId + ": " + Util.className(type));
            }
            // The resolved class still needs a registration, and for unmatched classes the
            // override above throws at this point.
            return kryo.getRegistration(type);
        }
    }
}
