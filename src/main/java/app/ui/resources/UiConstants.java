/*
 * Holds shared, unchanging UI values: date-time patterns with the formatters built from them, CSS
 * class names, element ids, user-visible label text and small boxed Integer positions. The class
 * has no behaviour; every member is public static final and is set once when the class loads. The
 * three formatters are built during that class initialisation, so an invalid pattern would throw
 * IllegalArgumentException there and make the first use of any member of this class fail. Several
 * constants share identical text on purpose, so each can be changed without affecting the others.
 */
package app.ui.resources;

import java.time.format.DateTimeFormatter;

/**
 * Has only static members and no explicit constructor, so instances carry no state.
 */
public class UiConstants {

  /**
   * A single lowercase token, kept apart from windowTitle, which holds the longer human-readable
   * title.
   */
  public static final String appName = "hivemq";

  /**
   * Letter case matters in this pattern: MM is the month (01 to 12) and mm the minutes, HH is the
   * 24-hour hour (00 to 23, so no AM/PM marker), and yyyy is the four-digit year; swapping MM and
   * mm would print the month where the minutes belong.
   */
  public static final String dateTimePattern = "yyyy-MM-dd HH:mm:ss";
  /**
   * SSS adds a three-digit fraction of the second; extra precision is cut off, not rounded, so a
   * value with 123,987,000 nanoseconds prints as .123.
   */
  public static final String dateTimeMillisPattern = "yyyy-MM-dd HH:mm:ss.SSS";
  /**
   * Same fields as dateTimeMillisPattern with slashes in the date part, so text written with
   * hyphens will not parse against it.
   */
  public static final String slashDateTimeMillisPattern = "yyyy/MM/dd HH:mm:ss.SSS";
  /**
   * DateTimeFormatter is immutable and thread-safe, so one static instance can serve every caller
   * at once. It needs both date and time fields: LocalDateTime and ZonedDateTime format fine,
   * while a bare Instant or LocalDate throws UnsupportedTemporalTypeException. The pattern has no
   * zone, so any zone in the value is not printed.
   */
  public static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter
      .ofPattern(dateTimePattern);
  /**
   * When parsing, SSS needs exactly three fraction digits, so text ending in ".12" fails with
   * DateTimeParseException, while ".120" is accepted.
   */
  public static final DateTimeFormatter dateTimeMillisFormatter = DateTimeFormatter
      .ofPattern(dateTimeMillisPattern);
  /**
   * Built from the slash pattern, so it formats and parses only the slash-separated form.
   */
  public static final DateTimeFormatter slashDateTimeMillisFormatter = DateTimeFormatter
      .ofPattern(slashDateTimeMillisPattern);

  /**
   * Human-readable title text, separate from the shorter appName token.
   */
  public static final String windowTitle = "Example Broker Console";

