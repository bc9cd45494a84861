package cluster.sharedsubscription;

public interface SharedSubscriptionPersistence {}
