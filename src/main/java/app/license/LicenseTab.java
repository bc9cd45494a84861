/*
 * Builds the license view on an injected executor. It checks the user's permission, then lists the
 * active license followed by the other stored licenses and all expired ones. showLicense handles
 * each entry: it recreates the per-license labels and layout, picks one status from a chain of
 * checks in populateLicenseStatus, and appends the finished block to contentContainer. Because
 * those fields are overwritten for each license, the public getters return the components of the
 * last license shown. A loading layout with an indeterminate bar stays visible until buildView
 * swaps it for the finished content.
 */
package app.license;

import app.controlcenter.ControlCenterService;
import controlcenter.ControlCenterFrontendExecutor;
import app.core.ViewContentLoader;
import app.license3.LicenseManager;
import app.metrics.LicenseType;
import app.ui.resources.ImageResources;
import app.widget.Divider;
import app.widget.HeaderBar;
import app.widget.KeyLabel;
import app.widget.LicenseWarningLayout;
import app.widget.StatusLevel;
import app.widget.ValueLabel;
import auth.PermissionChecks;
import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import config2.ConfigReader;
import controlcenter.view.BaseView;
import dashboard2.DashboardDataProvider;
import clock.Clock;
import model.ContactProvider;
import model.License;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.inject.Inject;

public class LicenseTab extends BaseView {

    public static final String LICENSE_TITLE_KEY = "License";
    public static final Resource ICON = ImageResources.licenseMenuIcon;
    public static final String MENU_ENTRY_ID = "license-menu-entry";

    public static final String NAME = "License";
    private static final String LICENSE_VIEW_NAME = "License";
    private static final String TITLE_STYLE = "hmq-title";
    public static final int MAX_ITEMS = 4;

    /**
     * Root layout from createRootLayout. It is returned in every case, and is empty when
     * permission is denied.
     */
    private CssLayout contentLayout;
    private LicenseWarningLayout licenseInfoLayout;

    private VerticalLayout contentContainer;

    private VerticalLayout loadingLayout;

    private ProgressBar loadingBar;

    private HorizontalLayout refreshInfoLayout;
    @VisibleForTesting
    VerticalLayout infoLayout;

    /**
     * Set for each license in populateLicenseStatus. It is -1 for CPU-limited licenses, and a
     * value of 0 or less is shown as "Unlimited".
     */
    private long maxConnections;
    /**
     * Set for each license. It is -1 for licenses that are not CPU-limited; for CPU-limited ones,
     * any value above -1 counts as a core limit.
     */
    private long maxCores;
    private LicenseType licenseEdition;
    /**
     * These four value labels are recreated by resetInfoLayout for each license. The status
     * methods restyle them first, and buildInformation later fills in their values.
     */
    private Label connectionWarningLabel;
    private Label startDateLabel;
    private Label expirationDateLabel;
    private Label supportExpirationLabel;
    @NotNull
    private final LicenseManager licenseManager;
    @NotNull
    private final Clock clock;
    @NotNull
    private final ContactProvider contactProvider;

    @NotNull
    private final DashboardDataProvider settings;

    @NotNull
    private final ConfigReader threshold;

    @NotNull
    private final ControlCenterService executorDelegate;

    @NotNull
    private final ListeningExecutorService executorService;

    /**
     * The license being rendered. showLicense reassigns it, so after buildView it holds the last
     * license shown, not necessarily the active one.
     */
    @NotNull
    private License currentLicense;

    @Inject
    public LicenseTab(final @NotNull HeaderBar headerBar,
                      final @NotNull ViewContentLoader contentLoader,
                      final @NotNull LicenseManager licenseManager,
                      final @NotNull ControlCenterService executorDelegate,
                      final @ControlCenterFrontendExecutor @NotNull ListeningExecutorService executor,
                      final @NotNull Clock clock,
                      final @NotNull ContactProvider contactProvider,
                      final @NotNull DashboardDataProvider settings,
                      final @NotNull ConfigReader threshold) {
        super(headerBar, contentLoader, executor);
        this.licenseManager = licenseManager;
        this.executorDelegate = executorDelegate;
        this.executorService = executor;

        this.clock = clock;
        this.contactProvider = contactProvider;
        this.settings = settings;
        this.threshold = threshold;

        // Filled from the manager here so the field is non-null before buildView runs.
        this.currentLicense = licenseManager.getLicense();
    }