  // style
  public static final String uiStyle = "hmq-ui";
  /**
   * Each value from here on is a CSS class name; renaming a value without changing the matching
   * stylesheet selector leaves the affected elements unstyled.
   */
  public static final String mainStyle = "hmq-main";
  public static final String loginStyle = "hmq-login";
  public static final String loginFormStyle = "hmq-login-form";
  public static final String loginLinksStyle = "hmq-login-links";
  public static final String loginButtonStyle = "hmq-login-button";
  public static final String loginDocuLinkStyle = "hmq-login-docu-link";
  public static final String loginLogoStyle = "hmq-login-logo";
  public static final String loginVersionStyle = "hmq-login-version";
  public static final String loginErrorStyle = "hmq-login-error";
  /**
   * A separate class from loginErrorStyle, so the two error presentations can be styled
   * independently.
   */
  public static final String enhancedLoginErrorStyle = "hmq-enhanced-login-error";
  public static final String loginNoLoginStyle = "hmq-login-no-login";
  public static final String menuStyle = "hmq-menu";
  public static final String sidebarStyle = "hmq-sidebar";
  public static final String menuItemStyle = "hmq-menu-item";
  public static final String subMenuItemStyle = "hmq-sub-menu-item";
  public static final String menuItemsStyle = "hmq-menu-items";
  public static final String menuHelpStyle = "hmq-menu-help";
  /**
   * Unlike its neighbours, this class has no hmq- prefix, so any stylesheet rule for a bare
   * selected class matches it as well.
   */
  public static final String selectedStyle = "selected";
  public static final String versionStyle = "hmq-version";
  public static final String horizontalLineStyle = "hmq-horizontal-line";
  public static final String marginedHorizontalLineStyle = "hmq-margined-horizontal-line";
  public static final String logoStyle = "hmq-logo";
  public static final String headerStyle = "hmq-header";
  public static final String headerContentStyle = "hmq-header-content";
  public static final String logoutButtonStyle = "hmq-logout-button";
  public static final String logoutUsernameStyle = "hmq-logout-username";
  public static final String helpStyle = "hmq-help";
  /**
   * The close-button, popup and show-more classes below all follow the hmq-<area>-<part> naming
   * scheme.
   */
  public static final String closeWindowButtonWithTextStyle = "hmq-close-window-button-with-text";
  public static final String popupTextareaStyle = "hmq-popup-textarea";
  public static final String popupHeadStyle = "hmq-popup-head";
  public static final String popupTitleStyle = "hmq-popup-title";
  public static final String popupLayoutStyle = "hmq-popup-layout";
  public static final String popupContentStyle = "hmq-popup-content";
  public static final String popupCertificateStyle = "hmq-popup-certificate";
  public static final String showMoreStyle = "hmq-show-more";
  public static final String showMoreContentStyle = "hmq-show-more-content";
  /**
   * The confirm-window classes split the yes and no buttons into separate classes, so each button
   * can be styled on its own.
   */
  public static final String confirmYesStyle = "hmq-confirm-yes";
  public static final String confirmNoStyle = "hmq-confirm-no";
  public static final String confirmButtonsStyle = "hmq-confirm-buttons";
  public static final String confirmInfoStyle = "hmq-confirm-info";
  public static final String confirmWindowStyle = "hmq-confirm-window";
  public static final String helpListStyle = "hmq-help-list";
  public static final String helpImageStyle = "hmq-help-image";
  public static final String helpIconWithTextStyle = "hmq-help-icon-with-text";
  public static final String helpIconStyle = "hmq-help-icon";
  public static final String unsavedCheckStyle = "hmq-unsaved-check";
  public static final String titleStyle = "hmq-title";
  public static final String subTitleStyle = "hmq-sub-title";
  public static final String topSubTitleStyle = "hmq-top-sub-title";
  public static final String rootStyle = "hmq-root";
  public static final String keyStyle = "hmq-key";
  public static final String valueStyle = "hmq-value";
  public static final String subInfoStyle = "hmq-sub-info";
  public static final String infoHeadingStyle = "hmq-info-heading";
  public static final String noStylesStyle = "hmq-no-styles";
  /**
   * Several loading-related classes exist further down (loadingProgressBarStyle,
   * loadingProgressStyle, eventsLoadingStyle); each is a distinct name, and styling one does not
   * affect the others.
   */
  public static final String loadingStyle = "hmq-loading";
  public static final String contentStyle = "hmq-content";
  public static final String contentErrorStyle = "hmq-content-error";
  public static final String viewContentStyle = "hmq-view-content";
  public static final String contentClientTableStyle = "hmq-content-client-table";
  public static final String contentClientEventTableStyle = "hmq-content-client-event-table";
  public static final String contentRetainedTableStyle = "hmq-content-retained-table";
  public static final String contentSharedSubscriptionTableStyle = "hmq-content-shared-subscription-table";
  public static final String contentClientTopVerticalStyle = "hmq-content-client-top-vertical";
  public static final String contentClientTopHorizontalStyle = "hmq-content-client-top-horizontal";
  public static final String iconTextWarningStyle = "hmq-icon-text-warning";
  public static final String loadingProgressBarStyle = "hmq-loading-progress-bar";
  public static final String loadingProgressBarLayoutStyle = "hmq-loading-progress-bar-layout";
  /**
   * Input classes are independent names; an element can carry several of them at once, and when
   * rules conflict the stylesheet's cascade decides which wins.
   */
  public static final String inputFieldStyle = "hmq-input-field";
  public static final String invalidFieldStyle = "hmq-invalid-field";
  public static final String invalidInputStyle = "hmq-invalid-input";
  public static final String roundInputStyle = "hmq-round-input";
  public static final String noRadiusInputFieldStyle = "hmq-no-radius-input-field";
  public static final String disabledFieldStyle = "hmq-disabled-field";
  /**
   * The good and bad value classes are separate names, so switching an element between them means
   * removing one class and adding the other; with both present, both sets of rules apply.
   */
  public static final String goodValueStyle = "hmq-good-value";
  public static final String badValueStyle = "hmq-bad-value";
  public static final String tableLinkButtonStyle = "hmq-table-link-button";
  public static final String filterGridStyle = "hmq-filter-grid";
  public static final String loadingProgressStyle = "hmq-loading-progress";
  public static final String loadingRefreshInfoStyle = "hmq-loading-refresh-info";
  public static final String loadingTakeTimeInfoStyle = "hmq-loading-take-time-info";
  public static final String clientsSnapshotInfoStyle = "hmq-clients-snapshot-info";
  public static final String clientsSnapshotTimestampStyle = "hmq-clients-snapshot-timestamp";
  public static final String clientsRefreshButtonStyle = "hmq-clients-refresh-button";
  public static final String contentComboboxStyle = "hmq-content-combobox";
  public static final String contentButtonStyle = "hmq-content-button";
  public static final String contentLinkButtonStyle = "hmq-content-link-button";
  public static final String contentHeadButtonStyle = "hmq-content-head-button";
  /**
   * First and second head-button classes are separate from contentHeadButtonStyle, so one element
   * can carry the shared class plus its position class.
   */
  public static final String contentHeadButtonFirstStyle = "hmq-content-head-button-first";
  public static final String contentHeadButtonSecondStyle = "hmq-content-head-button-second";
  public static final String linkButtonStyle = "hmq-link-button";
  public static final String linkButtonSmallStyle = "hmq-link-button-small";
  public static final String contentButtonIconOnlyStyle = "hmq-content-button-icon-only";
  public static final String tableButtonStyle = "hmq-table-button";
  public static final String emptyTableStyle = "hmq-empty-table";
  public static final String clientsRefreshInfoStyle = "hmq-clients-refresh-info";
  /**
   * The label and border classes come in good, warning and error variants that share a naming
   * pattern, which keeps matching selectors easy to find in the stylesheet.
   */
  public static final String goodLabelStyle = "hmq-good-label";
  public static final String infoLabelStyle = "hmq-info-label";
  public static final String warningLabelStyle = "hmq-warning-label";
  public static final String warningLabelCenteredStyle = "hmq-warning-label-centered";
  public static final String errorLabelStyle = "hmq-error-label";
  public static final String normalLabelStyle = "hmq-normal-label";
  public static final String validationLabelStyle = "hmq-validation-label";
  public static final String warningLayoutStyle = "hmq-warning-layout";
  public static final String goodBorderStyle = "hmq-good-border";
  public static final String warningBorderStyle = "hmq-warning-border";
  public static final String errorBorderStyle = "hmq-error-border";
  public static final String redBorderButtonStyle = "hmq-red-border-button";
  public static final String nothingAvailableStyle = "hmq-nothing-available";
  public static final String queueSizeExceededStyle = "hmq-queue-size-exceeded";
  /**
   * Client detail classes use the hmq-client-detail- or hmq-client-header- prefixes; the prev and
   * next button classes below share the detail prefix.
   */
  public static final String clientDetailHeadingStyle = "hmq-client-detail-heading";
  public static final String clientDetailHeadingInfoStyle = "hmq-client-detail-heading-info";
  public static final String clientHeaderTopInfoStyle = "hmq-client-header-top-info";
  public static final String clientHeaderSubInfoStyle = "hmq-client-header-sub-info";
  public static final String refreshPageButtonStyle = "hmq-refresh-page-button";
  public static final String disconnectClientButtonStyle = "hmq-disconnect-client-button";
  public static final String invalidateSessionButtonStyle = "hmq-invalidate-session-button";
  public static final String invalidateSessionPopupStyle = "hmq-invalidate-session-popup";
  /**
   * Each detail table below has the same four-part scheme: a table class, a row class, a head-row
   * class and, for subscription tables, an add-new class. A new table should follow the same
   * pattern.
   */
  public static final String clientSubscriptionsTableStyle = "hmq-client-subscriptions-table";
  public static final String clientSubscriptionsTableRowStyle = "hmq-client-subscriptions-table-row";
  public static final String clientSubscriptionsTableHeadRowStyle = "hmq-client-subscriptions-table-head-row";
  public static final String clientSubscriptionsAddNewStyle = "hmq-client-subscriptions-add-new";
  public static final String clientSharedSubscriptionsTableStyle = "hmq-client-shared-subscriptions-table";
  public static final String clientSharedSubscriptionsTableRowStyle = "hmq-client-shared-subscriptions-table-row";
  public static final String clientSharedSubscriptionsTableHeadRowStyle = "hmq-client-shared-subscriptions-table-head-row";
  public static final String clientSharedSubscriptionsAddNewStyle = "hmq-client-shared-subscriptions-add-new";
  public static final String clientDetailInvalidFieldStyle = "hmq-client-detail-invalid-field";
  public static final String clientDetailPrevButtonStyle = "hmq-client-detail-prev-button";
  public static final String clientDetailNextButtonStyle = "hmq-client-detail-next-button";
  public static final String clientSessionAttributesTableStyle = "hmq-client-session-attributes-table";
  public static final String clientSessionAttributesTableRowStyle = "hmq-client-session-attributes-table-row";
  public static final String clientSessionAttributesTableHeadRowStyle = "hmq-client-session-attributes-table-head-row";
  public static final String subscriptionClientsTableStyle = "hmq-subscription-clients-table";
  public static final String subscriptionClientsTableRowStyle = "hmq-subscription-clients-table-row";
  public static final String subscriptionClientsTableHeadRowStyle = "hmq-subscription-clients-table-head-row";
  public static final String eventsLoadingStyle = "hmq-events-loading";
  /**
   * The size variants are separate classes from paginationButtonStyle, so a button can combine the
   * base class with one size class.
   */
  public static final String paginationButtonStyle = "hmq-pagination-button";
  public static final String paginationButtonSmallStyle = "hmq-pagination-button-small";
  public static final String paginationButtonMediumStyle = "hmq-pagination-button-medium";
  public static final String paginationButtonLargeStyle = "hmq-pagination-button-large";
  public static final String paginationButtonExtraLargeStyle = "hmq-pagination-button-extra-large";
  public static final String paginationStyle = "hmq-pagination";
  /**
   * Position classes (last, one, previous, next) are separate names that can be added next to the
   * base pagination button class.
   */
  public static final String paginationButtonLastStyle = "hmq-pagination-button-last";
  public static final String paginationButtonOneStyle = "hmq-pagination-button-one";
  public static final String paginationButtonPreviousStyle = "hmq-pagination-button-previous";
  public static final String paginationButtonNextStyle = "hmq-pagination-button-next";
  public static final String paginationPageInfoStyle = "hmq-pagination-pageinfo";
  public static final String paginationMaxPerPageStyle = "hmq-pagination-max-per-page";
  public static final String paginationNoEntriesStyle = "hmq-pagination-no-entries";

