package app.mqtt.messages;

public class UnsubackMessage {}
