/*
 * Builds a dashboard panel that shows the active license: a usage bar with "used / limit" text,
 * the license type, the limit, the edition, expiration dates and the filename, plus a trial
 * warning banner and one of two help buttons. The constructor picks which usage figure to keep
 * (CPU cores for CPU_LIMITED, connections otherwise), creates every label and layout, and then
 * buildLayout fills them once from the license passed in. Later calls to update rewrite the same
 * components in place, chosen by license type, so the component fields are created once and shared
 * by the build and update paths. The update path finds the expiration column by its position
 * inside detailsLayout, so that layout's child order matters.
 */
package app.dashboard2;

import app.core.UiUtils;
import app.metrics.LicenseType;
import app.ui.resources.ImageResources;
import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;
import app.widget.HelpButton;
import app.widget.KeyLabel;
import app.widget.LicenseWarningLayout;
import app.widget.StatusLevel;
import app.widget.ValueLabel;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import model.ConnectionLicense;
import model.CpuLicense;
import model.License;

import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * A vertical layout holding all license widgets. Only components that update changes later are
 * kept as fields; labels with fixed text are created locally in the build methods.
 */
class LicenseInfoPanel extends StyledVerticalLayout {

    @NotNull
    private final License license;
    @NotNull
    private final HorizontalLayout activeLayout;
    @NotNull
    private final LicenseWarningLayout warningPanel;
    @NotNull
    private final HorizontalLayout detailsLayout;
    @NotNull
    private final VerticalLayout filenameLayout;
    @NotNull
    private final ProgressBar progressBar;
    @NotNull
    private final Label usageTitleLabel;
    @NotNull
    private final Label usageValueLabel;
    @NotNull
    private final Label licenseTypeValue;
    @NotNull
    private final Label maximumValue;
    @NotNull
    private final Label statusIcon;
    @NotNull
    private final Label licenseExpirationValue;
    @NotNull
    private final Label supportExpirationLabel;
    @NotNull
    private final Label supportExpirationValue;
    @NotNull
    private final Label filenameValue;
    @NotNull
    private final Label maximumLabel;
    @NotNull
    private final Label editionLabel;

    /**
     * Shows "Enterprise" for connection licenses or the edition reported by the CPU license; the
     * field is package-visible so tests can read it.
     */
    @VisibleForTesting
    @NotNull
    final Label editionValue;

    @NotNull
    private final HelpButton connectionHelp;
    @NotNull
    private final HelpButton cpuHelp;

    @NotNull
    private final NumberFormat numberFormat;
    /**
     * The usage figure the progress bar divides by the limit: CPU cores in use for CPU_LIMITED
     * licenses, the connection count otherwise. Each update method overwrites it before it redraws
     * the bar.
     */
    private long currentUsage;

    LicenseInfoPanel(final @NotNull License license, final @NotNull UI ui, final long currentUsage, final int currentCpuUsage) {
        this.license = license;
        numberFormat = NumberFormat.getInstance();

        // This must run before buildLayout, because the progress bar calculation in buildKeyLayout
        // reads currentUsage. Any type other than CPU_LIMITED falls through to the connection
        // count.
        switch (license.getType()) {
            case CPU_LIMITED:
                this.currentUsage = currentCpuUsage;
                break;
            case CONNECTION_LIMITED:
            case TRIAL:
            default:
                this.currentUsage = currentUsage;
                break;
        }

        activeLayout = new StyledHorizontalLayout();
        warningPanel = new LicenseWarningLayout(StatusLevel.NORMAL);
        detailsLayout = new StyledHorizontalLayout();
        filenameLayout = new StyledVerticalLayout();
        progressBar = new ProgressBar();
        usageTitleLabel = new KeyLabel();
        usageValueLabel = new ValueLabel();
        licenseTypeValue = new ValueLabel();
        maximumValue = new ValueLabel();
        statusIcon = new Label();
        licenseExpirationValue = new ValueLabel();
        supportExpirationLabel = new KeyLabel();
        supportExpirationValue = new ValueLabel();
        filenameValue = new ValueLabel();
        maximumLabel = new KeyLabel();
        editionLabel = new KeyLabel();
        editionValue = new ValueLabel();
        connectionHelp = new HelpButton("Connection Limited License Information", ui);
        cpuHelp = new HelpButton("CPU Limited License Information", ui);

        buildLayout();
    }

