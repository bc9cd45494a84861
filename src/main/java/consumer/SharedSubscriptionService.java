package consumer;

public interface SharedSubscriptionService {}
