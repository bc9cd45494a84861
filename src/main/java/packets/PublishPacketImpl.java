package packets;

public class PublishPacketImpl {}
