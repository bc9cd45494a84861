/*
 * Copies each field value into the target's filter map under a fixed property name, then passes
 * the map back to the target. The map is fetched once at construction and reused for every change.
 */
package ui.common;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.data.HasValue;

import app.ui.pagination.Pagination;

import dashboard.DashboardItem;

import java.util.Map;

public class ValueChangeBinder<K extends Comparable<K>, T extends DashboardItem, V> implements HasValue.ValueChangeListener<V> {

    @NotNull
    private final String propertyName;

    @NotNull
    private final Map<String, Object> values;

    @NotNull
    private final Pagination<K, T> target;

    public ValueChangeBinder(@NotNull final String propertyName, final Pagination<K, T> target) {
        this.propertyName = propertyName;
        this.values = target.getFilters();
        this.target = target;
    }

    @Override
    public void valueChange(HasValue.ValueChangeEvent<V> event) {
        // Each change overwrites the previous value for this property.
        values.put(propertyName, event.getValue());
        target.setFilters(values);
    }

}
