package app.clientevents;

/**
 * Answer of a replica to a batch of client events: DONE stops the replication of the bucket,
 * CONTINUE asks for the next batch.
 */
public enum ReplicaDataResult {
    CONTINUE,
    DONE
}
