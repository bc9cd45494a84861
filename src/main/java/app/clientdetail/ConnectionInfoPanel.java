/*
 * Builds a read-only panel showing a client's TLS details and Last Will for the client detail
 * view, from the results passed to the constructor. The constructor unpacks each result into a
 * nullable details object and a flag that is true only when the result is non-null and reports
 * success, then builds the UI once. Each section is added only if the user's role passes the
 * matching permission check, so the panel can end up empty. Inside each section, a heading with a
 * help component is followed by either alternating key/value rows or a single "not available"
 * label.
 */
package app.clientdetail;

import app.core.UiUtils;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import clients.ClientDetailResult;
import clients.ConnectionDetails;
import clients.ConnectionResult;
import clients.Config;
import app.controlcenter.ControlCenterService;
import auth.PermissionChecks;
import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;
import ui.popup.PopupWindow;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.x509.Certificate;

/**
 * Panel that displays connection-related information.
 * Responsible for:
 * <ul>
 *   <li>Displaying TLS connection details</li>
 *   <li>Displaying Last Will information</li>
 * </ul>
 */
class ConnectionInfoPanel extends VerticalLayout{
    @NotNull private final DetailViewUtils detailView;
    /**
     * Will details taken from the connection result; also supplies the client id used in the TLS
     * certificate inspection message.
     */
    @Nullable  private final ConnectionDetails lastWill;
    @Nullable private final Config tlsInfo;
    /**
     * True only when the client detail result was non-null and successful; checked before any TLS
     * field is read.
     */
    private final boolean hasTls;
    /**
     * True only when the connection result was non-null and successful; guards every Last Will
     * row.
     */
    private final boolean hasLastWill;
    @NotNull private final ControlCenterService controlCenterService;
    @NotNull private final String userRole;

    /**
     * Creates a new connection info panel.
     *
     * @param clientDetails the client details
     * @param detailView the detail view model
     */
    ConnectionInfoPanel(@Nullable final ClientDetailResult clientDetails,
                        @NotNull final DetailViewUtils detailView,
                        @Nullable final ConnectionResult lastWill,
                        @NotNull final ControlCenterService controlCenterService,
                        @NotNull final String userRole) {
        this.controlCenterService = controlCenterService;
        this.userRole = userRole;
        setSpacing(false);
        setMargin(false);
        // Details are kept even for an unsuccessful result; the success flag decides whether they
        // are shown.
        this.tlsInfo = clientDetails != null ? clientDetails.getDetails() : null;
        this.hasTls = clientDetails != null && clientDetails.isSuccessful();
        this.detailView = detailView;
        this.lastWill = lastWill != null ? lastWill.getDetails() : null;
        this.hasLastWill = lastWill != null && lastWill.isSuccessful();
        // Runs last, because the section builders read the fields assigned above.
        buildContent();
    }

    /**
     * Builds the TLS and Last Will sections.
     */
    private void buildContent() {
        // Turns spacing on between the TLS and Last Will sections, overriding the constructor's
        // earlier setting.
        setSpacing(true);

        // The TLS section is gated by the client-id permission, not by a TLS-specific one.
        if (PermissionChecks.canSeeClientId(controlCenterService, userRole)) {
            final VerticalLayout tlsLayout = buildTlsSection();
            addComponent(tlsLayout);
        }
        if (PermissionChecks.canSeeWill(controlCenterService, userRole)) {
            final VerticalLayout willLayout = buildLastWillSection();
            addComponent(willLayout);
        }
    }

