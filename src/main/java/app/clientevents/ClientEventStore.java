package app.clientevents;

public interface ClientEventStore {}
