package app.flow;

public class PacketIdResult {}
