package app.connect.message;

public class ConnectMessage {}