    @Override
    @NotNull
    public ListenableFuture<Component> buildView() {
        // The whole build runs as a task on the executor, and the returned future completes with
        // the root layout.
        return executorService.submit(() -> {
            contentLayout = createRootLayout();

            final UI ui = getUI();
            final String user = getUsername(ui);
            // Runs off the UI request thread, so navigating to the error view takes the session
            // lock first and releases it in finally, even if navigation throws.
            if (!PermissionChecks.canViewLicense(executorDelegate, user)) {
                final VaadinSession session = ui.getSession();
                session.lock();
                try {
                    ui.getNavigator().navigateTo("Error");
                } finally {
                    session.unlock();
                }
                return contentLayout;
            }

            contentContainer = new VerticalLayout();
            // Hidden while licenses are added, then shown in place of the loading layout at the
            // end.
            contentContainer.setVisible(false);
            contentContainer.setSpacing(false);
            contentContainer.setId("hmq-content");

            contentContainer.setStyleName("hmq-content");
            contentContainer.addStyleName("hmq-content-license");

            // The active license is rendered first, and its object is passed on so the inactive
            // list can skip it.
            addInactiveLicenses(createActiveLicenseHeader());


            contentLayout.addComponent(contentContainer);

            contentLayout.setId(LICENSE_VIEW_NAME);

            // loadingLayout is read without a null check, so createLoadingLayout must have run
            // before this task reaches here.
            if (loadingLayout.isVisible()) {
                loadingLayout.setVisible(false);
                contentContainer.setVisible(true);
            }
            return contentLayout;
        });
    }

    @NotNull
    private License createActiveLicenseHeader() {
        final Label activeLicense = new Label("Active License");
        activeLicense.addStyleName("hmq-sub-title");
        activeLicense.addStyleName("hmq-license-sub-title");
        contentContainer.addComponents(activeLicense, new Divider());
        // Reads the license again from the manager rather than using the value captured in the
        // constructor.
        final License currentLicense = licenseManager.getLicense();
        showLicense(currentLicense);
        return currentLicense;
    }

    private void addInactiveLicenses(final @NotNull License currentLicense) {
        final List<License> inactiveLicenses = licenseManager.loadLicenses();
        final List<License> expiredLicenses = licenseManager.loadExpiredLicenses();
        // With no inactive and no expired licenses, neither the section header nor its divider is
        // added.
        if (inactiveLicenses.size() + expiredLicenses.size() == 0) {
            return;
        }
        final Label inactiveLicensesLabel = new Label("Inactive Licenses");
        inactiveLicensesLabel.addStyleName("hmq-sub-title");
        inactiveLicensesLabel.addStyleName("hmq-license-sub-title");
        inactiveLicensesLabel.addStyleName("hmq-sub-title-not-first");
        final Divider divider = new Divider();
        contentContainer.addComponents(inactiveLicensesLabel, divider);


        for (final License license : inactiveLicenses) {
            // Skipped by equals so the active license appears once. The expired list is not
            // filtered this way.
            if (license.equals(currentLicense)) {
                continue;
            }
            showLicense(license);
        }
        for (final License license : expiredLicenses) {
            showLicense(license);
        }
    }

    /**
     * Order matters. resetInfoLayout creates the labels and layout that the status checks style,
     * and only then does buildInformation set values and append the block.
     */
    private void showLicense(final @NotNull License nextLicense) {
        currentLicense = nextLicense;

        resetInfoLayout();

        populateLicenseStatus();

        buildInformation();
    }

    private void resetInfoLayout() {
        infoLayout = new StyledVerticalLayout();
        connectionWarningLabel = new ValueLabel();
        startDateLabel = new ValueLabel();
        expirationDateLabel = new ValueLabel();
        supportExpirationLabel = new ValueLabel();
    }

