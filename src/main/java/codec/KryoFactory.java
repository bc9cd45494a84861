package codec;

/**
 * The bare Kryo that KryoProvider registers the cluster catalogue on. Class names are resolved
 * through the class loader, and a class without a registered or built-in default serializer is
 * refused (see NameResolvingKryo).
 */
public class KryoFactory extends NameResolvingKryo {

    public KryoFactory() {
        super();
    }
}
