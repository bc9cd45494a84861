/*
 * Builds a Vaadin detail page for one trace recording. The page is either an editable form for
 * creating a recording or a read-only view of an existing one, chosen from the last segment of the
 * URI fragment. buildView runs on the injected executor while holding the session lock. It checks
 * the viewing permission and reads the name from the fragment. buildContent then assembles the
 * settings, filters and contents sections in that order, and the loading layout is swapped for the
 * main layout. In create mode the filter sets, the content type list, the checkbox map and the
 * pending flag are shared by reference among the validators and listeners, so the start button's
 * SeltaZaForm sees every edit; the view also subscribes on the counting event bus to unregister
 * itself when closed and to reload when the trace recordings feature loses authentication.
 */
package app.trace.help;

import ui.common.UnsavedDataNavigationGuard;

import app.trace.ui.NameFieldValidator;

import app.core.UiUtils;

import controlcenter.model.ComponentEventBus;

import app.widget.HeaderBar;
import app.widget.PacketType;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutListener;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.ValueChangeMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.DateTimeField;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import controlcenter.view.BaseView;

import app.controlcenter.ControlCenterService;

import app.trace.io.RecordingDownloader;

import app.core.ViewContentLoader;

import app.trace.ui.DateFieldValidator;
import app.trace.ui.FilterAddListener;
import app.trace.ui.FilterInputListener;
import app.trace.ui.MessageTypeCheckListener;
import app.trace.ui.StopTraceDialog;
import app.trace.ui.SeltaZaForm;

import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;

import app.widget.DateTimeInput;
import app.widget.Divider;
import app.widget.HelpButton;

import ui.buttons.ContentDownloadButton;

import controlcenter.model.CredentialWrapper;
import controlcenter.model.CountingEventBus;
import controlcenter.model.SessionAuthenticationState;

import controlcenter.ControlCenterFrontendExecutor;

import auth.PermissionChecks;

import model.LicenseFeature;

import tracing.SeltaZa;
import tracing.SeltaZaService;

import app.tracing.RecordingState;

import responses.AppTimeZone;

import app.mqtt.MqttPacket;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The view which shows, creates and downloads trace recordings of the {@link SeltaZaService}.
 */
public class TraceDetailView extends BaseView {

    /**
     * Used only in buildView, to log a failure at debug level before it is passed to the future.
     */
    private static final Logger LOG2 = LoggerFactory.getLogger(TraceDetailView.class);
    /**
     * Consulted only by the permission check in buildView.
     */
    private final ControlCenterService traceService;
    /**
     * Looks up an existing recording by name. It is also handed to the name validator, the start
     * form and the stop dialog.
     */
    private final SeltaZaService traceRepository;
    /**
     * Registered with in buildView and unregistered from in onViewClosed.
     */
    private final ComponentEventBus viewRegistry;
    private final CountingEventBus eventBus;
    /**
     * The same executor given to the base view. buildView submits its work to it, and the download
     * button receives it as well.
     */
    private final ListeningExecutorService executor2;
    /**
     * Only handed to the download button shown for an existing recording.
     */
    private final RecordingDownloader logService;

    public final static String TITLE = "Trace Recordings";
    public final static Resource ICON = FontAwesome.PENCIL_SQUARE_O;
    /**
     * Returned by getViewId, while getViewName returns LIST_VIEW_NAME.
     */
    public final static String DETAILS_VIEW_NAME = "TraceDetails";
    public final static String LIST_VIEW_NAME = "TraceRecordings";
    private final static String DETAILS_TITLE = "Trace Recording Details";
    private static final String TITLE_STYLE = "hmq-title";
    private final static int LAYOUT_SPACING = 14;

    /**
     * Completes the future in both permission branches, but receives mainLayout only when the user
     * may view recordings.
     */
    private CssLayout rootLayout;
    private VerticalLayout mainLayout;

    /**
     * {@code true} if the view is shown to create a new trace recording, {@code false} otherwise.
     */
    private boolean createMode = false;

    /**
     * Remembers modifications and blocks the navigation while there are pending changes.
     */
    private final AtomicBoolean pending = new AtomicBoolean(false);
    //Related to the trace recording

    /**
     * The name of trace recording.
     */
    private String traceName = "";

    /**
     * Sets for the filters.
     */
    @VisibleForTesting
    Set<String> clientIdFilters;
    /**
     * Both sets start empty in buildView; in view mode buildContent replaces them with the
     * recording's configured sets.
     */
    Set<String> topicFilters;