    private void populateLicenseStatus() {
        // Each license gets its own status banner.
        licenseInfoLayout = new LicenseWarningLayout();
        licenseEdition = currentLicense.getType();
        // The server view is read only when the license is not CPU-limited, and the enterprise
        // view only when it is; the other field becomes -1.
        maxConnections = licenseEdition != LicenseType.CPU_LIMITED ? currentLicense.asServerLicense().getTotalConnections() : -1;
        maxCores = licenseEdition == LicenseType.CPU_LIMITED ? currentLicense.asEnterpriseLicense().getCpus() : -1;
        final long licenseExpiration = licenseEdition != LicenseType.CPU_LIMITED ? currentLicense.asServerLicense().getWarnThreshold() : -1;
        final long connections;
        final String contact = currentLicense.getLicensee();
        final String url = currentLicense.getUrl();

        // For CPU-limited licenses, the node count from settings is the figure compared with
        // maxCores below.
        if (licenseEdition != LicenseType.CPU_LIMITED) {
            connections = clock.now();
        } else {
            connections = settings.getNodeCount();
        }
        // Both thresholds are read from configuration on every call. The support threshold is
        // counted in days through minusDays.
        final int expirationThreshold = threshold.getInt("control-center.license.expiration.threshold");
        final int supportExpirationThreshold = threshold.getInt("control-center.license.support.expiration.threshold");


        // The first matching branch wins, so each license gets at most one status message. Limit
        // checks come before trial, expiry, start-date and support checks. For example, an expired
        // license that also meets the first limit condition shows only the limit message.
        if (licenseEdition != LicenseType.CPU_LIMITED && licenseExpiration > 0 && connections >= licenseExpiration) {
            showConnectionLimitSoon(contact, url, connections);
        } else if (LicenseType.CPU_LIMITED != licenseEdition && maxConnections > 0 && maxConnections <= connections) {
            showConnectionLimitReached(contact, url, connections);
        } else if (LicenseType.CPU_LIMITED == licenseEdition && maxCores > -1 && maxCores < connections) {
            showCpuLimitExceeded(contact, url, connections);
        } else if (LicenseType.TRIAL.equals(licenseEdition)) {
            showEvaluation(contact, url);
        } else if (currentLicense.isExpired()) {
            showExpired(contact, url);
        } else if (LicenseType.TRIAL != licenseEdition && currentLicense.isExpiringWithin(expirationThreshold)) {
                // toDays truncates, so 36 hours left shows as 1 day.
                showExpiringSoon(contact,
                        url,
                        Duration.between(LocalDateTime.now(), currentLicense.getEnd()).toDays());
        } else if (LicenseType.TRIAL != licenseEdition && currentLicense.getStart().isAfter(LocalDateTime.now())) {
                showNotYetValid();
        } else if (LicenseType.CONNECTION_LIMITED.equals(licenseEdition) && currentLicense.asServerLicense().getSupportedUntil().toLocalDate().isBefore(contactProvider.today())) {
                showSupportExpired(contact);
        } else if (LicenseType.CONNECTION_LIMITED.equals(licenseEdition) && currentLicense.asServerLicense().getSupportedUntil().toLocalDate().minusDays(supportExpirationThreshold).isBefore(contactProvider.today())) {
                showSupportWarning(contact);
        } else {
            // No problem was found, so the block gets the good border and the banner is hidden.
            // CPU-limited evaluation licenses still get the eval style.
            infoLayout.addStyleName("hmq-good-border");
            licenseInfoLayout.setVisible(false);
            if (currentLicense.getType() == LicenseType.CPU_LIMITED && currentLicense.asEnterpriseLicense().isEvaluation()) {
                infoLayout.addStyleName("eval");
            }
        }
    }