    private void buildLayout() {
        setStyleName("hmq-dashboard-license-info");
        setMargin(true);
        setSizeFull();

        final LicenseType licenseType = license.getType();
        // Any type other than TRIAL counts as commercial. That flag decides whether the warning
        // banner, the expiration column and the filename are visible.
        final boolean commercialLicense = licenseType != LicenseType.TRIAL;
        // Only the matching license type is asked for its limit, and the other limit stays 0. For
        // TRIAL both are 0, so limit is 0 and the text becomes "Unlimited": a trial with 12
        // connections reads "12 / Unlimited" and the progress bar is hidden.
        final long connectionLimit = licenseType == LicenseType.CONNECTION_LIMITED ? license.asServerLicense().getTotalConnections() : 0;
        final long cpuLimit = licenseType == LicenseType.CPU_LIMITED ? license.asEnterpriseLicense().getCpus() : 0;
        final long limit = licenseType == LicenseType.CPU_LIMITED ? cpuLimit : connectionLimit;
        final String stringLimit = limit == 0 ? "Unlimited" : numberFormat.format(limit);

        final HorizontalLayout activeLicenseLayout = buildActiveLicenseLayout();
        buildWarningBanner(commercialLicense);
        final HorizontalLayout keyLayout = buildKeyLayout(licenseType, limit);
        final HorizontalLayout valueLayout = buildValueLayout(stringLimit);
        buildDetailsLayout(commercialLicense, stringLimit);
        buildFilenameLayout(commercialLicense);

        // The order here is the on-screen order from top to bottom. Each build step above must run
        // first so that the shared fields are filled before they are added.
        addComponents(activeLicenseLayout, warningPanel, keyLayout, valueLayout, detailsLayout, filenameLayout);
    }

    private void buildDetailsLayout(final boolean commercialLicense, final @NotNull String stringLimit) {
        // A trial always counts as valid; a commercial license is valid only while it is not
        // expired.
        final boolean isValidLicense = !commercialLicense || !license.isExpired();

        final VerticalLayout licenseColumn = buildLicenseColumn(commercialLicense, stringLimit, isValidLicense);
        final VerticalLayout expirationColumn = buildExpirationColumn(commercialLicense, isValidLicense);

        // The license column must be added before the expiration column, because the update
        // methods fetch index 1 of detailsLayout and cast it to VerticalLayout.
        detailsLayout.addComponents(licenseColumn, expirationColumn);
        // The ratios 0.63 and 0.37 split the row width between the license column and the
        // expiration column.
        detailsLayout.setExpandRatio(licenseColumn, 0.63f);
        detailsLayout.setExpandRatio(expirationColumn, 0.37f);
        detailsLayout.setSizeFull();
    }

    private @NotNull VerticalLayout buildLicenseColumn(final boolean commercialLicense, final @NotNull String stringLimit, final boolean isValidLicense) {
        final LicenseType licenseType = license.getType();
        final VerticalLayout licenseColumn = new StyledVerticalLayout();
        licenseColumn.setMargin(true);

        final KeyLabel titleLabel = new KeyLabel("License Type");

        maximumLabel.setValue(licenseType.equals(LicenseType.CPU_LIMITED) ? "Maximum Cores" : "Maximum Connections");

        licenseTypeValue.addStyleName("hmq-dashboard-license-layout");

        editionLabel.setValue("Edition");

        // CPU licenses take their edition and evaluation flag from the enterprise view, while
        // connection licenses always show "Enterprise". A trial sets no edition text.
        if (commercialLicense) {
            if (licenseType.equals(LicenseType.CPU_LIMITED)) {
                if (license.asEnterpriseLicense().isEvaluation()) {
                    licenseTypeValue.setValue((isValidLicense ? "Valid, " : "Invalid, ") + "Evaluation License");
                } else {
                    licenseTypeValue.setValue((isValidLicense ? "Valid, " : "Invalid, ") +"Commercial License");
                }
                editionValue.setValue(license.asEnterpriseLicense().getEdition());
            } else {
                licenseTypeValue.setValue((isValidLicense ? "Valid, " : "Invalid, ") + "Commercial License");
                editionValue.setValue("Enterprise");
            }
        } else {
            licenseTypeValue.setValue("Trial license");
        }

        maximumValue.setValue(stringLimit);
        maximumValue.addStyleName("hmq-dashboard-license-layout");

        licenseColumn.addComponents(titleLabel, licenseTypeValue, maximumLabel, maximumValue, editionLabel, editionValue);

        return licenseColumn;
    }

