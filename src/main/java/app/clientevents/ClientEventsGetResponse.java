package app.clientevents;

public class ClientEventsGetResponse {}
