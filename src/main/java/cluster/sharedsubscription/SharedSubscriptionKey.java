/*
 * A shared subscription's name and its queued-message count, compared by both and sorted by name.
 * The count travels along as index and is part of equality, so the same name with two different
 * counts makes two distinct keys.
 */
package cluster.sharedsubscription;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import dashboard.DashboardItem;

import java.util.Objects;

/**
 * A shared subscription and the number of messages queued for it.
 */
public class SharedSubscriptionKey implements DashboardItem<String> {

    private final @NotNull String name;
    private final int index;

    public SharedSubscriptionKey(final @NotNull String name, final int index) {
        this.name = name;
        this.index = index;
    }

    public SharedSubscriptionKey(final @NotNull String name, final long index) {
        // A long count above Integer.MAX_VALUE is capped there, so 3,000,000,000 becomes
        // 2,147,483,647.
        this(name, (int) Math.min(Integer.MAX_VALUE, index));
    }

    /**
     * The shared subscription, "$share/group/filter".
     */
    public @NotNull String getName() {
        return name;
    }

    /**
     * The number of messages queued.
     */
    @Override
    public @NotNull String getSortKey() {
        // Sorting uses only the name, so "$share/a/x" orders before "$share/b/x" whatever their
        // counts are.
        return name;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SharedSubscriptionKey)) {
            return false;
        }
        final SharedSubscriptionKey that = (SharedSubscriptionKey) o;
        return index == that.index && name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, index);
    }

    @Override
    public @NotNull String toString() {
        // Reads like "$share/g/a/b (5)".
        return name + " (" + index + ")";
    }
}