    private @NotNull VerticalLayout buildExpirationColumn(final boolean commercialLicense, final boolean isValidLicense) {
        final VerticalLayout expirationColumn = new StyledVerticalLayout();
        final KeyLabel emptyLabel = new KeyLabel();
        final KeyLabel licenseExpirationLabel = new KeyLabel("License Expiration Date");
        supportExpirationLabel.setValue("Support Expiration Date");

        // The whole column is hidden for trials, so the empty expiration strings set below are
        // never shown for them.
        expirationColumn.setVisible(commercialLicense);

        statusIcon.setIcon(ImageResources.sealImage);
        // The seal icon is coloured only through its style: the good style for a valid license,
        // the bad style for an invalid one.
        statusIcon.setStyleName(isValidLicense ? "hmq-good-value" : "hmq-bad-value");
        licenseExpirationValue.setValue(commercialLicense ? license.getEnd().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) : "");
        licenseExpirationValue.addStyleName("hmq-dashboard-license-layout");
        // Only the server (connection) license view supplies a support date, so every other type
        // gets an empty string. Dates are formatted year-month-day.
        supportExpirationValue.setValue(commercialLicense && license.getType() == LicenseType.CONNECTION_LIMITED ? license.asServerLicense().getSupportedUntil().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) : "");

        // CPU licenses have no support date, so both the label and the value are hidden. Every
        // other type shows them; for trials they stay unseen because the whole column is hidden.
        switch (license.getType()) {
            case CPU_LIMITED:
                supportExpirationLabel.setVisible(false);
                supportExpirationValue.setVisible(false);
                break;
            case CONNECTION_LIMITED:
            case TRIAL:
            default:
                supportExpirationLabel.setVisible(true);
                supportExpirationValue.setVisible(true);
                break;
        }

        // emptyLabel fills the first slot of the column, ahead of the status icon.
        expirationColumn.addComponents(emptyLabel, statusIcon, licenseExpirationLabel, licenseExpirationValue, supportExpirationLabel, supportExpirationValue);

        return expirationColumn;
    }

    private @NotNull HorizontalLayout buildValueLayout(final @NotNull String stringLimit) {
        final HorizontalLayout valueLayout = new StyledHorizontalLayout();

        // This uses the default-locale NumberFormat: usage 1500 with limit "10,000" reads "1,500 /
        // 10,000" in an English locale.
        usageValueLabel.setValue(numberFormat.format(currentUsage) + " / " + stringLimit);
        valueLayout.addComponent(usageValueLabel);
        valueLayout.setStyleName("hmq-dashboard-license-layout");

        return valueLayout;
    }

    private @NotNull HorizontalLayout buildKeyLayout(final @NotNull LicenseType licenseType, final long limit) {
        final HorizontalLayout keyLayout = new StyledHorizontalLayout();
        keyLayout.setSizeFull();
        keyLayout.setStyleName("hmq-key");

        if (licenseType == LicenseType.CPU_LIMITED) {
            usageTitleLabel.setValue("Cores Used");
        } else {
            usageTitleLabel.setValue("Connections");
        }
        // Draws the bar from currentUsage, which the constructor has already set.
        updateProgressBar(limit, LicenseType.CONNECTION_LIMITED);
        keyLayout.addComponents(usageTitleLabel, progressBar);
        // The ratios give the title about a fifth of the row and the bar the remaining four
        // fifths.
        keyLayout.setExpandRatio(usageTitleLabel, 0.2f);
        keyLayout.setExpandRatio(progressBar, 0.8f);

        return keyLayout;
    }

    private void buildFilenameLayout(final boolean commercialLicense) {
        // Hidden for trials. For commercial licenses the license title is shown as the filename.
        filenameLayout.setVisible(commercialLicense);

        final KeyLabel fileNameLabel = new KeyLabel("Filename");
        filenameValue.setValue(commercialLicense ? license.getTitle() : "");
        filenameLayout.addComponents(fileNameLabel, filenameValue);
    }

    private @NotNull HorizontalLayout buildActiveLicenseLayout() {
        final Label title = new Label("Active License Information");

        title.setStyleName("hmq-sub-title");
        activeLayout.addComponent(title);

        // The help lines are filled before the buttons are placed. Both buttons are always added
        // and only one stays visible, so the update methods can swap them by visibility alone.
        setHelpTexts();
        activeLayout.addComponent(cpuHelp);
        activeLayout.addComponent(connectionHelp);
        if (license.getType() == LicenseType.CPU_LIMITED) {
            connectionHelp.setVisible(false);
        } else {
            cpuHelp.setVisible(false);
        }

        return activeLayout;
    }

    private void setHelpTexts() {
        final String introductionConnection = "Here you can see your active connection limited license with its information.<br/><br/>";
        final String introductionCpu = "Here you can see your active cpu limited license with its information.<br/><br/>";

        final String titleConnections = "<font>Connections</font><br/>The amount of concurrent connections / maximum connections";
        final String titleCoresUsed = "<font>Cores Used</font><br/>The amount of used CPU cores / maximum CPU cores";

        final String titleLicenseType = "<font>License Type</font><br/>The type of the license. A 'Commercial License' can be 'Valid' or 'Invalid' dependent on the " +
                "'License Expiration Date'. A 'Trial License' is always valid.";
        final String titleMaximumConnections = "<font>Maximum Connections</font><br/>The maximum amount of concurrent connections this license allows";
        final String titleMaximumCores = "<font>Maximum Cores</font><br/>The maximum amount of CPU cores this license allows";
        final String titleEdition = "<font>Edition</font><br/>The only available edition is 'Enterprise'";
        final String titleFileName = "<font>Filename</font><br/>The filename of this license";
        final String titleLicenseExpirationDate = "<font>License Expiration Date</font><br/>The date until this license is valid";
        final String titleSupportExpirationDate = "<font>Support Expiration Date</font><br/>The date until this license is supported";

        connectionHelp.addLines(introductionConnection, titleConnections, titleLicenseType, titleMaximumConnections, titleEdition, titleFileName,
                titleLicenseExpirationDate, titleSupportExpirationDate);
        // The CPU help has one line fewer than the connection help: it has no support expiration
        // entry, which matches the hidden support date for CPU licenses.
        cpuHelp.addLines(introductionCpu, titleCoresUsed, titleLicenseType, titleMaximumCores, titleEdition, titleFileName, titleLicenseExpirationDate);
    }

    private void buildWarningBanner(final boolean commercialLicense) {
        warningPanel.addStyleName("hmq-warning-border");
        warningPanel.getStatusLabel().setValue("You are currently using HiveMQ with a trial license, which is limited to max 25 simultaneous connections. " +
                "</br></br>Please contact <a href='mailTo:sales@vendor.example'>sales@vendor.example</a> to purchase a " +
                " license.");
        warningPanel.getTitleLabel().setVisible(false);
        // The banner shows only for trials. The "eval" style on the whole panel follows the same
        // rule, and the update methods toggle both together.
        warningPanel.setVisible(!commercialLicense);

        if (!commercialLicense) {
            addStyleName("eval");
        } else {
            removeStyleName("eval");
        }
    }

    /**
     * Redraws the panel for the given license without rebuilding it. The license field set by the
     * constructor is not reassigned, so the update methods read only this argument. A type outside
     * the three cases changes nothing.
     */
    void update(final @NotNull License license, final long currentUsage, final int currentCpuUsage) {
        final LicenseType licenseType = license.getType();

        switch (licenseType) {
            case CPU_LIMITED:
                updateCpuLimited(license, currentCpuUsage);
                break;
            case CONNECTION_LIMITED:
                updateConnectionLimited(license, currentUsage);
                break;
            case TRIAL:
                updateTrial(license, currentUsage);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the trial's connection limit from the server license view; a limit of 0 gives
     * "Unlimited" and hides the bar.
     */
    private void updateTrial(final @NotNull License license, final long currentUsage) {
        // This is set before updateProgressBar, which reads the field.
        this.currentUsage = currentUsage;

        final long connectionLimit = license.asServerLicense().getTotalConnections();
        final String stringLimit = connectionLimit == 0 ? "Unlimited" : numberFormat.format(connectionLimit);

        warningPanel.setVisible(true);
        addStyleName("eval");
        updateProgressBar(connectionLimit, LicenseType.CONNECTION_LIMITED);
        usageValueLabel.setValue(numberFormat.format(currentUsage) + " / " + stringLimit);
        usageTitleLabel.setValue("Connections");
        maximumLabel.setValue("Maximum Connections");

        // Index 1 is the expiration column, added second in buildDetailsLayout; hiding it hides
        // all the dates for trials.
        final VerticalLayout expirationDateLayout = (VerticalLayout) detailsLayout.getComponent(1);
        expirationDateLayout.setVisible(false);
        filenameLayout.setVisible(false);
        licenseTypeValue.setValue("Trial License");
        maximumValue.setValue(stringLimit);

        cpuHelp.setVisible(false);
        connectionHelp.setVisible(true);
    }

    private void updateConnectionLimited(final @NotNull License license, final long currentUsage) {
        this.currentUsage = currentUsage;
        final ConnectionLicense connectionLicense = license.asServerLicense();

        final long limit = connectionLicense.getTotalConnections();
        final String stringLimit = limit == 0 ? "Unlimited" : numberFormat.format(limit);

        warningPanel.setVisible(false);
        removeStyleName("eval");
        updateProgressBar(limit, LicenseType.CONNECTION_LIMITED);
        usageValueLabel.setValue(numberFormat.format(currentUsage) + " / " + stringLimit);
        usageTitleLabel.setValue("Connections");
        maximumLabel.setValue("Maximum Connections");

        final boolean isExpired = license.isExpired();
        VerticalLayout expirationDateLayout = (VerticalLayout) detailsLayout.getComponent(1);
        expirationDateLayout.setVisible(true);
        filenameLayout.setVisible(true);
        licenseTypeValue.setValue((isExpired ? "Invalid, " : "Valid, ") + "Commercial License");
        statusIcon.setStyleName(isExpired ? "hmq-bad-value" : "hmq-good-value");
        licenseExpirationValue.setValue(license.getEnd().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        final LocalDateTime supportDate = connectionLicense.getSupportedUntil();
        // Throws a NullPointerException for a connection license with no support date, before that
        // date is formatted.
        Preconditions.checkNotNull(supportDate);
        supportExpirationValue.setValue(supportDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        supportExpirationValue.setVisible(true);
        supportExpirationLabel.setVisible(true);
        filenameValue.setValue(license.getTitle());
        maximumValue.setValue(stringLimit);
        editionValue.setValue("Enterprise");

        cpuHelp.setVisible(false);
        connectionHelp.setVisible(true);
    }

    private void updateCpuLimited(final @NotNull License license, final int currentCpuUsage) {
        // The core count replaces the stored usage so the bar below measures cores against the CPU
        // limit.
        this.currentUsage = currentCpuUsage;
        final CpuLicense enterpriseLicense = license.asEnterpriseLicense();

        final long limit = enterpriseLicense.getCpus();
        updateProgressBar(limit, LicenseType.CPU_LIMITED);
        // Both the usage and the limit are formatted with the same numberFormat.
        usageValueLabel.setValue(numberFormat.format(currentCpuUsage) + " / " + numberFormat.format(limit));

        final boolean isExpired = license.isExpired();
        if (enterpriseLicense.isEvaluation()) {
            licenseTypeValue.setValue((isExpired ? "Invalid, " : "Valid, ") + "Evaluation License");
        } else {
            licenseTypeValue.setValue((isExpired ? "Invalid, " : "Valid, ") + "Commercial License");
        }
        maximumValue.setValue("" + limit);
        editionValue.setValue(enterpriseLicense.getEdition());
        supportExpirationValue.setVisible(false);
        supportExpirationLabel.setVisible(false);
        warningPanel.setVisible(false);
        filenameLayout.setVisible(true);
        filenameValue.setValue(license.getTitle());

        final VerticalLayout expirationDateLayout = (VerticalLayout) detailsLayout.getComponent(1);
        expirationDateLayout.setVisible(true);

        usageTitleLabel.setValue("Cores Used");
        maximumLabel.setValue("Maximum Cores");
        removeStyleName("eval");

        cpuHelp.setVisible(true);
        connectionHelp.setVisible(false);
    }

    /**
     * Computes used / limit as a float for the bar: 150 of 1000 connections gives 0.15, and 6 of 4
     * cores gives 1.5. A limit of 0 skips the division, which avoids dividing by zero, hides the
     * bar and leaves its previous value.
     */
    private void updateProgressBar(final long maxValue, final @NotNull LicenseType licenseType) {
        if (licenseType == LicenseType.CONNECTION_LIMITED) {
            if (maxValue != 0) {
                final float v = (float) (currentUsage) / maxValue;
                progressBar.setValue(v);
                // Connection bars pass the ratio itself to UiUtils to choose the style.
                UiUtils.setProgressStyle(progressBar, v);
            }
            progressBar.setVisible(maxValue != 0);
        } else {
            if (maxValue != 0) {
                final float v = (float) currentUsage / maxValue;
                progressBar.setValue(v);
                // CPU bars use only two styles: 0f when usage is within the limit (4 of 4
                // included), and 1f when it is above the limit, as with 6 of 4.
                if (currentUsage <= maxValue) {
                    UiUtils.setProgressStyle(progressBar, 0f);
                } else {
                    UiUtils.setProgressStyle(progressBar, 1f);
                }
            }

            progressBar.setVisible(maxValue != 0);
        }
    }
}