  /**
   * User-visible text, not class names; editing a value changes only the wording shown.
   */
  public static final String clientIdLabel = "Client ID";
  public static final String connectedLabel = "Connected";
  public static final String nodeLabel = "Node";
  public static final String usernameLabel = "Username";
  public static final String ipAddressLabel = "IP Address";
  public static final String queueSizeLabel = "Queue Size";
  public static final String currentLabel = "Current";
  public static final String maximumLabel = "Maximum";

  /**
   * These are boxed Integer constants. Compare them with equals or by unboxing; == between two
   * Integer objects gives the expected result here only because values from -128 to 127 come from
   * the Integer cache.
   */
  public static final Integer zeroIndex = 0;
  public static final Integer oneIndex = 1;
  public static final Integer twoIndex = 2;
  public static final Integer threeIndex = 3;
  public static final Integer fourIndex = 4;
  public static final Integer fiveIndex = 5;

  /**
   * More user-visible text, with the same single-word style as the labels above.
   */
  public static final String timestampLabel = "Timestamp";
  public static final String eventLabel = "Event";
  public static final String detailLabel = "Detail";
  public static final String fromLabel = "From";
  public static final String toLabel = "To";

  // style
  public static final String messageLabelStyle = "hmq-message-label";
  /**
   * Style classes resume here after the label and index constants.
   */
  public static final String connectedStyle = "hmq-connected";
  public static final String notConnectedStyle = "hmq-not-connected";
  public static final String legendStyle = "hmq-legend";
  /**
   * Holds the same class text as legendStyle, so either constant applies the same class.
   */
  public static final String legendStyleAlt = "hmq-legend";
  public static final String legendHeadStyle = "hmq-legend-head";
  public static final String legendTextStyle = "hmq-legend-text";
  /**
   * Short and long legend text classes are alternatives to legendTextStyle, not additions to it.
   */
  public static final String legendTextShortStyle = "hmq-legend-text-short";
  public static final String legendTextLongStyle = "hmq-legend-text-long";
  public static final String clientIconStyle = "hmq-client-icon";
  public static final String clientIconSmallStyle = "hmq-client-icon-small";
  public static final String clientIconRedStyle = "hmq-client-icon-red";
  public static final String clientIconGreenStyle = "hmq-client-icon-green";
  public static final String clientsHelpHeadStyle = "hmq-clients-help-head";
  public static final String clientsHelpTextStyle = "hmq-clients-help-text";
  public static final String chartStyle = "hmq-chart";

