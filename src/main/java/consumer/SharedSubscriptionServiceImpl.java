package consumer;

public class SharedSubscriptionServiceImpl {}
