package app.clientevents;

public class ClientEventsGetRequest {}
