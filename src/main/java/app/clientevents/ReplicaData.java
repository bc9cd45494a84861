package app.clientevents;

public class ReplicaData {}