    /* GUI Elements accessed by multiple components */
    TextField nameField;
    /**
     * Both are DateTimeInput instances; in create mode each one is validated against the other.
     */
    DateTimeField startField;
    DateTimeField endField;
    TextField clientIdField;
    TextField topicField;
    /**
     * Created disabled and handed to a FilterInputListener on the matching field; the Enter
     * shortcut clicks them programmatically.
     */
    Button addClientIdButton;
    Button addTopicButton;

    /**
     * Packet classes for the trace recording content filter.
     */
    private List<Class<? extends MqttPacket>> contentTypes;

    /**
     * The buttons of the content type section.
     */
    private Map<PacketType, CheckBox> messageTypeBoxes;

    /**
     * The filter labels to react upon validation events.
     */
    private Label nameLabel;
    private Label startLabel;
    private Label startErrorLabel;
    private Label endLabel;
    private Label endErrorLabel;
    /**
     * filtersLabel and messagesLabel are passed to the start form, so they must be assigned before
     * addStartClickListener runs.
     */
    private Label filtersLabel;
    private Label messagesLabel;

    /**
     * The layout to populate till the components are loaded.
     */
    private VerticalLayout loadingLayout;

    /**
     * The trace recording to show.
     */
    private SeltaZa seltaZa;

    /**
     * The start button, only created in create mode.
     */
    private Button startButton;

    /**
     * Reference to the UI, required for reloading the page.
     */
    private UI ui;

    /**
     * Creates a new {@code TraceDetailView}.
     *
     * @param headerBar      the header bar.
     * @param contentLoader  the content loader
     * @param viewRegistry   the view registry.
     * @param eventBus       the counting event bus.
     * @param traceService   the control center service.
     * @param executor       the executor service.
     * @param traceRepository the trace recording service.
     * @param logService     the recording downloader.
     */
    @Inject
    public TraceDetailView(final HeaderBar headerBar,
                           final ViewContentLoader contentLoader,
                           final ComponentEventBus viewRegistry,
                           final CountingEventBus eventBus,
                           final ControlCenterService traceService,
                           final @ControlCenterFrontendExecutor ListeningExecutorService executor,
                           final SeltaZaService traceRepository,
                           final RecordingDownloader logService) {
        // The executor goes both to the base view and to executor2, which buildView uses to run
        // the build.
        super(headerBar, contentLoader, executor);
        this.viewRegistry = viewRegistry;
        this.eventBus = eventBus;
        this.traceService = traceService;
        this.traceRepository = traceRepository;
        executor2 = executor;
        this.logService = logService;
    }

    @Override
    public ListenableFuture<Component> buildView() {
        // Completed from the worker task: with rootLayout on success or denial, or with the
        // exception if any step throws.
        final SettableFuture<Component> future = SettableFuture.create();
        executor2.execute(new Runnable() {
            @Override
            public void run() {
                VaadinSession uiSession = null;
                try {
                    // ui is kept in a field because almost every builder and listener reads it
                    // later. getUI returns null for a detached view, which makes the next line
                    // throw and completes the future exceptionally.
                    ui = getUI();
                    uiSession = ui.getSession();
                    // uiSession stays null until the session is obtained, so the finally block
                    // skips unlock when getUI or getSession fails. The lock is held because
                    // components are created and changed from the executor thread.
                    uiSession.lock();
                    rootLayout = createRootLayout();
                    // Registration happens before the permission check, so even a denied view
                    // receives the close event that unregisters it.
                    eventBus.register(TraceDetailView.this);
                    viewRegistry.registerComponent(TraceDetailView.this);
                    final String username = getUsername(ui);
                    if (PermissionChecks.canViewTraceRecordings(traceService, username)) {

                        // The guard shares the pending flag, so any validator or listener that
                        // sets it blocks navigation away until it is cleared again.
                        ui.getNavigator().addViewChangeListener(new UnsavedDataNavigationGuard(ui, pending));

                        /* Initialize fields */
                        clientIdFilters = new HashSet<>();
                        topicFilters = new HashSet<>();
                        contentTypes = new ArrayList<>();
                        messageTypeBoxes = new HashMap<>();

                        /* Create main layout */
                        mainLayout = new StyledVerticalLayout();
                        mainLayout.setMargin(true);
                        mainLayout.setId("hmq-content");

                        // Must precede buildContent, because it sets createMode and traceName,
                        // which decide every branch in the section builders.
                        readTraceName();
                        buildContent();
                        // loadingLayout is assigned only by createLoadingLayout, so that method
                        // must have run before this point; otherwise this line throws.
                        loadingLayout.setVisible(false);
                        mainLayout.setVisible(true);
                        rootLayout.addComponent(mainLayout);
                        future.set(rootLayout);
                    } else {
                        // VaadinSession locking is re-entrant, so taking the lock again on this
                        // thread only nests it. The inner finally releases this nesting and the
                        // outer finally the first one.
                        final VaadinSession session = ui.getSession();
                        session.lock();

                        try {
                            // Denied users are sent to the view registered as Error, and the
                            // future still completes, with a root layout that holds no main
                            // layout.
                            ui.getNavigator().navigateTo("Error");
                            future.set(rootLayout);
                        } finally {
                            session.unlock();
                        }

                    }
                } catch (final Exception exception) {
                    LOG2.debug("Exception thrown at TraceDetailView: ", exception);
                    future.setException(exception);
                } finally {
                    if (uiSession != null) {
                        uiSession.unlock();
                    }
                }
            }
        });
        return future;
    }

