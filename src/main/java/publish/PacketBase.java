package publish;

/**
 * Entry point of the packet codecs for building a publish message read from a stream.
 */
public final class PacketBase {

    private PacketBase() {
    }

    /**
     * The publish message builder, under the name the packet codecs use.
     */
    public static class PacketBuilder extends PublishMessageBuilder.PacketBuilder {
    }
}
