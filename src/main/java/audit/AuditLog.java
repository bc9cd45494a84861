package audit;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.server.Page;
import com.vaadin.server.WebBrowser;
import com.vaadin.ui.UI;

import java.util.Objects;

/**
 * Public API for logging audit events.
 */
public class AuditLog {
    /**
     * Single process-wide sink; setSink replaces any earlier one. While it is null, every log call
     * returns without reading the UI.
     */
    @Nullable
    private static AuditSink sink;


    /**
     * Set audit sink.
     */
    public static void setSink(@NotNull final AuditSink sink) {
        AuditLog.sink = sink;
    }

    /**
     * Log a vaadin UI event with the UI from the logging environment. The username will be resolved from the UI-session.
     *
     * @param ui      from which the username session attribute is fetched and the address is retrieved
     * @param message event message
     * @param args    args to put in the message
     */
    public static void logUiEvent(@NotNull final UI ui, @NotNull final String message, final Object... args) {
        if (sink == null) return; //no custom sink
        final String address = getAddress(ui);
        final String username = getUsername(ui);
        // A UI without a session logs as "UNKNOWN", and a missing address becomes an empty string.
        // UI events carry no source location.
        sink.log(Objects.requireNonNullElse(username, "UNKNOWN"), Objects.requireNonNullElse(address, ""), message, null, args);
    }

    /**
     * Log a user event for a specific user.
     *
     * @param username to log with the event
     * @param ui       to get IP address (via {@link Page#getWebBrowser()} and {@link WebBrowser#getAddress()})
     * @param message  event message
     * @param location of source code where the event was triggered
     * @param args     args to put in the message
     */
    public static void logUserEvent(@NotNull final String username, @NotNull final UI ui, @NotNull final String message, @NotNull final String location, final Object... args) {
        // The null checks run only once a sink exists, so with no sink a null ui or username is
        // accepted silently.
        if (sink == null) return; //no custom sink
        Preconditions.checkNotNull(ui, "UI cannot be null");
        Preconditions.checkNotNull(username, "username cannot be null");
        final String address = getAddress(ui);
        sink.log(username, Objects.requireNonNullElse(address, ""), message, location, args);
    }

    @Nullable
    private static String getUsername(@Nullable final UI ui) {
        if (ui == null) return null;
        if (ui.getSession() == null) return null;
        // The attribute must be a String or the cast throws. A session without it yields
        // "UNKNOWN", while a missing UI or session yields null.
        final String attr = (String) ui.getSession().getAttribute("username");
        if (attr == null) return "UNKNOWN";
        return attr;
    }

    @Nullable
    private static String getAddress(@Nullable final UI ui) {
        if (ui == null) return null;
        String address = null;
        final Page page = ui.getPage();
        if (page != null) {
            try {
                final WebBrowser webBrowser = page.getWebBrowser();
                if (webBrowser != null) {
                    address = webBrowser.getAddress();
                }
            } catch (final NullPointerException ignored) {
                //can occur for whatever reason, the resulting address is null anyway
                return null;
            }
        }
        return address;
    }
}
