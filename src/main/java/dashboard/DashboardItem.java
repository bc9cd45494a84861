package dashboard;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * An item shown in a control center table or page (a client, a retained message, an event, ...).
 * Items are ordered by their sort key.
 *
 * @param <K> the type of the sort key
 */
public interface DashboardItem<K extends Comparable<K>> {

    @NotNull K getSortKey();
}
