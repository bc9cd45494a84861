package persistence.retained;

public interface RetainedMessageWriter {}
