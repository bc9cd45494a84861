package admin;

import cluster4.ClusterStore;

import app.core.UiUtils;
import app.core.ViewContentLoader;

import app.backup2.BackupPathProvider;
import backup2.BackupService;
import storage.DataDirectory;

import controlcenter.model.ComponentEventBus;
import controlcenter.model.CountingEventBus;

import values.BackupStartedEvent;
import values.EmptyValue;
import values.IntValue;
import values.ModelValue;
import values.NullValue;

import app.widget.Divider;
import app.widget.HeaderBar;
import app.widget.HelpButton;
import app.widget.KeyLabel;
import app.widget.ValueLabel;

import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;

import app.ui.resources.ImageResources;

import app.controlcenter.ControlCenterService;

import app.backup4.ImportStatus;

import app.runtime.DashboardEvents;
import app.runtime.ThrowableHelper;

import responses.AppTimeZone;

import auth.PermissionChecks;

import audit.AuditLog;

import backup3.BackupEntry;
import backup3.BackupTable;

import controlcenter.view.BaseView;

import controlcenter.ControlCenterFrontendExecutor;

import ui.backup.BackupAbortListener;
import ui.backup.CreateBackupClickListener;

import ui.popup.ConfirmWindow;
import ui.popup.InfoWindow;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupView extends BaseView {

    /**
     * Returned by both getViewId and getViewName.
     */
    public static final String VIEW_NAME = "Backup";
    public static final Resource ICON = FontAwesome.CARET_RIGHT;
    public static final String CAPTION = "Backup";
    public static final int ORDER = 9;
    /**
     * Passed to the cluster version check and quoted in the error text shown when the check is not
     * met.
     */
    public static final String MIN_VERSION = "4.2.0";

    /**
     * Package-visible so BackupListCallback logs through the same logger.
     */
    static final Logger LOG4 = LoggerFactory.getLogger(BackupView.class);

    // Titles
    private static final String TITLE_KEY = "Backup";
    private static final String TITLE_STYLE = "hmq-backup-title";

    /**
     * Backup side of the cluster: its running state feeds the section visibility rules, it
     * supplies the backup names, and it is handed to the table, create and abort listeners.
     */
    final @NotNull BackupService backupService;
    /**
     * Used here only for checkNodeRunning(MIN_VERSION).
     */
    private final @NotNull ClusterStore versionChecker;
    /**
     * This view is registered here in buildView and removed again in detach.
     */
    private final @NotNull ComponentEventBus backupManager;
    /**
     * Carries the backup and import events this view subscribes to; the upload listeners also post
     * import events on it.
     */
    private final @NotNull CountingEventBus eventBus;
    /**
     * Runs buildView's work and delivers the version-check result; it is also handed to the backup
     * table.
     */
    final @NotNull ListeningExecutorService executor4;
    private final @NotNull BackupPathProvider configStore;
    private final @NotNull ControlCenterService permissions;
    private final @NotNull DataDirectory dataDirectory;
    /**
     * Node total of the current backup, stored only from a start event with a non-zero count;
     * while it is 0, onBackupProgress ignores every event, which also keeps it from dividing by
     * zero.
     */
    private final AtomicInteger nodeCount = new AtomicInteger(0);


    /**
     * The determinate per-node bar inside the backup-in-progress layout, separate from the local
     * indeterminate bar built next to it.
     */
    @VisibleForTesting
    ProgressBar progressBar;

    /**
     * The Create Backup section; shown only when neither a backup nor an import is running.
     */
    @VisibleForTesting
    VerticalLayout backupControls;

    /**
     * Shown while a backup runs; hidden during an import, since that state has its own layout in
     * the import section.
     */
    @VisibleForTesting
    VerticalLayout backupInProgressLayout;

    /**
     * Shown while an import runs; this and importControls are both hidden during a backup.
     */
    @VisibleForTesting
    VerticalLayout importInProgressLayout;

    /**
     * Null until buildView's task or createLoadingLayout assigns them; the event handlers use a
     * null ui to tell that the view was never built.
     */
    private @Nullable CssLayout rootLayout;
    private @Nullable VerticalLayout contentLayout;
    private @Nullable VerticalLayout loadingLayout;
    private @Nullable ProgressBar loadingBar;
    private @Nullable HorizontalLayout loadingInfoLayout;
    private @Nullable UI ui;

    /**
     * Created by each showBackupsOrError call with a met version and later refreshed in place by
     * refreshBackupList, whose precondition fails if it is still null.
     */
    private @Nullable BackupTable backupTable;

    /**
     * These labels are created in createBackupInProgressLayout and rewritten by the backup start
     * and progress handlers.
     */
    private Label progressLabel;
    private ValueLabel startDateValue;
    private ValueLabel outputLocationValue;
    private KeyLabel outputLocationLabel;
    private KeyLabel startDateLabel;
    /**
     * Restore section; hidden together with backupControls whenever a backup or an import is
     * running.
     */
    private StyledVerticalLayout importControls;

    /**
     * Import side: holds the importing flag used by the visibility rules and runs importFile on an
     * uploaded file.
     */
    @NotNull
    final app.backup4.BackupService importController;


    /**
     * Injected; the frontend executor is given to the base view and also kept as executor4 for
     * this view's own tasks.
     */
    @SuppressWarnings("NullableProblems")
    @Inject
    BackupView(final @NotNull HeaderBar headerBar,
               final @NotNull ViewContentLoader viewContentLoader,
               final @NotNull ComponentEventBus backupManager,
               final @NotNull @ControlCenterFrontendExecutor ListeningExecutorService executor,
               final @NotNull BackupService backupService,
               final @NotNull app.backup4.BackupService importController,
               final @NotNull BackupPathProvider configStore,
               final @NotNull ClusterStore versionChecker,
               final @NotNull CountingEventBus eventBus,
               final @NotNull ControlCenterService permissions,
               final @NotNull DataDirectory dataDirectory) {
        super(headerBar, viewContentLoader, executor);

        this.executor4 = executor;
        this.backupManager = backupManager;
        this.backupService = backupService;
        this.configStore = configStore;
        this.versionChecker = versionChecker;
        this.eventBus = eventBus;
        this.permissions = permissions;
        this.dataDirectory = dataDirectory;
        this.importController = importController;
    }

    /**
     * The returned future is completed inside the executor task. Callers get the root layout once
     * the permission check has passed or failed and, when it passed, once the version check has
     * been started but not yet finished.
     */
    @Override
    public @NotNull ListenableFuture<Component> buildView() {

        final SettableFuture<Component> future = SettableFuture.create();

        executor4.submit(() -> {

            rootLayout = createRootLayout();
            // Read on the executor thread; checkNotNull throws if the view is not attached to a UI
            // at this point.
            ui = getUI();
            Preconditions.checkNotNull(ui);
            // Registration comes before the permission check, so a denied view is registered too
            // and relies on detach to undo it.
            backupManager.registerComponent(this);
            eventBus.register(this);
            DashboardEvents.handOnTo(eventBus);
            // Navigation after a denied check happens under the session lock because this task
            // runs outside a Vaadin request; the future still completes with the bare root layout.
            if (!PermissionChecks.canViewBackup(permissions, getUsername(ui))) {
                final VaadinSession session = ui.getSession();
                session.lock();
                try {
                    ui.getNavigator().navigateTo("Error");
                    future.set(rootLayout);
                } finally {
                    session.unlock();
                }
                return;
            }

            // Starts hidden; in this file only the backup-list refresh hides the loading layout
            // and shows this one.
            contentLayout = new StyledVerticalLayout();
            contentLayout.setId("hmq-content");
            contentLayout.setSizeFull();
            contentLayout.setMargin(true);
            contentLayout.setVisible(false);
            contentLayout.addStyleName("hmq-backup");

            // Requires createLoadingLayout to have run before this task reaches here, otherwise
            // checkNotNull throws.
            Preconditions.checkNotNull(loadingLayout);
            // Returns as soon as the check is requested, so the future below is set before the
            // version result arrives.
            checkVersionAndBuild(rootLayout, contentLayout, loadingLayout, ui);
            future.set(rootLayout);
        });

        return future;
    }

    private void checkVersionAndBuild(final @NotNull CssLayout rootLayout,
                                      final @NotNull VerticalLayout contentLayout,
                                      final @NotNull VerticalLayout loadingLayout,
                                      final @NotNull UI ui) {

        // The Boolean result or a failure is delivered on executor4 to a ContentCallback holding
        // this view, the UI and the three layouts.
        ListenableFuture<Boolean> versionCheckFuture = versionChecker.checkNodeRunning(MIN_VERSION);
        Futures.addCallback(versionCheckFuture,
                new ContentCallback(this, ui, rootLayout, contentLayout, loadingLayout), executor4);

    }

    /**
     * When the version is met, builds a three-column row whose expand ratios 2, 0.1 and 1 add up
     * to 3.1, giving the table column about 65%, the divider about 3% and the right column about
     * 32% of the width. The right column stacks the create and restore sections, and backups must
     * be non-null or checkNotNull throws. When the version is not met, the content layout gets
     * error styles, the version message, a link back to the Dashboard and a logo, all centred.
     */
    void showBackupsOrError(final @Nullable List<BackupEntry> backups, final boolean minVersionMet) {
        if (minVersionMet) {

            //minimum version met
            final HorizontalLayout contentLayout = new StyledHorizontalLayout();
            contentLayout.setSizeFull();
            contentLayout.setSpacing(true);
            final StyledVerticalLayout leftLayout = new StyledVerticalLayout();
            final StyledVerticalLayout dividerLayout = new StyledVerticalLayout();
            final StyledVerticalLayout rightLayout = new StyledVerticalLayout();
            contentLayout.addComponents(leftLayout, dividerLayout, rightLayout);
            contentLayout.setExpandRatio(leftLayout, 2f);
            contentLayout.setExpandRatio(dividerLayout, 0.1f);
            contentLayout.setExpandRatio(rightLayout, 1f);

            Preconditions.checkNotNull(this.contentLayout);
            Preconditions.checkNotNull(this.loadingLayout);

            Preconditions.checkNotNull(backups);
            addBackupTable(leftLayout, backups);
            addCreateBackupSection(rightLayout);
            addImportSection(rightLayout);

            this.contentLayout.addComponents(contentLayout);
        } else {
            Preconditions.checkNotNull(this.contentLayout);
            this.contentLayout.setStyleName("hmq-content");
            this.contentLayout.addStyleName("hmq-content-error");

            Label timeOutMessage = new Label("<b>This feature is not available until every node in the cluster has the minimum version of " + MIN_VERSION + ".</b>", ContentMode.HTML);
            timeOutMessage.setSizeUndefined();

            final Label returnLabel = new Label("Click <b><a href='#!Dashboard'>here</a></b> to return to Dashboard.", ContentMode.HTML);
            returnLabel.setSizeUndefined();

            final Image logo = new Image();
            logo.setSource(ImageResources.logoBlack);
            this.contentLayout.addComponents(timeOutMessage, returnLabel, logo);
            this.contentLayout.setComponentAlignment(timeOutMessage, Alignment.MIDDLE_CENTER);
            this.contentLayout.setComponentAlignment(returnLabel, Alignment.MIDDLE_CENTER);
            this.contentLayout.setComponentAlignment(logo, Alignment.MIDDLE_CENTER);
        }
    }


    /**
     * Shows the given backups in a new BackupTable under a titled header. The empty-table style
     * follows whether the list is empty, the same rule refreshBackupList applies on updates.
     */
    private void addBackupTable(final @NotNull VerticalLayout layout, final @NotNull List<BackupEntry> backups) {

        final HorizontalLayout titleLayout = new StyledHorizontalLayout();
        titleLayout.setStyleName("hmq-top-sub-title");
        final Label title = new Label("Stored Backups");
        final HelpButton helpButton = createBackupDescription();
        titleLayout.addComponents(title, helpButton);

        this.backupTable = new BackupTable(Objects.requireNonNull(ui), eventBus, backupService, configStore, executor4, backups);
        if (backups.size() == 0) {
            this.backupTable.addStyleName("hmq-empty-table");
        } else {
            this.backupTable.removeStyleName("hmq-empty-table");
        }

        layout.addComponents(titleLayout, new Divider(), this.backupTable);
    }

    /**
     * If no import is running, exactly one of backupControls and backupInProgressLayout is
     * visible; if an import is running, both are hidden, so a running import wins over a running
     * backup. For example, with no import and a backup running, only the progress layout shows.
     */
    private void addCreateBackupSection(final @NotNull VerticalLayout layout) {

        backupControls = new StyledVerticalLayout();
        // backupControls is assigned first because createBackupInProgressLayout builds the abort
        // button, which receives backupControls at that moment.
        backupInProgressLayout = createBackupInProgressLayout();
        if (importController.isImportRunning()) {
            backupInProgressLayout.setVisible(false);
            backupControls.setVisible(false);
        } else if (backupService.isRunning()) {
            backupInProgressLayout.setVisible(true);
            backupControls.setVisible(false);
        } else {
            backupInProgressLayout.setVisible(false);
            backupControls.setVisible(true);
        }
        final HorizontalLayout titleLayout = new StyledHorizontalLayout();
        titleLayout.setStyleName("hmq-top-sub-title");
        final Label titleLabel = new Label("Create Backup");
        titleLayout.addComponents(titleLabel);

        final Button createBackupButton = new Button("Create Backup");
        createBackupButton.setStyleName("hmq-content-button");
        createBackupButton.setIcon(FontAwesome.REFRESH);
        // The listener is given the UI, the backup service and both layouts of this section.
        createBackupButton.addClickListener(new CreateBackupClickListener(Objects.requireNonNull(ui), backupService, backupControls, backupInProgressLayout));

        this.backupControls.addComponents(titleLayout, new Divider(), createBackupButton);
        this.backupControls.setComponentAlignment(createBackupButton, Alignment.BOTTOM_CENTER);
        layout.addComponents(this.backupControls, this.backupInProgressLayout);
    }

    /**
     * Mirror of the create section with the opposite priority. A running backup hides both import
     * parts, a running import shows only importInProgressLayout, and in any other case only
     * importControls shows.
     */
    private void addImportSection(final @NotNull VerticalLayout layout) {
        importControls = new StyledVerticalLayout();
        importControls.setStyleName("hmq-import-content");
        importInProgressLayout = createImportInProgressLayout();
        if (backupService.isRunning()) {
            importControls.setVisible(false);
            importInProgressLayout.setVisible(false);
        } else if (importController.isImportRunning()) {
            importControls.setVisible(false);
            importInProgressLayout.setVisible(true);
        } else {
            importControls.setVisible(true);
            importInProgressLayout.setVisible(false);
        }

        final HorizontalLayout titleLayout = new StyledHorizontalLayout();
        titleLayout.setStyleName("hmq-top-sub-title");
        final Label title = new Label("Restore From Backup");
        final HelpButton helpButton = createRestoreDescription();
        titleLayout.addComponents(title, helpButton);

        final StyledVerticalLayout uploadLayout = createUploadLayout();

        importControls.addComponents(titleLayout, new Divider(), uploadLayout);
        importControls.setWidth(100, Sizeable.Unit.PERCENTAGE);
        importControls.setComponentAlignment(uploadLayout, Alignment.MIDDLE_CENTER);

        layout.addComponents(importControls, importInProgressLayout);
    }

    /**
     * The upload target is a tmp subdirectory of the data directory's temp directory. If mkdir
     * fails and the directory does not exist, the receiver cannot open the file and the upload
     * goes to an in-memory stream instead.
     */
    private @NotNull StyledVerticalLayout createUploadLayout() {

        final File uploadFileDir = new File(dataDirectory.getTempDirectory(), "tmp");
        //noinspection ResultOfMethodCallIgnored
        uploadFileDir.mkdir(); // create the upload directory if it doesn't exist

        final StyledVerticalLayout uploadLayout = new StyledVerticalLayout();
        uploadLayout.setWidth(317, Sizeable.Unit.PIXELS);
        uploadLayout.setStyleName("hmq-import-upload-layout");

        final Label implUploadLabel = new Label("Drop backup file or click here to select a file");
        implUploadLabel.setStyleName("hmq-import-upload-info");

        final Label fileLabel = new Label("");
        fileLabel.setStyleName("hmq-import-upload-file");

        // Shared selected-file name: UploadChangeListener sets it, UploadClickListener checks it,
        // and the import callbacks clear it once the import ends.
        final AtomicReference<String> fileNameRef = new AtomicReference<>();

        final Upload impUpload = createUpload(uploadFileDir, fileLabel, fileNameRef);

        //Fake button click
        final Button fakeButton = new Button("Upload");
        fakeButton.setStyleName("hmq-content-button");
        fakeButton.addStyleName("hmq-import-upload-button");
        fakeButton.setIcon(FontAwesome.UPLOAD);
        // This button, not the Upload's own, is what the user clicks. Its listener validates the
        // chosen name and, after confirmation, calls submitUpload.
        fakeButton.addClickListener(new UploadClickListener(fileLabel, fileNameRef, impUpload, Objects.requireNonNull(ui)));

        final HorizontalLayout faked = new StyledHorizontalLayout();
        faked.setStyleName("hmq-import-fake-upload-layout");
        faked.setWidth(317, Sizeable.Unit.PIXELS);
        faked.addComponents(fileLabel, fakeButton);

        impUpload.setStyleName("hmq-import-upload");
        // A null caption hides the Upload component's own button, leaving submitUpload from the
        // confirm dialog as the way to send the file; setImmediateMode(false) in createUpload
        // keeps a file selection from starting the transfer.
        impUpload.setButtonCaption(null);

        uploadLayout.addComponents(implUploadLabel, faked, impUpload);


        return uploadLayout;
    }

    private @NotNull Upload createUpload(final @NotNull File uploadFileDir,
                                         final @NotNull Label fileLabel,
                                         final @NotNull AtomicReference<String> fileNameRef) {
        final Upload impUpload = new Upload();
        // Records the file the receiver actually opened for the current upload, so the finished
        // listener can check that the name it resolves again points at that same file.
        final AtomicReference<File> openedFile = new AtomicReference<>();
        impUpload.setImmediateMode(false);
        // openedFile is reset first so a rejected upload never keeps a previous upload's file. A
        // name that resolves outside the directory, or a file that cannot be opened, gets a
        // ByteArrayOutputStream, so the bytes are consumed in memory and never reach disk.
        impUpload.setReceiver((filename, mimeType) -> {
            FileOutputStream fos; // Output stream to write to
            final File targetFile = resolveUploadFile(uploadFileDir, filename);
            openedFile.set(null);
            if (targetFile == null) {
                LOG4.warn("Rejected upload file name outside of upload directory: {}", filename);
                return new ByteArrayOutputStream();
            }
            try {
                fos = new FileOutputStream(targetFile);
            } catch (final FileNotFoundException e) {
                // Error while opening the file
                LOG4.warn("Could not find file : " + uploadFileDir + File.separator + filename, e);
                return new ByteArrayOutputStream();
            }
            openedFile.set(targetFile);
            return fos; // Return the output stream to write to
        });
        // Marks the import as running and posts an EmptyValue, the event type onImportStarted
        // subscribes to, which hides both control sections.
        impUpload.addStartedListener(event -> {
            LOG4.debug("Uploading file '{}' to '{}'", event.getFilename(), uploadFileDir);
            AuditLog.logUiEvent(ui, "Started import of backup file \"{}\"", event.getFilename());
            importController.setImporting(true);
            eventBus.postEvent(EmptyValue.getInstance());
        });
        // In Vaadin a failed upload also reaches the finished listener, as an Upload.FailedEvent,
        // so it is checked first. The EXCEPTIONALLY ModelValue reaches onImportFinished, which
        // restores the controls.
        impUpload.addFinishedListener(event -> {
            if (event instanceof Upload.FailedEvent) {
                LOG4.debug("Upload of file '{}' failed: {}",
                        event.getFilename(),
                        ((Upload.FailedEvent) event).getReason().getMessage());
                eventBus.postEvent(new ModelValue(ImportStatus.EXCEPTIONALLY));
                importController.setImporting(false);
                return;
            }
            // The name is resolved again and must match the file that the receiver could open.
            final File uploadedFile = resolveUploadFile(uploadFileDir, event.getFilename());
            // A name that no longer resolves ends the import the same way as a failed upload, and
            // so does a name that points at a different file than openedFile. This way importFile
            // only ever sees the file this upload wrote.
            if (uploadedFile == null || !uploadedFile.equals(openedFile.get())) {
                LOG4.warn("Rejected upload file name outside of upload directory: {}", event.getFilename());
                eventBus.postEvent(new ModelValue(ImportStatus.EXCEPTIONALLY));
                importController.setImporting(false);
                return;
            }
            LOG4.debug("Upload of file '{}' complete", event.getFilename());
            // The importing flag is cleared before importFile starts. Both callbacks run on the
            // direct executor, so they run on whichever thread completes the import future.
            importController.setImporting(false);
            final ListenableFuture<ImportStatus> importResult =
                    importController.importFile(uploadedFile);
            Futures.addCallback(importResult, new ImportFinishedCallback(Objects.requireNonNull(ui)), MoreExecutors.directExecutor());
            // Whatever the outcome, the chosen name and its label are cleared, so another restore
            // needs a fresh file selection.
            Futures.addCallback(importResult, new FutureCallback<ImportStatus>() {
                @Override
                public void onSuccess(final @Nullable ImportStatus result) {
                    fileNameRef.set(null);
                    clearFileLabel();
                }

                @Override
                public void onFailure(final @NotNull Throwable t) {
                    fileNameRef.set(null);
                    clearFileLabel();
                }

                // runs on the import's thread, so the label is changed under the session's lock
                private void clearFileLabel() {
                    // A detached UI has no session; in that case the label is left as it is.
                    final VaadinSession session = Objects.requireNonNull(ui).getSession();
                    if (session == null) {
                        return;
                    }
                    session.lock();
                    try {
                        fileLabel.setValue("");
                    } finally {
                        session.unlock();
                    }
                }
            }, MoreExecutors.directExecutor());

        });
        impUpload.addChangeListener(new UploadChangeListener(fileNameRef, fileLabel, Objects.requireNonNull(ui)));
        return impUpload;
    }

    /**
     * Returns the canonical file for filename only when it lies strictly inside the canonical
     * upload directory, and null in every other case. With base /data/tmp, "a.backup" gives
     * /data/tmp/a.backup, while "../x.backup" becomes /data/x.backup and is rejected. "." equals
     * the base and is rejected, and /data/tmp2/x is also rejected because Path.startsWith compares
     * whole name elements. A null or empty name, or an IOException while canonicalizing, also
     * yields null.
     */
    private static @Nullable File resolveUploadFile(final @NotNull File uploadFileDir, final @Nullable String filename) {
        if (filename == null || filename.isEmpty()) {
            return null;
        }
        try {
            final File base = uploadFileDir.getCanonicalFile();
            final File target = new File(base, filename).getCanonicalFile();
            if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
                return null;
            }
            return target;
        } catch (final IOException e) {
            return null;
        }
    }

    /**
     * Validates the selected name when the visible Upload button is clicked, and only then shows a
     * confirmation dialog whose Restore button submits the upload.
     */
    @VisibleForTesting
    static class UploadClickListener implements Button.ClickListener {

        /**
         * Also used as a marker: buttonClick compares the label text against it.
         */
        static final String NO_FILE_MESSAGE = "Please add a file to upload";
        static final String NOT_BACKUP_MESSAGE = "File is not a HiveMQ backup.";

        private @NotNull final Label fileLabel;
        private @NotNull final AtomicReference<String> fileNameRef;
        private @NotNull final Upload upload;
        private @NotNull final UI ui;
        @VisibleForTesting
        @NotNull
        final ConfirmWindow confirmDialog;

        public UploadClickListener(final @NotNull Label fileLabel,
                                   final @NotNull AtomicReference<String> fileNameRef,
                                   final @NotNull Upload upload,
                                   final @NotNull UI ui) {
            this.fileLabel = fileLabel;
            this.fileNameRef = fileNameRef;
            this.upload = upload;
            this.ui = ui;

            // Built once per listener and reused for every click.
            confirmDialog = new ConfirmWindow(ui, "Restore from backup?");
            confirmDialog.getOkButton().setCaption("Restore");
            confirmDialog.getOkButton().addClickListener(this::onUploadConfirmed);
            final String noClients = "<ul><li>No clients are connected to any node in the cluster or were connected to any node before the import..";
            final String singleNode = "<li>The cluster was not started in recovery mode with old persistence data.</li>";
            final String noImport = "<li>No data was imported earlier.</li></ul>";

            confirmDialog.getContentLayout().addComponent(new Label("To restore from a backup file the cluster must fulfill these requirements:</br>" + noClients + singleNode + noImport, ContentMode.HTML));
            final String noClientsDuringImport = "Do not connect any clients during the import.";
            confirmDialog.getContentLayout().addComponent(new Label(noClientsDuringImport));
            final String notFulfilled = "</br>Stop all cluster nodes and the start them all again if you still want to restore, but the requirements are not fulfilled.";
            confirmDialog.getContentLayout().addComponent(new Label(notFulfilled, ContentMode.HTML));
            final String docuLink = "</br>For further information please check the <a target='_blank' href='https://www.hivemq.com/docs/latest/control-center/backup-restore.html' >documentation</a>.";
            confirmDialog.getContentLayout().addComponent(new Label(docuLink, ContentMode.HTML));
            final String sure = "</br>Are you sure you want to restore from backup now?";
            confirmDialog.getContentLayout().addComponent(new Label(sure, ContentMode.HTML));
        }

        @Override
        public void buttonClick(final Button.ClickEvent event) {
            // The checks run in order. No name shows the no-file message, and a label still
            // showing that message stops silently. A name without the exact, case-sensitive
            // .backup ending, such as data.BACKUP, shows the not-a-backup message. Only a name
            // that passes all three checks opens the dialog.
            if (this.fileNameRef.get() == null || this.fileNameRef.get().isEmpty()) {
                this.fileLabel.setValue(NO_FILE_MESSAGE);
                fileLabel.addStyleName("hmq-error-border");
                return;
            }

            if (this.fileLabel.getValue().equals(NO_FILE_MESSAGE)) {
                // warning message is still shown
                return;
            }
            if (!this.fileNameRef.get().endsWith(".backup")) {
                this.fileLabel.setValue(NOT_BACKUP_MESSAGE);
                fileLabel.addStyleName("hmq-error-border");
                return;
            }

            confirmDialog.show();
        }


        /**
         * Starts the transfer that the hidden Upload button would otherwise start, pushes pending
         * UI changes, then closes the dialog.
         */
        private void onUploadConfirmed(final Button.ClickEvent event) {
            this.upload.submitUpload();
            UiUtils.pushIfAttached(ui);
            this.confirmDialog.close();
        }
    }

    /**
     * Keeps fileNameRef and the label in step with the file chosen in the Upload component.
     */
    public static class UploadChangeListener implements Upload.ChangeListener {

        private @NotNull final AtomicReference<String> fileNameRef;
        private @NotNull final Label fileLabel;
        private @NotNull final UI ui;

        public UploadChangeListener(final @NotNull AtomicReference<String> fileNameRef,
                                    final @NotNull Label fileLabel,
                                    final @NotNull UI ui) {
            this.fileNameRef = fileNameRef;
            this.fileLabel = fileLabel;
            this.ui = ui;
        }

        @Override
        public void filenameChanged(final @NotNull Upload.ChangeEvent event) {
            final VaadinSession session = this.ui.getSession();
            // Names shorter than 12 characters are ignored; the rest keep everything after their
            // first 12 characters. A name of exactly 12 characters passes and stores an empty
            // string, which UploadClickListener then treats like no file. A null session means the
            // UI is detached, and nothing is updated.
            if (session == null || event.getFilename().isEmpty() || event.getFilename().length() < 12) {
                return;
            }
            session.lock();
            try {
                final String fileName = event.getFilename().substring(12);
                fileNameRef.set(fileName);
                // abbreviate keeps at most 30 characters: a 40-character name shows its first 27
                // plus "...", while the full name goes into the tooltip and fileNameRef.
                fileLabel.setValue(StringUtils.abbreviate(fileName, 30));
                fileLabel.setDescription(fileName);
                fileLabel.removeStyleName("hmq-error-border");
                this.ui.push();
            } finally {
                session.unlock();
            }
        }
    }

    /**
     * Builds the backup-in-progress layout and assigns the progress, output-location and
     * start-date fields that the backup event handlers update. It is rebuilt each time the backup
     * sections are built.
     */
    @NotNull
    private VerticalLayout createBackupInProgressLayout() {
        final VerticalLayout layout = new StyledVerticalLayout();
        layout.setStyleName("hmq-loading");
        layout.addStyleName("hmq-backup-in-progress-layout");

        // Local decorative bar, indeterminate and disabled; the field progressBar below is the one
        // that shows per-node progress.
        final ProgressBar progressBar = new ProgressBar();
        progressBar.setStyleName("hmq-loading-progress");
        progressBar.setEnabled(false);
        progressBar.setIndeterminate(true);

        final HorizontalLayout helperLayout = new StyledHorizontalLayout();
        helperLayout.setStyleName("hmq-loading-refresh-info");
        final Label refreshInfo = new Label("Backup currently in progress");
        refreshInfo.setStyleName("hmq-top-sub-title");
        helperLayout.addComponent(refreshInfo);

        this.progressLabel = new Label("Progress...");
        this.progressBar = new ProgressBar();
        this.progressBar.setStyleName("hmq-warning-label");
        this.progressBar.setIndeterminate(false);
        this.progressBar.setValue(0);

        this.outputLocationLabel = new KeyLabel("Output Location:");
        // Placeholders until onBackupStarted fills in real values.
        this.outputLocationValue = new ValueLabel("...");

        this.startDateLabel = new KeyLabel("Start Date:");
        this.startDateValue = new ValueLabel("...");

        final Button abortButton = createAbortButton(layout);
        layout.addComponents(helperLayout, progressBar, this.progressLabel, this.progressBar, this.outputLocationLabel, this.outputLocationValue,
                this.startDateLabel, this.startDateValue, abortButton);

        return layout;
    }

    /**
     * Unlike the backup layout, it has no per-node progress fields, only a heading and an
     * indeterminate bar.
     */
    private @NotNull VerticalLayout createImportInProgressLayout() {
        final VerticalLayout layout = new StyledVerticalLayout();
        layout.setStyleName("hmq-loading");
        layout.addStyleName("hmq-import-in-progress-layout");

        final HorizontalLayout helperLayout = new StyledHorizontalLayout();
        helperLayout.setStyleName("hmq-loading-refresh-info");
        final Label refreshInfo = new Label("Import currently in progress");
        refreshInfo.setStyleName("hmq-top-sub-title");
        helperLayout.addComponent(refreshInfo);

        final ProgressBar progressBar = new ProgressBar();
        progressBar.setStyleName("hmq-loading-progress");
        progressBar.setEnabled(false);
        progressBar.setIndeterminate(true);

        layout.addComponents(helperLayout, progressBar);
        return layout;
    }

    /**
     * The listener receives the backupControls value current at creation plus the in-progress
     * layout the button sits in.
     */
    @NotNull
    private Button createAbortButton(final @NotNull VerticalLayout layout) {
        final Button button = new Button("Abort Backup");
        button.setStyleName("hmq-content-button");
        button.addStyleName("hmq-abort-backup-button");
        button.setIcon(FontAwesome.TIMES_CIRCLE);
        button.addClickListener(new BackupAbortListener(Objects.requireNonNull(ui), backupService, backupControls, layout));
        return button;
    }

    /**
     * The guards cover a detached UI and a view whose sections were never built, for example after
     * a denied permission or an unmet version. A node count of 0 shows only a notice and hides the
     * details and the bar. Any other count is stored for the progress handler, the output path and
     * start date are filled in, and the bar restarts at 0.
     */
    @Subscribe
    public void onBackupStarted(final @NotNull BackupStartedEvent event) {
        if (ui == null) {
            return;
        }
        if (backupControls == null || importControls == null || backupInProgressLayout == null) {
            return;
        }
        final VaadinSession session = ui.getSession();
        if (session == null) {
            return;
        }
        session.lock();
        try {
            backupControls.setVisible(false);
            importControls.setVisible(false);
            backupInProgressLayout.setVisible(true);
            if (event.getNodeCount() == 0) {
                progressLabel.setValue("There was a backup creation triggered on another node. This may take a while.");
                startDateValue.setVisible(false);
                startDateLabel.setVisible(false);
                outputLocationLabel.setVisible(false);
                outputLocationValue.setVisible(false);
                progressBar.setVisible(false);
            } else {
                startDateValue.setVisible(true);
                startDateLabel.setVisible(true);
                outputLocationLabel.setVisible(true);
                outputLocationValue.setVisible(true);
                progressBar.setVisible(true);
                nodeCount.set(event.getNodeCount());
                // The output path is the backup directory joined with the timestamp as AppTimeZone
                // formats it; the start date uses a separate local yyyy-MM-dd HH:mm:ss format.
                final String directoryTimestamp = AppTimeZone.format(event.getTimestamp());
                outputLocationValue.setValue(dataDirectory.getBackupDirectory().getAbsolutePath() + File.separator + directoryTimestamp);
                startDateValue.setValue(UiUtils.toLocalDateTime(event.getTimestamp()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));

                progressBar.setValue(0);
                progressBar.setStyleName("hmq-warning-label");
                // With 3 nodes this reads "Progress: 0% (0 of 3 cluster nodes done)".
                progressLabel.setValue("Progress: 0% (0 of " + event.getNodeCount() + " cluster nodes done)");
            }
            ui.push();
        } finally {
            session.unlock();
        }
    }

    /**
     * The event value counts the nodes still to finish, so done is the total minus it. With 4
     * nodes and a value of 1, done is 3 and progress is 0.75, shown as 75%. The percentage is
     * truncated, so 1 of 3 shows 33%, and only a value of 0 reaches exactly 100%, which switches
     * the bar to the good style. Events that arrive before a non-zero start event are ignored.
     */
    @Subscribe
    public void onBackupProgress(final @NotNull IntValue event) {
        final int totalNodes = nodeCount.get();
        if (totalNodes == 0) {
            return;
        }
        if (ui == null) {
            return;
        }

        VaadinSession session = ui.getSession();
        if (session == null) {
            return;
        }
        session.lock();
        try {
            int done = totalNodes - event.getValue();
            float progress = (float) done / (float) totalNodes;
            int percentDone = (int) (progress * 100);

            progressLabel.setValue("Progress: " + percentDone + "% (" + done + " of " + totalNodes + " cluster nodes done)");
            progressBar.setValue(progress);
            if (percentDone == 100) {
                progressBar.setStyleName("hmq-good-label");
            }
            ui.push();
        } finally {
            session.unlock();
        }
    }


    /**
     * Restores both control sections, hides the backup progress and reloads the table. There is no
     * push here; the reload callback pushes. If the names future is already done, that callback
     * runs on this thread while the session lock is still held and re-enters it.
     */
    @Subscribe
    public void onBackupFinished(final @NotNull NullValue event) {
        if (ui == null) {
            return;
        }
        if (backupControls == null) {
            return;
        }
        if (importControls == null) {
            return;
        }
        if (backupInProgressLayout == null) {
            return;
        }
        final VaadinSession session = ui.getSession();
        if (session == null) {
            return;
        }
        session.lock();
        try {
            backupControls.setVisible(true);
            importControls.setVisible(true);
            backupInProgressLayout.setVisible(false);
            refreshBackupList();
        } finally {
            session.unlock();
        }

    }

    /**
     * Any EmptyValue on the bus starts the import display: both control sections hide and the
     * import progress shows.
     */
    @Subscribe
    public void onImportStarted(final @NotNull EmptyValue event) {
        if (ui == null) {
            return;
        }
        if (backupControls == null || importControls == null || importInProgressLayout == null) {
            return;
        }
        final VaadinSession session = ui.getSession();
        if (session == null) {
            return;
        }
        session.lock();
        try {
            backupControls.setVisible(false);
            importControls.setVisible(false);
            importInProgressLayout.setVisible(true);
            ui.push();
        } finally {
            session.unlock();
        }
    }


    /**
     * Any ModelValue ends the import display; the status it carries is not read here.
     */
    @Subscribe
    public void onImportFinished(final @NotNull ModelValue event) {
        if (ui == null) {
            return;
        }
        if (backupControls == null || importControls == null || importInProgressLayout == null) {
            return;
        }
        final VaadinSession session = ui.getSession();
        if (session == null) {
            return;
        }
        session.lock();
        try {
            backupControls.setVisible(true);
            importControls.setVisible(true);
            importInProgressLayout.setVisible(false);
            ui.push();
        } finally {
            session.unlock();
        }
    }

    /**
     * Reloads the backup names into the existing table. A null list is ignored and a failure is
     * only logged, so the table keeps its old rows. On success it also hides the loading layout,
     * shows the content layout and pushes. It needs backupTable, which exists only after the
     * version check passed.
     */
    private void refreshBackupList() {
        Futures.addCallback(backupService.getBackupNames(), new FutureCallback<List<BackupEntry>>() {

            @Override
            public void onSuccess(final @Nullable List<BackupEntry> backupEntries) {
                onBackupsLoaded(backupEntries);
            }

            void onBackupsLoaded(final @Nullable List<BackupEntry> backupEntries) {
                if (backupEntries == null) {
                    return;
                }
                final VaadinSession session = Objects.requireNonNull(ui).getSession();
                if (session == null) {
                    return;
                }
                session.lock();
                try {
                    Preconditions.checkNotNull(backupTable, "Backup table must never be null for update");
                    backupTable.setBackups(backupEntries);
                    if (backupEntries.size() == 0) {
                        backupTable.addStyleName("hmq-empty-table");
                    } else {
                        backupTable.removeStyleName("hmq-empty-table");
                    }
                    Objects.requireNonNull(loadingLayout).setVisible(false);
                    Objects.requireNonNull(BackupView.this.contentLayout).setVisible(true);
                    ui.push();
                } finally {
                    session.unlock();
                }
            }

            @Override
            public void onFailure(final @NotNull Throwable throwable) {
                ThrowableHelper.rethrowIfError(throwable);
                LOG4.debug("Exception thrown at list all exports request: ", throwable);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Shows the import outcome in an InfoWindow. A failed future and a null status both show the
     * EXCEPTIONALLY message with a warning icon.
     */
    @VisibleForTesting
    static class ImportFinishedCallback implements FutureCallback<ImportStatus> {

        public static final String FAILED_PREREQUISITES_MESSAGE = "<b>Restore from backup failed because there is already data present in the cluster.</b><br/><br/>" +
                "Please make sure that no sessions, subscriptions, retained messages or queued messages are stored before restoring a backup.";
        private @NotNull final UI ui;

        public ImportFinishedCallback(final @NotNull UI ui) {
            this.ui = ui;
        }

        @Override
        public void onSuccess(final @Nullable ImportStatus importStatus) {
            handleResult(importStatus);
        }

        @Override
        public void onFailure(final @NotNull Throwable throwable) {
            ThrowableHelper.rethrowIfError(throwable);
            handleResult(null);
        }

        /**
         * The window is filled outside the lock and only shown under it. EXCEPTIONALLY and
         * FAILED_PREREQUISITES get the warning icon, and FAILED_PREREQUISITES shows this class's
         * HTML text instead of the status message. A status not named in the switch gets a window
         * without a message, and without a session the window is never shown.
         */
        private void handleResult(final @Nullable ImportStatus status) {
            final InfoWindow infoWindow = new InfoWindow(Objects.requireNonNull(ui), "Import Finished");
            final VerticalLayout contentLayout = infoWindow.getContentLayout();
            if (status == null) {
                infoWindow.getIconLabel().setIcon(FontAwesome.WARNING);
                Label message = new Label(ImportStatus.EXCEPTIONALLY.getMessage());
                contentLayout.addComponent(message);
            } else {
                switch (status) {
                    case FINISHED:
                    case FINISHED_INCOMPLETE:
                    case FINISHED_NOTHING_TO_IMPORT:
                    case ABORTED_BY_MIN_VERSION:
                    case ALREADY_RUNNING:
                        Label message = new Label(status.getMessage());
                        contentLayout.addComponent(message);
                        break;
                    case EXCEPTIONALLY:
                        infoWindow.getIconLabel().setIcon(FontAwesome.WARNING);
                        Label exceptionallyMessage = new Label(status.getMessage());
                        contentLayout.addComponent(exceptionallyMessage);
                        break;
                    case FAILED_PREREQUISITES:
                        infoWindow.getIconLabel().setIcon(FontAwesome.WARNING);
                        Label failedMessage = new Label(FAILED_PREREQUISITES_MESSAGE, ContentMode.HTML);
                        contentLayout.addComponent(failedMessage);
                        break;
                }
            }
            final VaadinSession session = ui.getSession();
            if (session == null) {
                return;
            }
            session.lock();
            try {
                infoWindow.show();
                ui.push();
            } finally {
                session.unlock();
            }
        }

    }

    /**
     * Help text for the stored-backups table, describing what a backup contains.
     */
    @NotNull
    private HelpButton createBackupDescription() {
        final HelpButton helpButton = new HelpButton("Stored Backups", ui);
        final String text = "A HiveMQ Backup contains the data from all the brokers in a cluster. The data is stored in a series of XML-files that are compressed into a single zip File. The backup can be restored at a later time by importing it back into a cluster. The XML files can be modified manually if a specific use-case requires it.";
        final String data = "The data that is backed up consists of:</br>" +
                "<ul>" +
                "<li>Client Session Data (only for persistent)" +
                "<ul><li>Subscriptions</li><li>Shared Subscriptions</li><li>Queued Messages</li><li>In-flight Messages</li>" +
                "<li>Session Attributes</li></ul></li>" +
                "<li>Retained Messages</li>" +
                "<li>Shared Subscription Queues</li></ul>";

        helpButton.addLines(text, data);
        return helpButton;
    }

    /**
     * Help text for restoring; it also states the .backup ending that UploadClickListener
     * enforces.
     */
    @NotNull
    private HelpButton createRestoreDescription() {
        final HelpButton helpButton = new HelpButton("Restore From Backup", ui);

        final String text = "To restore from a backup file the cluster must fulfill these requirements:</br>" +
                "<ul><li>No clients are connected to any node in the cluster or were connected to any node before the import." +
                "<li>The cluster was not started in recovery mode with old persistence data.</li><li>No data was imported earlier.</li></ul>";
        final String severalNodes = "Stop all cluster nodes and the start them all again if you still want to restore, but the requirements are not fulfilled.";
        final String backup = "Make sure that the backup file name ends with '.backup' otherwise it will not be recognized as a backup file.";
        final String noClients = "Do not connect any clients during the import.";
        final String docu = "For further information please check the " +
                "<a target='_blank' href='https://www.hivemq.com/docs/latest/control-center/backup-restore.html' >documentation</a>.";

        helpButton.addLines(text, severalNodes, backup, noClients, docu);
        return helpButton;
    }

    /**
     * Undoes buildView's two registrations so events stop reaching this view once it leaves the
     * UI.
     */
    @Override
    public void detach() {
        backupManager.unregisterComponent(this);
        eventBus.unregister(this);
        super.detach();
    }

    @Override
    public @NotNull String getTitle() {
        return TITLE_KEY;
    }

    @Override
    public @NotNull String getTitleStyle() {
        return TITLE_STYLE;
    }

    @Override
    public @NotNull String getViewId() {
        return VIEW_NAME;
    }

    /**
     * Null until buildView's task creates the content layout.
     */
    @Override
    public @Nullable VerticalLayout getViewLayout() {
        return contentLayout;
    }

    /**
     * Returns the field as it is without creating anything; null until createLoadingLayout runs.
     */
    @Override
    public @Nullable VerticalLayout getOrCreateLoadingLayout() {
        return loadingLayout;
    }

    /**
     * Replaces loadingLayout on every call. buildView's task requires this to have run first, and
     * the backup-list refresh later hides the layout.
     */
    @Override
    public @NotNull VerticalLayout createLoadingLayout() {
        loadingLayout = new StyledVerticalLayout();
        loadingLayout.setSpacing(true);
        loadingLayout.setMargin(true);
        loadingLayout.setId("hmq-loading");
        loadingLayout.setStyleName("hmq-loading");
        loadingLayout.setVisible(true);
        loadingBar = new ProgressBar();
        loadingBar.setStyleName("hmq-loading-progress");
        loadingBar.setEnabled(false);
        loadingBar.setIndeterminate(true);
        loadingInfoLayout = new StyledHorizontalLayout();
        loadingInfoLayout.setStyleName("hmq-loading-refresh-info");
        final Label refreshInfo = new Label("Refreshing Backup Data....");
        loadingInfoLayout.addComponent(refreshInfo);
        final Label takeTime = new Label("Depending on the number of cluster nodes this can take a few seconds.");
        takeTime.setStyleName("hmq-loading-take-time-info");
        loadingLayout.addComponents(loadingBar, loadingInfoLayout, takeTime);


        return loadingLayout;
    }

    @Override
    public @NotNull String getViewName() {
        return VIEW_NAME;
    }
}
