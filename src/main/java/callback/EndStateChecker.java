/*
 * Reports whether every change queue in the map has cursor state END. The first queue that has not
 * ended stops the scan, and an empty map yields true.
 */
package callback;

import java.util.Map;

import filestore.ChangeQueue;

/**
 * Checks if all queues are in ended state.
 *
 */
public class EndStateChecker {

    public static boolean allEnded(Map<Integer, ChangeQueue> map) {

        for (ChangeQueue changeQueue : map.values()) {

            if (!changeQueue.getCursorState().equals(ChangeQueue.CursorState.END)) {
                return false;
            }
        }
        return true;
    }
}