  /**
   * User-visible text; the values match the field names, with no spaces.
   */
  public static final String clientLabel = "Client";
  public static final String telmeLinLabel = "TelmeLin";
  /**
   * Written without a space, unlike the multi-word labels elsewhere in this class.
   */
  public static final String sharedSubscriptionLabel = "SharedSubscription";

  public static final String dashboardStyle = "hmq-dashboard";
  public static final String dashboardTabStyle = "hmq-dashboard-tab";
  public static final String dashboardTabNameStyle = "hmq-dashboard-tab-name";
  public static final String dashboardSelectedTabStyle = "hmq-dashboard-selected-tab";
  /**
   * Each value here holds two class names separated by a space. Used as a class attribute, it
   * gives the element both the shared tab class and a per-tab class, so rules for the shared class
   * apply to every tab while the second name targets one tab.
   */
  public static final String dashboardTabConnectionsStyle = "hmq-dashboard-tab connections";
  public static final String dashboardTabIncomingStyle = "hmq-dashboard-tab incoming";
  public static final String dashboardTabOutgoingStyle = "hmq-dashboard-tab outgoing";
  public static final String dashboardTabSubscriptionsStyle = "hmq-dashboard-tab subscriptions";
  public static final String dashboardTabRetainedStyle = "hmq-dashboard-tab retained";
  public static final String dashboardTabQueuedStyle = "hmq-dashboard-tab queued";
  public static final String dashboardTabNodesStyle = "hmq-dashboard-tab nodes";
  public static final String dashboardTopStyle = "hmq-dashboard-top";
  public static final String dashboardMiddleStyle = "hmq-dashboard-middle";
  public static final String dashboardGraphStyle = "hmq-dashboard-graph";
  /**
   * These values all start with hmq-dashboard-attention-log- even though the field names leave out
   * the dashboard part.
   */
  public static final String attentionLogStyle = "hmq-dashboard-attention-log";
  public static final String attentionLogTableHeaderStyle = "hmq-dashboard-attention-log-table-header";
  public static final String attentionLogTableCellStyle = "hmq-dashboard-attention-log-table-cell";
  public static final String attentionLogEntryStyle = "hmq-dashboard-attention-log-entry";
  public static final String attentionLogLogoStyle = "hmq-dashboard-attention-log-logo";
  public static final String attentionLogGettingStartedStyle = "hmq-dashboard-attention-log-getting-started";
  public static final String attentionLogStartStyle = "hmq-dashboard-attention-log-start";
  public static final String attentionLogLearnStyle = "hmq-dashboard-attention-log-learn";
  public static final String attentionLogLibrariesStyle = "hmq-dashboard-attention-log-libraries";
  public static final String dashboardNodeStatisticsStyle = "hmq-dashboard-node-statistics";
  public static final String dashboardBottomStyle = "hmq-dashboard-bottom";
  public static final String resetZoomButtonStyle = "hmq-reset-zoom-button";
  public static final String dashboardStatTabStyle = "hmq-dashboard-stat-tab";
  public static final String dashboardStatTabRightStyle = "hmq-dashboard-stat-tab-right";
  public static final String dashboardStatTabMiddleStyle = "hmq-dashboard-stat-tab-middle";
  public static final String dashboardStatTabLeftStyle = "hmq-dashboard-stat-tab-left";
  public static final String dashboardAtTheMomentStyle = "hmq-dashboard-at-the-moment";
  /**
   * Unlike the surrounding classes, these have no hmq- prefix and end in a digit that is part of
   * the class name.
   */
  public static final String topicValidation0Style = "topic-validation-0";
  public static final String topicValidation1Style = "topic-validation-1";
  public static final String groupValidation0Style = "group-validation-0";