    @Subscribe
    public void onViewClosed(final @NotNull CredentialWrapper event) {
        Preconditions.checkNotNull(event, "Event must not be null");
        // The check is by type, not identity, so an event whose credential is any TraceDetailView
        // unregisters this instance from both registries. A null event fails fast with the message
        // above.
        if (event.getCredential() instanceof TraceDetailView) {
            viewRegistry.unregisterComponent(this);
            eventBus.unregister(this);
        }
    }

    /**
     * Reloads the page when the trace recordings feature is reported as not authenticated.
     *
     * @param event the {@link SessionAuthenticationState}.
     */
    @Subscribe
    public void onTraceRecordingsChanged(final @NotNull SessionAuthenticationState event) {
        // A detached view has no page to reload, so the event is ignored until the view is
        // attached.
        if (!isAttached()) {
            return;
        }
        // Only a loss of authentication for the trace recordings feature triggers the reload; an
        // authenticated state or another feature does nothing.
        if (!event.isAuthenticated() && event.getSession() == LicenseFeature.TRACE_RECORDINGS) {
            final VaadinSession session = ui.getSession();
            // Without a session there is nothing to lock or reload, so the event is dropped.
            if (session != null) {
                session.lock();
                try {
                    // Clears the unsaved-changes flag before the reload, so the page no longer
                    // counts as holding pending edits.
                    pending.set(false);
                    UiUtils.runScript(ui, "return;");
                    ui.getPage().reload();
                    // Pushes the queued reload to the browser right away, since this handler is
                    // driven by the event bus and may run outside a client request.
                    ui.push();
                } finally {
                    session.unlock();
                }
            }
        }
    }

    /**
     * Reads the UriFragment to determine if the trace recording should be created or modified.
     *
     * @throws UnsupportedEncodingException if the conversion fails, highly unlikely.
     */
    private void readTraceName() throws UnsupportedEncodingException {
        // Only the last slash-separated segment counts. For example,
        // "!TraceDetails/name=my%20trace" gives "name=my%20trace", which is not "create", so it is
        // split on "=" and "my%20trace" decodes to "my trace". String.split drops trailing empty
        // strings, so a fragment ending in "/" uses the segment before it.
        final String[] segments = ui.getPage().getUriFragment().split("/");
        final String lastSegment = segments[segments.length - 1];
        createMode = lastSegment.equals("create");
        if (!createMode) {
            // Taking the last part means a segment without "=" is used whole as the name. A
            // segment such as "a=b=c" keeps only "c".
            final String[] parts = lastSegment.split("=");
            // UTF-8 is always available, so the declared encoding exception does not occur here.
            // URLDecoder also turns "+" into a space.
            traceName = URLDecoder.decode(parts[parts.length - 1], Charsets.UTF_8.name());
        }
    }

    /**
     * Builds all required components.
     */
    private void buildContent() {
        // In view mode the recording is loaded first, because every section builder reads its
        // config or its state.
        if (!createMode) {
            final Optional<SeltaZa> recording = traceRepository.getRecording(traceName);
            if (!recording.isPresent()) {
                // A missing recording ends the build with only this message in the main layout.
                // buildView still completes normally and shows it.
                final Label label = new Label("The trace recording with the name '" + traceName + "' does not exist!"
                        + " Please check the URL");
                mainLayout.addComponent(label);
                return;
            }
            seltaZa = recording.get();
            // The recording's collections replace the empty ones. contentTypes is copied into a
            // new ArrayList by Lists.newArrayList, while the filter sets are assigned directly.
            clientIdFilters = seltaZa.getConfig().getClientIdFilters();
            topicFilters = seltaZa.getConfig().getTopicFilters();
            contentTypes = Lists.newArrayList(seltaZa.getConfig().getContentTypes());
        }
        // The order matters. buildSettingsSection creates startButton and the name, start and end
        // fields and labels; buildFiltersSection creates filtersLabel; buildContentsSection
        // creates messagesLabel and fills messageTypeBoxes. The create-mode wiring below captures
        // all of these.
        final VerticalLayout basicSettingsLayout = buildSettingsSection();
        final VerticalLayout filterLayout = buildFiltersSection();
        final VerticalLayout contentsLayout = buildContentsSection();

        if (createMode) {
            addStartClickListener();
            // Each validator gets its own label, the opposite field, its own error label, the
            // opposite labels, the start button and the pending flag. The boolean is true for the
            // start field and false for the end field, so the two mirror each other.
            startField.addValueChangeListener(new DateFieldValidator(startLabel, endField, startErrorLabel, endLabel,
                    endErrorLabel, startButton, true, pending));
            endField.addValueChangeListener(new DateFieldValidator(endLabel, startField, endErrorLabel, startLabel,
                    startErrorLabel, startButton, false, pending));
        }
        mainLayout.addComponents(basicSettingsLayout, filterLayout, contentsLayout);
    }

