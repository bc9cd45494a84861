package app.mqtt.base;

public abstract class AbstractPacket {}
