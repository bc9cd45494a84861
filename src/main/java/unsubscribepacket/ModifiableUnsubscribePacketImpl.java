package unsubscribepacket;

public class ModifiableUnsubscribePacketImpl {}
