package persistence.retained;

public interface RetainedMessageQuery {}