    /**
     * Adds the click listener for the start button.
     */
    private void addStartClickListener() {
        // Receives the same filter sets and content type list that the filter add listeners and
        // checkbox listeners change, plus the labels and fields, so it sees whatever the user has
        // entered by the time Start is clicked.
        startButton.addClickListener(new SeltaZaForm(clientIdFilters, topicFilters, contentTypes,
                nameLabel, startLabel, endLabel, nameField,
                startField, endField, filtersLabel, messagesLabel, ui, traceRepository, pending));
    }

    /**
     * Builds the basic settings section.
     *
     * @return the created layout.
     */
    private VerticalLayout buildSettingsSection() {
        // The state rows appear only for an existing recording, after the header, divider and
        // settings row.
        final VerticalLayout section = new StyledVerticalLayout();
        final HorizontalLayout header = buildBasicSettingsHeader();
        final HorizontalLayout row = buildSettingsRow();
        section.addComponents(header, new Divider(), row);
        if (!createMode) {
            addStateRows(section);
        }
        return section;
    }

    /**
     * Adds the state rows to the basic settings section.
     *
     * @param section the section.
     */
    private void addStateRows(final VerticalLayout section) {
        // Only reached in view mode, where seltaZa is non-null.
        final RecordingState recordingState = SeltaZaHelp.getRecordingState(seltaZa);
        // Key and value are added as two separate labels stacked straight into the section, not as
        // one row.
        final Label stateKey = new Label("State");
        stateKey.setStyleName("hmq-key");
        stateKey.addStyleName("hmq-trace-state-key");
        final Label stateValue = new Label(recordingState.getLabel());
        stateValue.setStyleName("hmq-value");
        stateValue.addStyleName("hmq-trace-state-value");
        section.addComponents(stateKey, stateValue);
    }

    /**
     * Builds the header of the basic settings section.
     *
     * @return the created header.
     */
    @NotNull
    private HorizontalLayout buildBasicSettingsHeader() {
        /* Section */
        final HorizontalLayout header = new StyledHorizontalLayout();
        header.setStyleName("hmq-top-sub-title");

        /* Title */
        final Label title = new Label("Basic Settings");

        /* Button */
        final HelpButton helpButton = SeltaZaHelp.createBasicSettingsView(createMode, ui);

        // Create mode offers only the start button. Its click listener is attached later by
        // addStartClickListener, once the other sections exist.
        if (createMode) {
            startButton = new Button("Start Trace Recording");
            startButton.setIcon(FontAwesome.PLAY);
            startButton.setStyleName("hmq-content-button");
            startButton.addStyleName("hmq-content-link-button");
            header.addComponents(title, helpButton, startButton);
        } else {

            // Built for every existing recording, but added to the header only when the state is
            // not WAITING.
            final Button downloadButton = new ContentDownloadButton("Download Logs", seltaZa,
                    "hmq-content-button", ui, logService, executor2, eventBus);
            downloadButton.addStyleName("hmq-content-head-button-first");
            final RecordingState recordingState = SeltaZaHelp.getRecordingState(seltaZa);
            // A RUNNING recording shows stop before download; the stop button gets a
            // StopTraceDialog bound to this recording and repository as its click listener.
            if (RecordingState.RUNNING.equals(recordingState)) {
                final Button stopButton = new Button("Stop Trace Recording");
                stopButton.setIcon(FontAwesome.STOP);
                stopButton.setStyleName("hmq-content-button");
                stopButton.addStyleName("hmq-content-head-button-second");
                stopButton.addClickListener(new StopTraceDialog(ui, seltaZa, traceRepository));
                header.addComponents(title, helpButton, stopButton, downloadButton);
            } else if (RecordingState.WAITING.equals(recordingState)) {
                // A WAITING recording gets neither a stop nor a download button.
                header.addComponents(title, helpButton);
            } else {
                header.addComponents(title, helpButton, downloadButton);
            }
        }
        return header;
    }

