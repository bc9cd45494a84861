package app.connect.registry;

public interface ConnectRateRegistry {}
