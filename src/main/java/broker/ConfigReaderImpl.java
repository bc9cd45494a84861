package broker;

/**
 * Reads the broker's configuration; bound to {@link ConfigWriter}, which extends it. It has no members, as no caller uses any.
 */
public class ConfigReaderImpl {
}