    /**
     * Builds the basic settings row of the basic settings section.
     *
     * @return the created row.
     */
    @NotNull
    private HorizontalLayout buildSettingsRow() {
        /* Layout */
        final HorizontalLayout row = new StyledHorizontalLayout();
        row.setSizeFull();
        row.setSpacing(true);
        row.setStyleName("hmq-trace-basic-settings");

        /* Components */
        final VerticalLayout nameLayout = buildNameSection();
        final VerticalLayout startLayout = buildStartSection();
        final VerticalLayout endLayout = buildEndSection();
        final VerticalLayout spaceFiller = new StyledVerticalLayout();

        /* Finish */
        row.addComponents(nameLayout, startLayout, endLayout, spaceFiller);
        // The four ratios sum to 1 and share the row's space 0.4 : 0.2 : 0.2 : 0.2, so the name
        // column gets twice the share of each date column and of the empty filler.
        row.setExpandRatio(nameLayout, 0.4f);
        row.setExpandRatio(startLayout, 0.2f);
        row.setExpandRatio(endLayout, 0.2f);
        row.setExpandRatio(spaceFiller, 0.2f);
        return row;
    }

    /**
     * Builds the name input field.
     *
     * @return the created name input field.
     */
    @NotNull
    private VerticalLayout buildNameSection() {
        final VerticalLayout layout = new StyledVerticalLayout();
        nameLabel = new Label("Name");
        nameLabel.setStyleName("hmq-key");
        final HorizontalLayout nameLayout = new StyledHorizontalLayout();
        nameLayout.setSizeFull();
        nameField = new TextField();
        final Label nameValidatorLabel = new Label();
        nameValidatorLabel.setStyleName("hmq-validation-label");
        nameField.setStyleName("hmq-input-field");
        nameField.addStyleName("hmq-no-radius-input-field");
        // In create mode traceName is still empty, so the field starts blank; in view mode it
        // shows the name decoded from the fragment.
        nameField.setValue(traceName);
        // Only create mode checks names as they change, with the validator label placed under the
        // field; view mode just disables the field.
        if (createMode) {
            nameField.addValueChangeListener(new NameFieldValidator(nameValidatorLabel, nameLabel, pending,
                    traceRepository));
            layout.addComponents(nameLabel, nameField, nameValidatorLabel);
        } else {
            nameField.setEnabled(false);
            layout.addComponents(nameLabel, nameField);
        }
        return layout;

    }

    /**
     * Builds the start time input field.
     *
     * @return the created start time field input .
     */
    @NotNull
    private VerticalLayout buildStartSection() {
        final VerticalLayout layout = new StyledVerticalLayout();
        startLabel = new Label("Start");
        startLabel.setStyleName("hmq-key");
        startErrorLabel = new Label("", ContentMode.HTML);
        startErrorLabel.setStyleName("hmq-validation-label");
        startField = new DateTimeInput();
        if (createMode) {
            // Create mode defaults the start to the current local date and time.
            startField.setValue(LocalDateTime.now());
            layout.addComponents(startLabel, startField, startErrorLabel);
        } else {
            // View mode converts the stored start time through AppTimeZone, then disables and
            // styles the field as read-only.
            startField.setValue(AppTimeZone.toLocalDateTime(seltaZa.getConfig().getStartTime()));
            startField.setEnabled(false);
            startField.addStyleName("hmq-disabled-field");
            layout.addComponents(startLabel, startField);
        }
        return layout;
    }

    /**
     * Builds the end time input field.
     *
     * @return the created end time input field.
     */
    private VerticalLayout buildEndSection() {
        final VerticalLayout layout = new StyledVerticalLayout();
        endLabel = new Label("End");
        endLabel.setStyleName("hmq-key");
        endErrorLabel = new Label("", ContentMode.HTML);
        endErrorLabel.setStyleName("hmq-validation-label");
        endField = new DateTimeInput();
        if (createMode) {
            //Default end time is one hour from now
            endField.setValue(LocalDateTime.now().plusSeconds(3600));
            layout.addComponents(endLabel, endField, endErrorLabel);
        } else {
            // The same read-only treatment as the start field, using the stored end time.
            endField.setValue(AppTimeZone.toLocalDateTime(seltaZa.getConfig().getEndTime()));
            endField.setEnabled(false);
            endField.addStyleName("hmq-disabled-field");
            layout.addComponents(endLabel, endField);
        }
        return layout;
    }

    /**
     * Builds the filter input fields.
     *
     * @return the created filter inputs.
     */
    private VerticalLayout buildFiltersSection() {
        final VerticalLayout section = new StyledVerticalLayout();
        final HorizontalLayout header = buildFiltersHeader();
        // The section itself is passed in so that in create mode the Enter shortcut can be
        // attached to the whole section.
        final VerticalLayout content = buildFiltersContent(section);
        section.addComponents(header, new Divider(), content);
        return section;
    }