  /**
   * Element ids rather than class names: in HTML an id is meant to identify one element per page,
   * and a lookup by id returns a single element.
   */
  public static final String clientTableId = "client-table";
  public static final String clientIdFilterId = "clientId-filter";
  public static final String connectedFilterId = "connected-filter";
  public static final String usernameFilterId = "username-filter";
  public static final String ipAddressFilterId = "ip-address-filter";
  public static final String retainedTableId = "retained-table";
  public static final String topicFilterId = "topic-filter";
  public static final String sharedSubscriptionTableId = "shared-subscription-table";
  /**
   * A separate constant with the same text as topicFilterId.
   */
  public static final String topicFilterAltId = "topic-filter";
  public static final String clientEventsTableId = "client-events-table";
  public static final String fromFilterId = "from-filter";
  public static final String toFilterId = "to-filter";
  public static final String eventFilterId = "event-filter";
  public static final String detailFilterId = "detail-filter";
  /**
   * Menu entry ids use the <view>-menu-entry form; more entries of the same form follow below.
   */
  public static final String dashboardMenuEntryId = "dashboard-menu-entry";
  public static final String clientsMenuEntryId = "clients-menu-entry";
  public static final String retainedMessagesMenuEntryId = "retained-messages-menu-entry";
  public static final String subscriptionsMenuEntryId = "subscriptions-menu-entry";
  public static final String sharedSubscriptionsMenuEntryId = "shared-subscriptions-menu-entry";
  /**
   * Style classes resume here, between the id constants.
   */
  public static final String dashboardLicenseInfoStyle = "hmq-dashboard-license-info";
  public static final String dashboardLicenseLayoutStyle = "hmq-dashboard-license-layout";
  public static final String chartTitleStyle = "hmq-chart-title";
  public static final String tableWithFilterTitleStyle = "hmq-table-with-filter-title";
  public static final String contentMessageDropTableStyle = "hmq-content-message-drop-table";
  public static final String contentLicenseStyle = "hmq-content-license";
  public static final String licenseSubTitleStyle = "hmq-license-sub-title";
  public static final String subTitleNotFirstStyle = "hmq-sub-title-not-first";
  public static final String contentLicenseInformationStyle = "hmq-content-license-information";
  public static final String contentLicenseInformationLayoutStyle = "hmq-content-license-information-layout";
  /**
   * Trace classes share the hmq-trace- prefix, and the download popup ones extend it with
   * download-popup-.
   */
  public static final String popupSaveTraceStyle = "hmq-popup-save-trace";
  public static final String traceTableStyle = "hmq-trace-table";
  public static final String traceBasicSettingsStyle = "hmq-trace-basic-settings";
  public static final String traceFiltersStyle = "hmq-trace-filters";
  public static final String traceClientIdFiltersLayoutStyle = "hmq-trace-client-id-filters-layout";
  public static final String traceTopicFiltersLayoutStyle = "hmq-trace-topic-filters-layout";
  public static final String traceFilterClientIdStyle = "hmq-trace-filter-client-id";
  public static final String traceFilterTopicStyle = "hmq-trace-filter-topic";
  public static final String traceContentsStyle = "hmq-trace-contents";
  public static final String traceContentsCheckboxStyle = "hmq-trace-contents-checkbox";
  public static final String traceStateValueStyle = "hmq-trace-state-value";
  public static final String traceStateKeyStyle = "hmq-trace-state-key";
  public static final String traceFinishedTracesTitleStyle = "hmq-trace-finished-traces-title";
  /**
   * Progress-state classes are separate names, so an element shows a different state by swapping
   * one class for another.
   */
  public static final String traceZipProgressStyle = "hmq-trace-zip-progress";
  public static final String traceRequestingInProgressStyle = "hmq-trace-requesting-in-progress";
  public static final String traceZipInProgressStyle = "hmq-trace-zip-in-progress";
  public static final String traceZipSuccessfulStyle = "hmq-trace-zip-successful";
  public static final String traceDownloadPopupStyle = "hmq-trace-download-popup";
  public static final String traceDownloadPopupLoadingStyle = "hmq-trace-download-popup-loading";
  public static final String traceDownloadPopupInfoStyle = "hmq-trace-download-popup-info";
  public static final String traceDownloadPopupInfoKeyStyle = "hmq-trace-download-popup-info-key";
  public static final String traceDownloadPopupInfoValueStyle = "hmq-trace-download-popup-info-value";

