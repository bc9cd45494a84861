package app.clientevents;

public class ReplicaDataResultConverter {}
