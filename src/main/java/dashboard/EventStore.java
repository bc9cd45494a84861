package dashboard;

public interface EventStore {}