  /**
   * User-visible text for trace views.
   */
  public static final String stateLabel = "State";
  public static final String nameLabel = "Name";
  public static final String startLabel = "Start";
  public static final String endLabel = "End";
  /**
   * Written without a space, so it differs in text from clientIdLabel; the two can be changed
   * independently.
   */
  public static final String clientIdTraceLabel = "ClientID";

  /**
   * User-visible text; several of these strings appear again in the shared-subscription labels
   * further down.
   */
  public static final String firstBrabeVexLabel = "First Dropped Message";
  public static final String lastBrabeVexLabel = "Last Dropped Message";
  public static final String internalErrorLabel = "Internal Error";
  /**
   * Its wording differs from sharedSubscriptionMessageQueueFullLabel, the only shared-subscription
   * counterpart whose text is not identical.
   */
  public static final String clientMessageQueueFullLabel = "Client Message Queue Full";
  public static final String extensionPreventedLabel = "Extension Prevented";
  public static final String qos0MemoryExceededLabel = "QoS 0 Memory Exceeded";
  public static final String qos0ChannelNotWritableLabel = "QoS 0 Channel Not Writable";
  public static final String maximumPacketSizeExceededLabel = "Maximum Packet Size Exceeded";

  /**
   * Same text as topicColumnLabel and retainedTopicLabel further down; the three are separate
   * constants that can change independently.
   */
  public static final String topicLabel = "Topic";
  /**
   * Same text as firstBrabeVexLabel, kept as a separate constant so the shared-subscription
   * table can be relabelled without touching the client table.
   */
  public static final String firstBrabeVexSharedLabel = "First Dropped Message";
  /**
   * Like the constant above, each of these mirrors a client-table label with identical text, apart
   * from the queue-full entry.
   */
  public static final String lastBrabeVexSharedLabel = "Last Dropped Message";
  public static final String internalErrorSharedLabel = "Internal Error";
  public static final String sharedSubscriptionMessageQueueFullLabel = "Shared Subscription Message Queue Full";
  public static final String qos0MemoryExceededSharedLabel = "QoS 0 Memory Exceeded";

