package retainedhandlers;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import controlcenter.model.ControlCenterSubject;

/**
 * The load progress of a snapshot view, posted on the control center's event bus: of the view
 * with the given key, the current item of the total has been loaded.
 */
public class ClientConnectionModel implements ControlCenterSubject {

    private final @NotNull String viewKey;
    private final int current;
    private final int total;

    public ClientConnectionModel(final @NotNull String viewKey, final int current, final int total) {
        this.viewKey = viewKey;
        this.current = current;
        this.total = total;
    }

    public @NotNull String getViewKey() {
        return viewKey;
    }

    public int getCurrent() {
        return current;
    }

    public int getTotal() {
        return total;
    }
}
