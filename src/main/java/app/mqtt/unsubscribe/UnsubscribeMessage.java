package app.mqtt.unsubscribe;

public class UnsubscribeMessage {}
