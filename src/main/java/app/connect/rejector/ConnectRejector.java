package app.connect.rejector;

public interface ConnectRejector {}
