package app.clientevents;

public class ReplicaDataResult {}