    /**
     * Builds the filter section content inside the filter input section.
     *
     * @param section the filter section.
     * @return the filter section content.
     */
    @NotNull
    private VerticalLayout buildFiltersContent(final VerticalLayout section) {
        /* Layout */
        final VerticalLayout filtersLayout = new StyledVerticalLayout();
        filtersLayout.setStyleName("hmq-trace-filters");

        /* Current filter label */
        filtersLabel = new Label("Current Filters");
        filtersLabel.setStyleName("hmq-key");

        /* Tag Layout */
        final CssLayout clientIdFiltersLayout = new CssLayout();
        final CssLayout topicFiltersLayout = new CssLayout();
        clientIdFiltersLayout.setStyleName("hmq-trace-client-id-filters-layout");
        topicFiltersLayout.setStyleName("hmq-trace-topic-filters-layout");
        // View mode lists the stored filters as read-only tags, client id tags first. Create mode
        // starts with empty tag layouts, which are handed to the add listeners.
        if (!createMode) {
            for (final String filter : clientIdFilters) {
                addFilterRow(filter, clientIdFiltersLayout, true);
            }
            for (final String filter : topicFilters) {
                addFilterRow(filter, topicFiltersLayout, false);
            }
            filtersLayout.addComponents(filtersLabel, clientIdFiltersLayout, topicFiltersLayout);
        } else {
            // These run after filtersLabel is assigned above, because each FilterAddListener
            // captures it.
            final VerticalLayout clientIdInputLayout = buildClientIdFilterInput(clientIdFiltersLayout);
            final VerticalLayout topicInputLayout = buildTopicFilterInput(topicFiltersLayout);

            addEnterShortcut(section);

            /* Filter input */
            final HorizontalLayout filterInputLayout = new StyledHorizontalLayout();
            final VerticalLayout fillerSpace = new StyledVerticalLayout();

            filterInputLayout.setSizeFull();
            filterInputLayout.setSpacing(true);
            filterInputLayout.addComponents(clientIdInputLayout, topicInputLayout, fillerSpace);
            // Client id and topic inputs each take a 0.4 share and the filler the remaining 0.2.
            filterInputLayout.setExpandRatio(clientIdInputLayout, 0.4f);
            filterInputLayout.setExpandRatio(topicInputLayout, 0.4f);
            filterInputLayout.setExpandRatio(fillerSpace, 0.2f);

            filtersLayout.addComponents(filtersLabel, clientIdFiltersLayout, topicFiltersLayout, filterInputLayout);
        }
        return filtersLayout;
    }

    /**
     * Builds the filter header.
     *
     * @return the created filter header.
     */
    @NotNull
    private HorizontalLayout buildFiltersHeader() {
        /* Layout */
        final HorizontalLayout header = new StyledHorizontalLayout();
        header.setStyleName("hmq-top-sub-title");
        /* Title */
        Label title = new Label("Filters");

        /* Tooltip */
        HelpButton helpButton = SeltaZaHelp.createFiltersView(createMode, ui);

        /* Finish */
        header.addComponents(title, helpButton);
        return header;
    }

    /**
     * Builds the content section of the trace recording.
     *
     * @return the section layout.
     */
    private VerticalLayout buildContentsSection() {
        final VerticalLayout section = new StyledVerticalLayout();
        final HorizontalLayout header = buildContentsHeader();

        /* Content */
        final HorizontalLayout contentLayout = new StyledHorizontalLayout();
        contentLayout.setSizeFull();
        contentLayout.setSpacing(true);
        contentLayout.setStyleName("hmq-trace-contents");
        // Builds the checkboxes, which also assigns messagesLabel used later by the start form.
        final VerticalLayout vLayout = buildMessageTypeBoxes();

        /* Final */
        contentLayout.addComponents(vLayout);
        section.addComponents(header, new Divider(), contentLayout);
        return section;
    }

