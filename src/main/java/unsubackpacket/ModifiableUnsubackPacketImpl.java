package unsubackpacket;

public class ModifiableUnsubackPacketImpl {}
