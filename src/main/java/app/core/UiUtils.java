package app.core;

import responses.AppTimeZone;
import app.ui.resources.ScriptSnippets;
import app.ui.resources.UiConstants;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.io.BaseEncoding;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.Page;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.WebBrowser;
import com.vaadin.ui.Component;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;

import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class UiUtils {

    public static void executeBeforeUnloadScript(final UI ui, final String message) {
        final VaadinSession session = ui.getSession();
        if (session == null) {
            return;
        }
        session.lock();
        // Page access is guarded by the session lock, so this may be called from a background
        // thread. A UI without a session is silently skipped.
        try {
            ui.getPage().getJavaScript().execute(ScriptSnippets.buildBeforeUnloadScript(message));
        } finally {
            session.unlock();
        }
    }

    public static void closeStalePopups(final UI ui) {
        if (ui != null) {
            final Page page = ui.getPage();
            final WebBrowser webBrowser = page.getWebBrowser();
            // The cleanup scripts run only for these browsers. Each script swallows its own
            // errors, so a missing element does not stop the others.
            if (webBrowser.isEdge() || webBrowser.isIE() || webBrowser.isSafari()) {
                final JavaScript js = page.getJavaScript();
                js.execute("try{var popup = document.getElementsByClassName('v-window')[0]; popup.parentElement.removeChild(popup);} catch (e) {console.log(e);}");
                js.execute("try{var container = document.getElementsByClassName('v-overlay-container')[0]; var iframeChildren = container.getElementsByTagName('iframe'); if(iframeChildren){for(var i = iframeChildren.length - 1; i >= 0; i--){container.removeChild(iframeChildren[i]);}}} catch (e) {console.log(e);}");
                js.execute("try{var container = document.getElementsByClassName('v-overlay-container')[0]; var iframeChildren = container.getElementsByTagName('iframe'); if(iframeChildren){for(var i = iframeChildren.length - 1; i >= 0; i--){container.removeChild(iframeChildren[i]);}}} catch (e) {console.log(e);}");
            }
        }
    }

    /**
     * Creates a client link or a simple label.
     *
     * @param asLink                whether a component of type {@link Link} should be returned
     * @param id                    the client id
     * @param maxNumberOfCharacters the maximal number of characters per label/link
     * @return the created client {@link Link} or simple {@link Label}
     */
    public static @NotNull Component createClientLink(final boolean asLink, final @NotNull String id, final int maxNumberOfCharacters) {
        return createClientLink(asLink, id, maxNumberOfCharacters, true);
    }

    /**
     * Creates a client link or a simple label.
     *
     * @param asLink                whether a component of type {@link Link} should be returned
     * @param id                    the client id
     * @param maxNumberOfCharacters the maximal number of characters per label/link
     * @param abbreviate            whether the full id is set as description
     * @return the created client {@link Link} or simple {@link Label}
     */
    public static @NotNull Component createClientLink(final boolean asLink, final @NotNull String id, final int maxNumberOfCharacters, final boolean abbreviate) {
        return UiUtils.createLink(asLink, id, id, maxNumberOfCharacters, abbreviate, "#!ClientDetail/");
    }

    /**
     * Creates a retained message link or a simple label.
     *
     * @param asLink                whether a component of type {@link Link} should be returned
     * @param id                    the retained message id
     * @param maxNumberOfCharacters the maximal number of characters per label/link
     * @param abbreviate            whether the full id is set as description
     * @return the created retained message {@link Link} or simple {@link Label}
     */
    @NotNull
    public static Component createTelmeLinLink(final boolean asLink, final @NotNull String id, final int maxNumberOfCharacters, final boolean abbreviate) {
        return UiUtils.createLink(asLink, id, id, maxNumberOfCharacters, abbreviate, "#!TelmeLinDetail/");
    }

    /**
     * Creates a subscription link or a simple label.
     *
     * @param asLink                whether a component of type {@link Link} should be returned
     * @param id                    the topic filter to be used as link id
     * @param maxNumberOfCharacters the maximal number of characters per label/link
     * @param abbreviate            whether the full id is set as description
     * @return the created subscription {@link Link} or simple {@link Label}
     */
    public static Component createSubscriptionLink(final boolean asLink, final @NotNull String id, final int maxNumberOfCharacters, final boolean abbreviate) {
        return UiUtils.createSharedSubscriptionLink(asLink, id, id, maxNumberOfCharacters, abbreviate);
    }

    /**
     * Creates a subscription link or a simple label.
     *
     * @param asLink                whether a component of type {@link Link} should be returned
     * @param id                    the share name to be used as link id
     * @param customText            the topfilter that has to be shown as a link text
     * @param maxNumberOfCharacters the maximal number of characters per label/link
     * @param abbreviate            whether the full id is set as description
     * @return the created subscription {@link Link} or simple {@link Label}
     */
    public static Component createSharedSubscriptionLink(final boolean asLink, final @NotNull String id, final @NotNull String customText, final int maxNumberOfCharacters, final boolean abbreviate) {
        return UiUtils.createLink(asLink, id, customText, maxNumberOfCharacters, abbreviate, "#!SharedSubscriptionDetail/");
    }

    /**
     * Creates a link or a simple label.
     *
     * @param asLink                whether a component of type {@link Link} should be returned
     * @param id                    the link id
     * @param text                  the text to show instead of the link id
     * @param maxNumberOfCharacters the maximal number of characters per label/link
     * @param abbreviate            whether the full id is set as description
     * @return the created client {@link Link} or simple {@link Label}
     */
    private static @NotNull Component createLink(final boolean asLink, final @NotNull String id, final @NotNull String text, final int maxNumberOfCharacters, final boolean abbreviate, final @NotNull String prefix) {
        // A max of 0 or less turns off abbreviation. Values from 1 to 3 are below
        // StringUtils.abbreviate's minimum width and throw for non-empty text.
        final String caption = UiUtils.toDisplayText(maxNumberOfCharacters > 0 ? StringUtils.abbreviate(text, maxNumberOfCharacters) : text);

        if (asLink) {
            // The id is Base64url-encoded so characters such as '/' or '#' in client ids or topic
            // filters survive inside the URL fragment. For example, "ab" becomes "YWI=", and the
            // target view must decode it.
            final String encodedId = BaseEncoding.base64Url().encode(id.getBytes(StandardCharsets.UTF_8));
            final Link link = new Link();
            link.setCaption(caption);
            link.setResource(new ExternalResource(prefix + encodedId));
            link.setStyleName("hmq-table-link-button");
            // The abbreviate flag only adds the full id as a tooltip. Caption truncation depends
            // on maxNumberOfCharacters alone.
            if (abbreviate) {
                link.setDescription(id);
            }
            return link;
        } else {
            final Label label = new Label(caption);
            if (abbreviate) {
                label.setDescription(id);
            }
            return label;
        }
    }

    /**
     * If the {@code text} is blank represents spaces by non-breaking spaces.
     *
     * @param text the text to display
     * @return the text, with whitespace replaced by non-breaking spaces when {@code text} is blank
     */
    private static @NotNull String toDisplayText(final @NotNull String text) {
        if (StringUtils.isBlank(text)) {
            // Whitespace-only text is turned into non-breaking spaces (char 160) so the caption
            // keeps its width instead of collapsing in HTML. An empty string stays empty.
            return text.replaceAll("\\s", Character.toString((char) 160));
        }
        return text;
    }

    /**
     * Formats the time difference between now and a given date time
     *
     * @param firstTime the first date time
     * @return a formatted date time string
     */
    public static String formatRelativeTime(final LocalDateTime firstTime) {
        return formatRelativeTime(LocalDateTime.now(), firstTime);
    }

    /**
     * Formats the first time difference for a given first date time up to a second date time.
     * Both times may be in the past.
     *
     * @param secondTime the second date time
     * @param firstTime  the first date time
     * @return a formatted date time string
     */
    public static String formatRelativeTime(final LocalDateTime firstTime, final LocalDateTime secondTime) {
        final long difference;
        // The difference is absolute, so the order of the two arguments does not change the
        // result.
        if (firstTime.isBefore(secondTime)) {
            difference = UiUtils.toEpochMillis(secondTime) - UiUtils.toEpochMillis(firstTime);
        } else {
            difference = UiUtils.toEpochMillis(firstTime) - UiUtils.toEpochMillis(secondTime);
        }
        // A month counts as 30 days and a year as 365 days. Example: 90,061,000 ms gives 1 day, 1
        // hour, 1 minute and 1 second, shown as "1d 1h". Only the two largest non-zero units are
        // shown.
        final long seconds = Math.floorDiv(difference, 1000) % 60;
        final long minutes = Math.floorDiv(difference, 60_000) % 60;
        final long hours = Math.floorDiv(difference, 3_600_000) % 24;
        final long days = Math.floorDiv(difference, 86_400_000);
        final long months = Math.floorDiv(difference, 2_592_000_000L);
        final long years = Math.floorDiv(difference, 31_536_000_000L);

        if (years > 0) {
            return years + " years";
        } else if (months > 0) {
            return months + " months";
        } else if (days > 0) {
            return days + "d " + hours + "h";
        } else if (hours > 0) {
            return hours + "h " + minutes + "m";
        } else if (minutes > 0) {
            return minutes + "m " + seconds + "s";
        } else if (seconds == 0) {
            return "1s";
        } else {
            return seconds + "s";
        }
    }

    /**
     * Formats the bytes in the best storage unit. 1 KB = 1024 B etc.
     * Rounded to two decimals.
     *
     * @param bytes the amount of bytes
     * @return the formatted string
     */

    @VisibleForTesting
    public static String formatBytes(final long bytes) {
        final long kb = 1024;
        final long mb = 1024 * kb;
        final long gb = 1024 * mb;
        final long tb = 1024 * gb;


        // The limits are inclusive, so 1024 prints "1024 B" and 1025 prints "1.00 KB". Negative
        // values always fall into the bytes branch. Locale.US keeps the decimal point a dot.
        if (bytes <= kb) {
            return bytes + " B";
        } else if (bytes <= mb) {
            return String.format(Locale.US, "%.2f", (double) bytes / (kb)) + " KB";
        } else if (bytes <= gb) {
            return String.format(Locale.US, "%.2f", (double) bytes / (mb)) + " MB";
        } else if (bytes <= tb) {
            return String.format(Locale.US, "%.2f", (double) bytes / (gb)) + " GB";
        } else {
            return String.format(Locale.US, "%.2f", (double) bytes / (tb)) + " TB";
        }
    }

    /**
     * Pushes the current changes if the ui is attached.
     *
     * @param ui the ui that will push
     */
    public static void pushIfAttached(final @NotNull UI ui) {
        final VaadinSession session = ui.getSession();
        if (session == null) {
            return;
        }
        session.lock();
        try {
            // Attachment is checked under the lock so the UI cannot detach between the check and
            // the push.
            if (ui.isAttached()) {
                ui.push();
            }
        } finally {
            session.unlock();
        }
    }

    /**
     * Creates a {@link LocalDateTime} from epoch millis based on seconds precision.
     *
     * @param epochMillis raw epoch millis
     * @return truncated {@link LocalDateTime}
     */
    public static @NotNull LocalDateTime toLocalDateTime(final long epochMillis) {
        // Truncation drops the milliseconds. This uses the system default zone, unlike
        // toAppLocalDateTime.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault()).truncatedTo(ChronoUnit.SECONDS);
    }

    /**
     * Creates a {@link LocalDateTime} from epoch millis based on seconds precision using the app time zone.
     *
     * @param epochMillis raw epoch millis
     * @return truncated {@link LocalDateTime}
     */
    public static @NotNull LocalDateTime toAppLocalDateTime(final long epochMillis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), AppTimeZone.ZONE).truncatedTo(ChronoUnit.SECONDS);
    }

    /**
     * Formats the {@code epochMillis} to a human readable format.
     * This method may be used to format timestamps from the Broker.
     *
     * @param epochMillis the timestamp as millis
     * @return the formatted date time
     */
    public static String formatDateTime(final long epochMillis) {
        return formatDateTime(epochMillis, UiConstants.dateTimeFormatter);
    }

    /**
     * Formats the {@code epochMillis} to a human readable format with a custom formatter.
     * This method may be used to format timestamps from the Broker.
     *
     * @param epochMillis the timestamp as millis
     * @param formatter   the formatter
     * @return the formatted date time
     */
    public static String formatDateTime(final long epochMillis, final @NotNull DateTimeFormatter formatter) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault()).truncatedTo(ChronoUnit.SECONDS).format(formatter);
    }

    /**
     * Formats the {@code epochMillis} to a human readable format with a custom formatter.
     * This method may be used to format timestamps from the Broker.
     *
     * @param epochMillis the timestamp as millis
     * @param formatter   the formatter
     * @return the formatted date time
     */
    public static String formatExact(final long epochMillis, final @NotNull DateTimeFormatter formatter) {
        // Unlike formatDateTime, this keeps the milliseconds so formatters can show them.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault()).format(formatter);
    }

    /**
     * Converts {@link LocalDateTime} to java millis.
     *
     * @param dateTime the date time details
     * @return the epoch millis
     */
    public static long toEpochMillis(final LocalDateTime dateTime) {
        // This uses the system default zone. formatRelativeTime relies on it, so both times are
        // read in that zone.
        return dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Converts {@link LocalDateTime} to java millis using the app time zone.
     *
     * @param dateTime the date time details
     * @return the epoch millis
     */
    public static long toAppEpochMillis(final LocalDateTime dateTime) {
        return dateTime.atZone(AppTimeZone.ZONE).toInstant().toEpochMilli();
    }

    /**
     * Sets the progress style of the given {@link ProgressBar} depending on the progress (threshold states).
     *
     * @param progressBar the progress bar
     * @param progress    the progress
     */
    public static void setProgressStyle(final @NotNull ProgressBar progressBar, final float progress) {
        // The thresholds are strict, so exactly 0.9 gets the warning style and exactly 0.75 gets
        // the good style.
        if (progress > 0.9) {
            progressBar.setStyleName("hmq-error-label");
        } else if (progress > 0.75) {
            progressBar.setStyleName("hmq-warning-label");
        } else {
            progressBar.setStyleName("hmq-good-label");
        }
    }

    /**
     * Creates a number format depending on the locale wherever the user is located. If the locale
     * cannot be determined the default locale is used.
     *
     * @param component the component to extract the locale from
     * @return number format depending on the locale
     */
    public static @NotNull NumberFormat getNumberFormat(final @Nullable Component component) {
        if (component == null) {
            return NumberFormat.getInstance();
        }
        try {
            return NumberFormat.getInstance(component.getUI().getPage().getWebBrowser().getLocale());
        } catch (final Throwable ignore) {
            // fall back to the default locale
            return NumberFormat.getInstance();
        }
    }

    public static @NotNull LocalDateTime toDateTime(final long epochMillis) {
        return toAppLocalDateTime(epochMillis);
    }

    public static String formatSize(final long bytes) {
        return formatBytes(bytes);
    }

    public static @NotNull ZonedDateTime toZonedDateTime(final long epochMillis) {
        return Instant.ofEpochMilli(epochMillis).atZone(AppTimeZone.ZONE);
    }

    public static @NotNull ZonedDateTime toZonedDateTime(final @NotNull LocalDateTime dateTime) {
        return dateTime.atZone(AppTimeZone.ZONE);
    }

    /**
     * Sets the page's before-unload handler to run the given script (see executeBeforeUnloadScript).
     */
    public static void runScript(final @NotNull UI ui, final @NotNull String unloadScript) {
        executeBeforeUnloadScript(ui, unloadScript);
    }

    public static void executeScript(final @NotNull UI ui, final @NotNull String unloadScript) {
        executeBeforeUnloadScript(ui, unloadScript);
    }

    public static void resumeUpdates(final @NotNull UI ui) {
        pushIfAttached(ui);
    }

    /**
     * Formats the time between the two date times, as formatRelativeTime does.
     */
    public static String formatDuration(final @NotNull LocalDateTime from, final @NotNull LocalDateTime to) {
        return formatRelativeTime(from, to);
    }
}
