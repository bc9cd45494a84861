package app.cluster4;

public interface ClusterPublisher {}