  /**
   * Unlike the other id constants, this one carries the hmq- prefix used by the class names.
   */
  public static final String brabeVexTableFilterId = "hmq-dropped-message-table-filter";

  /**
   * The group-table counterpart of brabeVexTableFilterId, with a value that differs only in the
   * added group part.
   */
  public static final String brabeVexGroupTableFilterId = "hmq-dropped-message-group-table-filter";

  /**
   * Same <view>-menu-entry id form as the menu ids above.
   */
  public static final String licenseMenuEntryId = "license-menu-entry";
  public static final String traceMenuEntryId = "trace-menu-entry";
  public static final String analyticsMenuEntryId = "analytics-menu-entry";
  public static final String adminMenuEntryId = "admin-menu-entry";

  /**
   * Backup classes share the hmq-backup- prefix, except abortBackupButtonStyle, which puts the
   * action first.
   */
  public static final String backupStyle = "hmq-backup";
  public static final String backupProgressbarStyle = "hmq-backup-progressbar";
  public static final String backupInProgressLayoutStyle = "hmq-backup-in-progress-layout";
  public static final String backupPreparedSuccessfulStyle = "hmq-backup-prepared-successful";
  public static final String abortBackupButtonStyle = "hmq-abort-backup-button";
  public static final String backupTableStyle = "hmq-backup-table";

