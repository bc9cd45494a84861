package app.runtime;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The MQTT rules for topic filters and shared subscriptions ("$share/group/filter").
 */
public final class SharedSubscriptionParser {

    public static final @NotNull String SHARE_PREFIX = "$share/";

    private SharedSubscriptionParser() {
    }

    public static boolean isSharedSubscription(final @NotNull String topicFilter) {
        return topicFilter.startsWith(SHARE_PREFIX);
    }

    /**
     * A topic to subscribe to: a valid topic filter.
     */
    public static boolean isValidTopic(final @NotNull String topic) {
        return isValidTopicFilter(topic);
    }

    /**
     * Not empty, no U+0000, "+" only as a whole level, "#" only as the whole last level; a shared
     * subscription also needs a group name without wildcards and a valid filter after it.
     */
    public static boolean isValidTopicFilter(final @NotNull String topicFilter) {
        if (isSharedSubscription(topicFilter)) {
            final String rest = topicFilter.substring(SHARE_PREFIX.length());
            final int slash = rest.indexOf('/');
            if (slash <= 0) {
                return false;
            }
            final String group = rest.substring(0, slash);
            if (group.contains("+") || group.contains("#")) {
                return false;
            }
            return isValidPlainFilter(rest.substring(slash + 1));
        }
        return isValidPlainFilter(topicFilter);
    }

    private static boolean isValidPlainFilter(final @NotNull String filter) {
        if (filter.isEmpty() || filter.indexOf('\u0000') >= 0) {
            return false;
        }
        final String[] levels = filter.split("/", -1);
        for (int i = 0; i < levels.length; i++) {
            final String level = levels[i];
            if (level.contains("#") && (!level.equals("#") || i != levels.length - 1)) {
                return false;
            }
            if (level.contains("+") && !level.equals("+")) {
                return false;
            }
        }
        return true;
    }
}
