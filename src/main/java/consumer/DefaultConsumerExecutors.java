package consumer;

public class DefaultConsumerExecutors {}