  /**
   * Import classes share the hmq-import- prefix; the fake upload layout and the real upload layout
   * are separate class names.
   */
  public static final String importContentStyle = "hmq-import-content";
  public static final String importUploadLayoutStyle = "hmq-import-upload-layout";
  public static final String importUploadStyle = "hmq-import-upload";
  public static final String importUploadInfoStyle = "hmq-import-upload-info";
  public static final String importUploadFileStyle = "hmq-import-upload-file";
  public static final String importFakeUploadLayoutStyle = "hmq-import-fake-upload-layout";
  public static final String importUploadButtonStyle = "hmq-import-upload-button";
  public static final String importInProgressLayoutStyle = "hmq-import-in-progress-layout";

  /**
   * User-visible text.
   */
  public static final String startDateLabel = "Start Date";
  public static final String compressedSizeLabel = "Compressed Size";
  public static final String actionsLabel = "Actions";
  /**
   * A class name placed among the labels; its value uses the hmq-login- prefix like the login
   * classes near the top.
   */
  public static final String loginProgressLayoutStyle = "hmq-login-progress-layout";

  // retained messages
  public static final String topicColumnLabel = "Topic";
  public static final String creationDateLabel = "Creation Date";
  public static final String payloadSizeLabel = "Payload Size";

  /**
   * Zero-based positions stored as boxed Integers; the same comparison rule as for zeroIndex
   * applies.
   */
  public static final Integer retainedTabZero = 0;
  public static final Integer retainedTabOne = 1;
  public static final Integer retainedTabTwo = 2;

  /**
   * Retained detail classes mirror the client detail heading pair, using the hmq-retained-detail-
   * prefix.
   */
  public static final String showPayloadButtonStyle = "hmq-show-payload-button";
  public static final String retainedDetailHeadingStyle = "hmq-retained-detail-heading";
  public static final String retainedDetailHeadingInfoStyle = "hmq-retained-detail-heading-info";
  /**
   * Same texts as topicLabel and queueSizeLabel, kept separate so the retained view can change its
   * wording alone.
   */
  public static final String retainedTopicLabel = "Topic";
  public static final String retainedQueueSizeLabel = "Queue Size";

  // shared subscriptions
  public static final Integer sharedTabZero = 0;
  public static final Integer sharedTabOne = 1;
  /**
   * The heading and heading-info pair follows the same naming as the client and retained detail
   * headings.
   */
  public static final String sharedSubscriptionDetailHeadingStyle = "hmq-shared-subscription-detail-heading";
  public static final String sharedSubscriptionDetailHeadingInfoStyle = "hmq-shared-subscription-detail-heading-info";

}
