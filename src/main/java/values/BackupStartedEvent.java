package values;

import controlcenter.model.ControlCenterSubject;

/**
 * Posted when a backup starts: its timestamp, which also names it, and how many cluster nodes take
 * part (0 for a backup of this node alone).
 */
public class BackupStartedEvent implements ControlCenterSubject {

    private final long timestamp;
    private final int nodeCount;

    public BackupStartedEvent(final long timestamp, final int nodeCount) {
        this.timestamp = timestamp;
        this.nodeCount = nodeCount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getNodeCount() {
        return nodeCount;
    }
}
