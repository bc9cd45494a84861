package app.clientevents;

public class EventsResult {}
