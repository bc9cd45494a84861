package broker;

/**
 * Reads and writes the broker's configuration. It has no members, as no caller uses any.
 */
public class ConfigWriter extends ConfigReaderImpl {
}