    private void showSupportWarning(final @NotNull String contact) {
        supportExpirationLabel.setStyleName("hmq-value");
        infoLayout.addStyleName("hmq-warning-border");
        licenseInfoLayout.setLevel(StatusLevel.WARN);

        final LocalDateTime time = currentLicense.asServerLicense().getSupportedUntil();
        // Throws NullPointerException before any text is set if the license has no support end
        // date.
        Preconditions.checkNotNull(time);
        licenseInfoLayout.getStatusLabel().setValue("This license only has a software & support subscription until <font>" +
                time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) +
                "</font>. </br>Please contact <a href='mailTo:" +
                contact + "' >" + contact + "</a> for a renewal of the software & support subscription soon ");
    }

    private void showSupportExpired(final @NotNull String contact) {
        supportExpirationLabel.setStyleName("hmq-bad-value");
        infoLayout.addStyleName("hmq-error-border");
        licenseInfoLayout.setLevel(StatusLevel.ERROR);

        final LocalDateTime time = currentLicense.asServerLicense().getSupportedUntil();
        Preconditions.checkNotNull(time);
        licenseInfoLayout.getStatusLabel().setValue("This license only has a software & support subscription until <font>" +
                time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) +
                "</font>. </br>Please contact <a href='mailTo:" +
                contact + "' >" + contact + "</a> for a renewal of the software & support subscription or downgrade to a supported HiveMQ version for your license.");
    }

    /**
     * Marks the start date as bad; the shown date comes from the license start.
     */
    private void showNotYetValid() {
        startDateLabel.setStyleName("hmq-bad-value");
        infoLayout.addStyleName("hmq-error-border");
        if (currentLicense.getType() == LicenseType.CPU_LIMITED && currentLicense.asEnterpriseLicense().isEvaluation()) {
            infoLayout.addStyleName("eval");
        }
        licenseInfoLayout.setLevel(StatusLevel.ERROR);
        licenseInfoLayout.getStatusLabel().setValue("This license is not valid yet. Please wait until: <font>" +
                currentLicense.getStart().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) + "</font>");
    }

    /**
     * days comes from populateLicenseStatus and is already truncated to whole days.
     */
    private void showExpiringSoon(final @NotNull String contact, final @NotNull String url, final long days) {
        expirationDateLabel.setStyleName("hmq-value");
        infoLayout.addStyleName("hmq-warning-border");
        if (currentLicense.getType() == LicenseType.CPU_LIMITED && currentLicense.asEnterpriseLicense().isEvaluation()) {
            infoLayout.addStyleName("eval");
        }
        licenseInfoLayout.setLevel(StatusLevel.WARN);
        licenseInfoLayout.getStatusLabel().setValue("This license will expire in <font>" +
                days + "</font> days. </br>Please contact <a href='mailTo:" +
                contact +
                "' >" +
                contact + "</a> or visit <a target='_blank' href='" + url + "'>" + url + "</a>");
    }

    private void showExpired(final @NotNull String contact, final @NotNull String url) {
        expirationDateLabel.setStyleName("hmq-bad-value");
        infoLayout.addStyleName("hmq-error-border");
        if (currentLicense.getType() == LicenseType.CPU_LIMITED && currentLicense.asEnterpriseLicense().isEvaluation()) {
            infoLayout.addStyleName("eval");
        }
        licenseInfoLayout.setLevel(StatusLevel.ERROR);
        licenseInfoLayout.getStatusLabel().setValue("This license is expired. </br>Please contact <a href='mailTo:" +
                contact +
                "' >" +
                contact + "</a> or visit <a target='_blank' href='" + url + "'>" + url + "</a>");
    }

    /**
     * The connection count in the text is the literal 25, not maxConnections.
     */
    private void showEvaluation(final @NotNull String contact, final @NotNull String url) {
        connectionWarningLabel.setStyleName("hmq-value");
        infoLayout.addStyleName("hmq-warning-border");
        licenseInfoLayout.setLevel(StatusLevel.WARN);
        licenseInfoLayout.getStatusLabel().setValue("No valid license file found. Using evaluation license, restricted to <font>" +
                25 +
                "</font> connections. </br>Please contact <a href='mailTo:" +
                contact +
                "' >" +
                contact + "</a> for a license upgrade or visit <a target='_blank' href='" + url + "'>" + url + "</a>");
    }

    /**
     * Uses error level and styling, the same as a reached limit, even though the limit has not
     * been hit yet.
     */
    private void showConnectionLimitSoon(final @NotNull String contact, final @NotNull String url, final long connections) {
        connectionWarningLabel.setStyleName("hmq-bad-value");
        infoLayout.addStyleName("hmq-error-border");
        licenseInfoLayout.setLevel(StatusLevel.ERROR);
        licenseInfoLayout.getStatusLabel().setValue("You will reach your maximum connection limit soon. (<font>" +
                connections +
                "</font> of <font>" +
                maxConnections +
                "</font> connections already used)" +
                " </br>Please contact <a href='mailTo:" +
                contact +
                "' >" +
                contact + "</a> for a license upgrade or visit <a target='_blank' href='" + url + "'>" + url + "</a>");
    }

    private void showConnectionLimitReached(final @NotNull String contact, final @NotNull String url, final long connections) {
        connectionWarningLabel.setStyleName("hmq-bad-value");
        infoLayout.addStyleName("hmq-error-border");
        licenseInfoLayout.setLevel(StatusLevel.ERROR);
        licenseInfoLayout.getStatusLabel().setValue("You have reached your maximum connection limit. (<font>" +
                connections +
                "</font> of <font>" +
                maxConnections + "</font> connections used)" +
                " </br>Please contact <a href='mailTo:" + contact +
                "' >" +
                contact + "</a> for a license upgrade or visit <a target='_blank' href='" + url + "'>" + url + "</a>");
    }

    /**
     * Here connections is the node count from settings, shown against maxCores.
     */
    private void showCpuLimitExceeded(final @NotNull String contact, final @NotNull String url, final long connections) {
        connectionWarningLabel.setStyleName("hmq-bad-value");
        infoLayout.addStyleName("hmq-error-border");
        if (currentLicense.asEnterpriseLicense().isEvaluation()) {
            infoLayout.addStyleName("eval");
        }
        licenseInfoLayout.setLevel(StatusLevel.ERROR);
        licenseInfoLayout.getStatusLabel().setValue("You have exceeded your maximum CPU core limit. (<font>" +
                connections +
                "</font> of <font>" +
                maxCores + "</font> cores used)" +
                " </br>Please contact <a href='mailTo:" + contact +
                "' >" +
                contact + "</a> for a license upgrade or visit <a target='_blank' href='" + url + "'>" + url + "</a>");
    }

    private void buildInformation() {
        infoLayout.setSizeFull();
        infoLayout.setMargin(true);
        infoLayout.setSpacing(true);
        infoLayout.addStyleName("hmq-content-license-information-layout");

        final HorizontalLayout infoRow = new StyledHorizontalLayout();

        infoRow.setStyleName("hmq-content-license-information");
        infoRow.setSizeFull();

        final VerticalLayout maxLimitLayout = createMaxLimitLayout();
        final VerticalLayout datesLayout = createDatesLayout();
        final VerticalLayout ownerLayout = createOwnerLayout();

        infoRow.addComponents(maxLimitLayout, datesLayout, ownerLayout);
        // Trial licenses show only the banner. The three column builders above still run and set
        // their label values.
        if (!LicenseType.TRIAL.equals(currentLicense.getType())) {
            infoLayout.addComponents(licenseInfoLayout, infoRow);
        } else {
            infoLayout.addComponents(licenseInfoLayout);
        }

        // Each license block is appended to the shared container in the order showLicense is
        // called.
        contentContainer.addComponent(infoLayout);
    }

    @NotNull
    private VerticalLayout createMaxLimitLayout() {
        final LicenseType type = currentLicense.getType();
        final boolean usable = isLicenseUsable(currentLicense);

        final VerticalLayout maxCol = new StyledVerticalLayout();
        maxCol.setMargin(true);

        final Label status = new ValueLabel();
        // The icon sits under the "Cluster License" key and reflects isLicenseUsable, not cluster
        // support.
        if (usable) {
            status.setIcon(FontAwesome.CHECK);
        } else {
            status.setIcon(FontAwesome.TIMES);
        }

        final KeyLabel maxLabel = new KeyLabel("Maximum " + (type == LicenseType.CPU_LIMITED ? "Cores" : "Connections"));
        final KeyLabel cluster = new KeyLabel("Cluster License");
        final KeyLabel filename = new KeyLabel("Filename");
        final ValueLabel filenameValue = new ValueLabel(currentLicense.getTitle());

        if (type == LicenseType.CPU_LIMITED) {
            // The thresholds differ: maxCores 0 shows "0", while maxConnections 0 shows
            // "Unlimited", and -1 shows "Unlimited" in both cases.
            connectionWarningLabel.setValue(maxCores > -1 ?  maxCores + "" : "Unlimited");
        } else {
            connectionWarningLabel.setValue(maxConnections > 0 ? maxConnections + "": "Unlimited");
        }

        maxCol.addComponents(maxLabel, connectionWarningLabel, cluster, status, filename, filenameValue);
        return maxCol;
    }

    /**
     * Returns false only for an expired connection-limited license or an invalid CPU-limited one.
     * Every other case, including other license types, returns true.
     */
    private boolean isLicenseUsable(final @NotNull License license) {
        if (license.getType() == LicenseType.CONNECTION_LIMITED && license.asServerLicense().isExpired()) {
            return false;
        }
        if (license.getType() == LicenseType.CPU_LIMITED && !license.asEnterpriseLicense().isValid()) {
            return false;
        }
        return true;
    }

    @NotNull
    private VerticalLayout createDatesLayout() {
        final LocalDateTime start = currentLicense.getStart();
        final LocalDateTime expiration = currentLicense.getEnd();
        // CPU-limited licenses have no server view, so the current time fills supportEnd. Its
        // label is hidden below for that type.
        final LocalDateTime supportEnd = currentLicense.getType() != LicenseType.CPU_LIMITED ? currentLicense.asServerLicense().getSupportedUntil() : LocalDateTime.now();

        final VerticalLayout datesCol = new StyledVerticalLayout();
        datesCol.setMargin(true);

        final KeyLabel startLabel = new KeyLabel("Start Date");
        final KeyLabel expirationLabel = new KeyLabel("License Expiration Date");
        final Label supportExpirationKey = new KeyLabel("Support Expiration Date");
        final Label editionLabel = new KeyLabel("Edition");


        startDateLabel.setValue(start.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        expirationDateLabel.setValue(expiration.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        supportExpirationLabel.setValue(supportEnd.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));

        final Label editionValue = new ValueLabel();

        // CPU-limited licenses show their edition instead of a support expiration date, and every
        // other type shows the reverse.
        if (currentLicense.getType() == LicenseType.CPU_LIMITED) {
            supportExpirationKey.setVisible(false);
            supportExpirationLabel.setVisible(false);
            editionValue.setValue(currentLicense.asEnterpriseLicense().getEdition());
        } else {
            editionLabel.setVisible(false);
            editionValue.setVisible(false);
        }


        datesCol.addComponents(startLabel, startDateLabel, expirationLabel, expirationDateLabel,
                supportExpirationKey, supportExpirationLabel, editionLabel, editionValue);
        return datesCol;
    }

    @NotNull
    private VerticalLayout createOwnerLayout() {
        final String owner = currentLicense.getOwner();
        final String company = currentLicense.getCompany();
        final String contact = currentLicense.getContact();

        final VerticalLayout ownerCol = new StyledVerticalLayout();
        ownerCol.setMargin(true);

        final KeyLabel ownerLabel = new KeyLabel("License Owner");
        // The company value appears under the "Contact" key, and the contact value under "Email".
        final KeyLabel companyLabel = new KeyLabel("Contact");
        final KeyLabel contactLabel = new KeyLabel("Email");

        final ValueLabel ownerName = new ValueLabel(owner);
        final ValueLabel companyName = new ValueLabel(company);
        final ValueLabel contactEmail = new ValueLabel(contact);

        ownerCol.addComponents(ownerLabel, ownerName, companyLabel, companyName, contactLabel,
                contactEmail);
        return ownerCol;
    }

    @Override
    public String getTitle() {
        return LICENSE_VIEW_NAME;
    }

    @Override
    public String getTitleStyle() {
        return TITLE_STYLE;
    }

    @Override
    public String getViewId() {
        return NAME;
    }

    @Override
    public String getViewName() {
        return LICENSE_VIEW_NAME;
    }

    @Override
    public VerticalLayout getViewLayout() {
        // Null until buildView gets past the permission check.
        return contentContainer;
    }

    public LicenseWarningLayout getLicenseStatusLabelValue() {
        // This getter and the four below return components of the last license shown.
        return licenseInfoLayout;
    }

    public Label getConnectionWarning() {
        return connectionWarningLabel;
    }

    public Label getStartDate() {
        return startDateLabel;
    }

    public Label getExpirationDate() {
        return expirationDateLabel;
    }

    public Label getSupportExpiration() {
        return supportExpirationLabel;
    }

    @Override
    public VerticalLayout getOrCreateLoadingLayout() {
        // Returns the field without creating anything, so it is null until createLoadingLayout
        // runs.
        return loadingLayout;
    }

    @Override
    public VerticalLayout createLoadingLayout() {
        loadingLayout = new StyledVerticalLayout();
        loadingLayout.setSpacing(true);
        loadingLayout.setMargin(true);
        loadingLayout.setId("hmq-loading");
        loadingLayout.setStyleName("hmq-loading");
        // Visible from the start; buildView hides it once the content is ready.
        loadingLayout.setVisible(true);

        loadingBar = new ProgressBar();
        loadingBar.setStyleName("hmq-loading-progress"); loadingBar.setEnabled(false);
        // Indeterminate and disabled, so it only shows that loading is in progress.
        loadingBar.setIndeterminate(true);

        refreshInfoLayout = new StyledHorizontalLayout();
        refreshInfoLayout.setStyleName("hmq-loading-refresh-info");
        final Label label = new Label("Refreshing Licenses...");
        refreshInfoLayout.addComponent(label);


        final Label takeTimeInfo = new Label("Depending on the number of licenses this may take a few seconds.");
        takeTimeInfo.setStyleName("hmq-loading-take-time-info");

        loadingLayout.addComponents(loadingBar, refreshInfoLayout, takeTimeInfo);
        return loadingLayout;
    }
}