    /**
     * Build the content section checkboxes.
     *
     * @return the layout which holds the checkboxes.
     */
    @NotNull
    private VerticalLayout buildMessageTypeBoxes() {
        final VerticalLayout vLayout = new StyledVerticalLayout();

        /* Headline */
        final HorizontalLayout headline = new StyledHorizontalLayout();
        headline.setStyleName("hmq-info-heading");
        messagesLabel = new Label("MQTT Messages");
        final HelpButton messageTooltip = SeltaZaHelp.createMqttMessagesView(createMode, ui);
        headline.addComponents(messagesLabel, messageTooltip);
        vLayout.addComponents(headline);

        // One checkbox per PacketType constant, captioned with the constant's name.
        for (final PacketType each : PacketType.values()) {
            final CheckBox box = new CheckBox(each.name());
            box.setStyleName("hmq-trace-contents-checkbox");
            if (createMode) {
                // In create mode each box updates the shared contentTypes list through its
                // listener. It is stored in messageTypeBoxes, the map already handed to both
                // filter add listeners, so view mode leaves that map empty.
                box.addValueChangeListener(new MessageTypeCheckListener(each, contentTypes, pending));
                messageTypeBoxes.put(each, box);
            } else {
                box.setEnabled(false);
                box.addStyleName("hmq-disabled-field");
                // A view-mode box is ticked only when the recording's content types contain that
                // constant's packet class.
                if (contentTypes.contains(each.getType())) {
                    box.setValue(true);
                }
            }
            vLayout.addComponent(box);
        }
        return vLayout;
    }

    /**
     * Builds the content header.
     *
     * @return the content header.
     */
    @NotNull
    private HorizontalLayout buildContentsHeader() {
        /* Layout */
        final HorizontalLayout header = new StyledHorizontalLayout();
        header.setStyleName("hmq-top-sub-title");
        /* Title */
        Label title = new Label("Trace Recording Contents");

        /* Tooltip */
        HelpButton helpButton = SeltaZaHelp.createContentsView(createMode, ui);

        /* Final */
        header.addComponents(title, helpButton);
        return header;
    }

    /**
     * Adds an {@link ShortcutListener} to the given section to listen for an ENTER event.
     *
     * @param section the section.
     */
    private void addEnterShortcut(final VerticalLayout section) {
        /* Shortcut */
        section.addShortcutListener(new ShortcutListener("Enter", KeyCode.ENTER, null) {

            @Override
            public void handleAction(final Object sender, final Object target) {
                // Enter fires for any focused component inside the section; target tells which
                // field had focus, and only the two filter fields trigger their add buttons.
                if (target.equals(clientIdField)) {
                    addClientIdButton.click();
                }
                if (target.equals(topicField)) {
                    addTopicButton.click();
                }
            }
        });
    }

    /**
     * Builds a client id filter input field.
     *
     * @param clientIdLayout the layout to attach the labels on.
     * @return the row of components.
     */
    @NotNull
    private VerticalLayout buildClientIdFilterInput(final CssLayout clientIdLayout) {
        final VerticalLayout clientIdInputLayout = new StyledVerticalLayout();

        /* Components */
        final Label clientIdLabel = new Label("Client Identifier");
        final Label clientIdValidatorLabel = new Label();
        clientIdValidatorLabel.setStyleName("hmq-validation-label");
        clientIdValidatorLabel.setContentMode(ContentMode.HTML);
        clientIdField = new TextField();
        // Starts disabled and is handed to the FilterInputListener on the field below.
        addClientIdButton = new Button();
        addClientIdButton.setEnabled(false);

        /* Styling and more */
        clientIdLabel.setStyleName("hmq-key");
        clientIdField.setStyleName("hmq-input-field");
        clientIdField.addStyleName("hmq-no-radius-input-field");

        clientIdField.addValueChangeListener(new FilterInputListener(
                addClientIdButton));

        // EAGER mode fires value changes while the user types, not only when the field loses
        // focus, so the listener sees every keystroke.
        clientIdField.setValueChangeMode(ValueChangeMode.EAGER);
        addClientIdButton.setStyleName("hmq-content-button");
        addClientIdButton.setIcon(FontAwesome.PLUS_CIRCLE);
        addClientIdButton.setCaption("Add ClientId Filter");
        // This listener gets clientIdFilters as its own set and topicFilters as the other set, and
        // true marks the client id variant. buildTopicFilterInput swaps the sets and passes false.
        addClientIdButton.addClickListener(new FilterAddListener(filtersLabel, clientIdValidatorLabel, clientIdLayout, clientIdFilters,
                topicFilters, clientIdField, addClientIdButton, true, pending, messageTypeBoxes));
        clientIdInputLayout.addComponents(clientIdLabel, clientIdField,
                clientIdValidatorLabel, addClientIdButton);
        return clientIdInputLayout;
    }

