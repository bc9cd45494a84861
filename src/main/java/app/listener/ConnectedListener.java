package app.listener;

public interface ConnectedListener {}
