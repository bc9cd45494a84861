/*
 * Static helpers for slash-separated topic strings: taking leading segments and checking for
 * wildcard characters.
 */
package app.replication.providers;

import com.google.common.base.Preconditions;

public class TopicUtils {
        public static String firstSegments(final String topic, final int segmentKeyLength) {

            Preconditions.checkNotNull(topic, "Topic must not be null");
            Preconditions.checkArgument(!topic.isEmpty(), "Topic must not be empty");
            Preconditions.checkArgument(segmentKeyLength > 0, "Segment key length must be grater than zero");

            // Each pass finds the next slash after the previous one. With "a/b/c" and a length of
            // 2, it stops at the slash at index 3 and returns "a/b"; with a length of 5 it runs
            // out of slashes and returns the whole topic.
            int index = -1;
            for (int i = 0; i < segmentKeyLength; i++) {
                index = topic.indexOf('/', index + 1);
                if (index == -1) {
                    return topic;
                }
            }
            return topic.substring(0, index);
        }

        public static boolean containsWildcard(final String topic) {
            // A '+' or '#' anywhere in the string counts, not only as a whole segment.
            if (topic.contains("+")) {
                return true;
            }

            if (topic.contains("#")) {
                return true;
            }

            return false;
        }

        public static String firstSegment(String topic) {
            // Checked here because firstSegments rejects an empty topic with an exception; this
            // method returns "" instead.
            if (topic.isEmpty()) {
                return "";
            }

            return firstSegments(topic, 1);

        }
    }