    /**
     * Builds a topic filter input field.
     *
     * @param fields the layout to attach the labels on.
     * @return the filter input field.
     */
    @NotNull
    private VerticalLayout buildTopicFilterInput(final CssLayout fields) {
        final VerticalLayout topicInputLayout = new StyledVerticalLayout();
        /* Components */
        final Label topicLabel = new Label("Topic");
        final Label topicValidatorLabel = new Label();
        topicValidatorLabel.setStyleName("hmq-validation-label");
        topicValidatorLabel.setContentMode(ContentMode.HTML);
        topicField = new TextField();
        addTopicButton = new Button();
        addTopicButton.setEnabled(false);

        /*Styling */
        topicLabel.setStyleName("hmq-key");
        topicField.setStyleName("hmq-input-field");
        topicField.addStyleName("hmq-no-radius-input-field");

        // Same wiring as the client id input: the field's listener controls the topic add button.
        topicField.addValueChangeListener(new FilterInputListener(addTopicButton));

        topicField.setValueChangeMode(ValueChangeMode.EAGER);
        addTopicButton.setStyleName("hmq-content-button");
        addTopicButton.setIcon(FontAwesome.PLUS_CIRCLE);
        addTopicButton.setCaption("Add Topic Filter");
        // Here topicFilters is the listener's own set and clientIdFilters the other one, and false
        // marks the topic variant.
        addTopicButton.addClickListener(new FilterAddListener(filtersLabel, topicValidatorLabel, fields, topicFilters,
                clientIdFilters, topicField, addTopicButton, false, pending, messageTypeBoxes));
        topicInputLayout.addComponents(topicLabel, topicField,
                topicValidatorLabel, addTopicButton);
        return topicInputLayout;
    }

    /**
     * Add a filter tag to the given layout.
     *
     * @param filter            the filter description.
     * @param filterTagsLayout  the layout to attach the labels on which differs based on the filter type.
     * @param isClientIdFilter  {@code true} if the filter is a client id filter, {@code false} otherwise.
     */
    private void addFilterRow(final String filter,
                              final CssLayout filterTagsLayout, final boolean isClientIdFilter) {

        /* Create labels */
        final HorizontalLayout filterLayout = new StyledHorizontalLayout();
        final Label tagLabel;
        // The tag text and the row style both depend on the filter kind.
        if (isClientIdFilter) {
            tagLabel = new Label("ClientId");
            filterLayout.setStyleName("hmq-trace-filter-client-id");
        } else {
            tagLabel = new Label("Topic");
            filterLayout.setStyleName("hmq-trace-filter-topic");
        }
        // StringUtils.abbreviate caps the shown text at 50 characters: a 60-character filter shows
        // its first 47 characters plus "...", and shorter filters are unchanged. The full filter
        // stays available as the label's description.
        final Label filterLabel = new Label(StringUtils.abbreviate(filter, 50));
        filterLabel.setDescription(filter);
        /* Create layout */
        filterLayout.addComponents(tagLabel, filterLabel);
        filterTagsLayout.addComponent(filterLayout);
    }

    @Override
    public String getTitle() {
        return DETAILS_TITLE;
    }

    @Override
    public String getTitleStyle() {
        return TITLE_STYLE;
    }

    @Override
    public String getViewId() {
        // getViewId answers with the details name while getViewName answers with the list name, so
        // the two differ for this view.
        return DETAILS_VIEW_NAME;
    }

    @Override
    public String getViewName() {
        return LIST_VIEW_NAME;
    }

    @Override
    public VerticalLayout getViewLayout() {
        // Null until buildView creates the main layout.
        return mainLayout;
    }

    @Override
    public VerticalLayout createLoadingLayout() {
        // Kept in a field so that buildView can hide it once the content is built.
        loadingLayout = new StyledVerticalLayout();
        loadingLayout.setSpacing(true);
        loadingLayout.setMargin(true);
        loadingLayout.setId("hmq-loading");
        loadingLayout.setStyleName("hmq-loading");

        loadingLayout.setVisible(true);

        final ProgressBar progressBar = new ProgressBar();
        progressBar.setStyleName("hmq-loading-progress");
        progressBar.setEnabled(false);
        // Indeterminate because the build reports no progress, only completion.
        progressBar.setIndeterminate(true);

        final HorizontalLayout refreshInfo = new StyledHorizontalLayout();
        refreshInfo.setStyleName("hmq-loading-refresh-info");
        refreshInfo.addComponent(new Label("Loading Trace Details...."));

        final Label takeTimeInfo = new Label(
                "Depending on the number of filters this can take a few minutes.");
        takeTimeInfo.setStyleName("hmq-loading-take-time-info");
        loadingLayout.addComponents(progressBar, refreshInfo, takeTimeInfo);

        return loadingLayout;
    }

    @Override
    public VerticalLayout getOrCreateLoadingLayout() {
        // Returns whatever createLoadingLayout last stored; it is null before the first call.
        return loadingLayout;
    }

    public boolean isPending() {
        // Reads the flag shared with the navigation guard and the form listeners.
        return pending.get();
    }

    public void setPending(final boolean pending) {
        // Changes the flag the navigation guard reads; true makes leaving the view count as
        // leaving unsaved changes.
        this.pending.set(pending);
    }

}
