package extensions;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Comparator;

/**
 * Orders extension ids by the priority of their extensions, highest first; equal priorities (and
 * extensions that are not known) are ordered by id.
 */
public class ExtensionComparator implements Comparator<String> {

    private final @NotNull ExtensionManager extensionManager;

    public ExtensionComparator(final @NotNull ExtensionManager extensionManager) {
        this.extensionManager = extensionManager;
    }

    @Override
    public int compare(final @NotNull String id1, final @NotNull String id2) {
        if (id1.equals(id2)) {
            return 0;
        }
        final Extension extension1 = extensionManager.getExtension(id1);
        final Extension extension2 = extensionManager.getExtension(id2);
        final int priority1 = extension1 == null ? 0 : extension1.getPriority();
        final int priority2 = extension2 == null ? 0 : extension2.getPriority();
        if (priority1 != priority2) {
            return Integer.compare(priority2, priority1);
        }
        return id1.compareTo(id2);
    }
}
