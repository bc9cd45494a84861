package app.runtime;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The class objects of generic collection types, which Java cannot write as class literals: the
 * result types of cluster requests and the target classes of Kryo reads.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class ClassRegistry {

    private ClassRegistry() {
    }

    public static <T> @NotNull Class<ImmutableSet<T>> immutableSetClass() {
        return (Class) ImmutableSet.class;
    }

    public static <T> @NotNull Class<ImmutableSet<T>> immutableSetType() {
        return (Class) ImmutableSet.class;
    }

    public static <T> @NotNull Class<ImmutableSet<T>> subscriptionSetClass() {
        return (Class) ImmutableSet.class;
    }

    public static <T> @NotNull Class<ImmutableList<T>> publishListType() {
        return (Class) ImmutableList.class;
    }

    public static @NotNull Class<ImmutableSet> getSetClass() {
        return ImmutableSet.class;
    }
}