    /**
     * Builds the TLS section.
     */
    private @NotNull VerticalLayout buildTlsSection() {
        final VerticalLayout tlsLayout = new StyledVerticalLayout();
        tlsLayout.setSpacing(false);
        tlsLayout.setMargin(false);

        final HorizontalLayout tlsHeadingLayout = new StyledHorizontalLayout();
        tlsHeadingLayout.setStyleName("hmq-info-heading");
        tlsHeadingLayout.setSpacing(false);
        tlsHeadingLayout.setMargin(false);

        final Label tlsInformationLabel = new Label("TLS");
        tlsHeadingLayout.addComponents(tlsInformationLabel, detailView.buildTlsHelp());
        tlsLayout.addComponent(tlsHeadingLayout);

        // The success flag is checked first, so the details' own TLS flag is read only for a
        // successful result.
        if (hasTls && tlsInfo.hasTls()) {
            addTlsRows(tlsLayout);
        } else {
            final Label noTlsInformationLabel = new Label("No TLS Information Available");
            noTlsInformationLabel.setStyleName("hmq-key");
            tlsLayout.addComponent(noTlsInformationLabel);
        }

        return tlsLayout;
    }

    /**
     * Adds TLS information rows.
     */
    private void addTlsRows(@NotNull final VerticalLayout tlsLayout) {
        final Label tlsVersionLabelKey = new Label("TLS Version");
        final Label cipherSuiteLabelKey = new Label("Cipher Suite");
        final Label x509KeyLabelKey = new Label("X.509 client certificate");

        tlsVersionLabelKey.setStyleName("hmq-key");
        cipherSuiteLabelKey.setStyleName("hmq-key");
        x509KeyLabelKey.setStyleName("hmq-key");

        // BouncyCastle returns null here for a null input, which leads to the "Not Present" value
        // and no popup below.
        final Certificate certificate = Certificate.getInstance(tlsInfo.getCertificate());

        final Label tlsVersionLabelValue = new Label(tlsInfo.getTlsVersion());
        final PopupWindow popupWindowCipher = detailView.createTextPopup("Cipher Suite", tlsInfo.getCipherSuite());
        // No certificate popup is built when there is no certificate, so the linked component gets
        // null.
        final PopupWindow popupWindowCert = certificate != null ? detailView.createCertificatePopup(certificate) : null;

        // A value longer than 25 characters is abbreviated and gets a "(show more)" link; for
        // example, a 30-character suite shows its first 22 characters plus "...". The 25 in the
        // length test matches the abbreviation width, so the link appears exactly when text was
        // cut; a null suite shows "Not Set".
        final Component cipherSuiteComponent = tlsInfo.getCipherSuite() != null
                ? detailView.createLabelWithOptionalLink(
                tlsInfo.getCipherSuite().length() > 25,
                "(show more)",
                StringUtils.abbreviate(tlsInfo.getCipherSuite(), 25),
                popupWindowCipher)
                : new Label("Not Set");

        // The link is enabled only when a certificate was parsed; the last argument is the message
        // tied to opening it, naming the client id from the will details or an empty string.
        final Component certificateComponent = detailView.createLinkedValueComponent(
                certificate != null,
                "(show certificate)",
                certificate != null ? "Present" : "Not Present",
                popupWindowCert,
                "Inspected TLS certificate for client with id \"" + (lastWill != null ? lastWill.getClientId() : "") +"\"");

        tlsVersionLabelValue.setStyleName("hmq-value");
        cipherSuiteComponent.setStyleName("hmq-value");
        certificateComponent.setStyleName("hmq-value");

        // Keys and values alternate in this vertical layout, so each key label sits directly above
        // its value.
        tlsLayout.addComponents(tlsVersionLabelKey, tlsVersionLabelValue,
                cipherSuiteLabelKey, cipherSuiteComponent,
                x509KeyLabelKey, certificateComponent);
    }

    /**
     * Builds the Last Will section.
     */
    private @NotNull VerticalLayout buildLastWillSection() {
        final VerticalLayout lastWillLayout = new StyledVerticalLayout();
        // Extra style marking this as a sub-section below TLS.
        lastWillLayout.setStyleName("hmq-sub-info");
        lastWillLayout.setSpacing(false);
        lastWillLayout.setMargin(false);

        final HorizontalLayout lastWillHeadingLayout = new StyledHorizontalLayout();
        lastWillHeadingLayout.setStyleName("hmq-info-heading");
        lastWillHeadingLayout.setSpacing(false);
        lastWillHeadingLayout.setMargin(false);

        final Label lastWillInformationLabel = new Label("Last Will");
        lastWillHeadingLayout.addComponents(lastWillInformationLabel, detailView.buildWillHelp());
        lastWillLayout.addComponent(lastWillHeadingLayout);

        // The success flag is checked first, so the will details are dereferenced only when
        // present.
        if (hasLastWill && lastWill.hasWill()) {
            addLastWillRows(lastWillLayout);
        } else {
            final Label noLastWillLabel = new Label("No Last Will Available");
            noLastWillLabel.setStyleName("hmq-key");
            lastWillLayout.addComponent(noLastWillLabel);
        }

        return lastWillLayout;
    }

    /**
     * Adds Last Will information rows.
     */
    private void addLastWillRows(@NotNull final VerticalLayout lastWillLayout) {
        final Label willTopicLabelKey = new Label("Will Topic");
        final Label willQosLabelKey = new Label("Will QoS");
        final Label willRetainedLabelKey = new Label("Will Retained");
        final Label willPayloadLabelKey = new Label("Will Payload");

        willTopicLabelKey.setStyleName("hmq-key");
        willQosLabelKey.setStyleName("hmq-key");
        willRetainedLabelKey.setStyleName("hmq-key");
        willPayloadLabelKey.setStyleName("hmq-key");
        final Component willLabelValueTopic;
        // Without topic permission the topic is masked; otherwise it is abbreviated at 25
        // characters with a "(show more)" popup for longer topics.
        if (PermissionChecks.canSeeTopic(controlCenterService, userRole)) {
            final PopupWindow popupWindowTopic = detailView.createTextPopup("LWT Topic", lastWill.getWillTopic());
            willLabelValueTopic = detailView.createLabelWithOptionalLink(
                    lastWill.getWillTopic().length() > 25,
                    "(show more)",
                    StringUtils.abbreviate(lastWill.getWillTopic(), 25),
                    popupWindowTopic);
        } else {
            willLabelValueTopic = new Label("********");
        }

        // fromLevel may return null for a level it does not map, in which case a fallback text is
        // shown.
        final DetailViewUtils.QosLevel qosLevel = DetailViewUtils.QosLevel.fromLevel(Integer.valueOf(lastWill.getWillQos()));
        final String qosDetails = qosLevel != null ? qosLevel.toString() : "No quality of service set";
        final Label willQosLabelValue = new Label(qosDetails);
        final Label willRetainedLabelValue = new Label(lastWill.isWillRetained() ? "True" : "False");
        final Component willLabelValuePayload;
        // Without payload permission the payload is masked; otherwise the value shows the payload
        // size, and the popup link is enabled only for a non-empty payload.
        if (PermissionChecks.canSeePayload(controlCenterService, userRole)) {
             final byte[] payload = lastWill.getWillPayload();
             final PopupWindow popupWindowLwtPayload = detailView.createBytesPopup("LWT Payload", payload);
             // The final argument is the message tied to inspecting the payload, naming the client
             // id.
             willLabelValuePayload = detailView.createLinkedValueComponent(
                    payload.length > 0,
                    "(show payload)",
                    UiUtils.formatBytes(payload.length),
                    popupWindowLwtPayload,
                    "Inspected will payload for client with id \"" + lastWill.getClientId() +"\"");
        } else {
            willLabelValuePayload = new Label("********");
        }
        willLabelValueTopic.setStyleName("hmq-value");
        willQosLabelValue.setStyleName("hmq-value");
        willRetainedLabelValue.setStyleName("hmq-value");

        // Same alternating key/value order as the TLS rows: topic, QoS, retained, payload.
        lastWillLayout.addComponents(willTopicLabelKey, willLabelValueTopic,
                willQosLabelKey, willQosLabelValue,
                willRetainedLabelKey, willRetainedLabelValue,
                willPayloadLabelKey, willLabelValuePayload);
    }
}
