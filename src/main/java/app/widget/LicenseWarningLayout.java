/*
 * Full-width vertical block with a fixed title and an HTML status label whose style tracks a
 * StatusLevel. The level defaults to INFO. setLevel stores the level and restyles the label, and
 * callers set the label text through getStatusLabel.
 */
package app.widget;

import layouts.StyledVerticalLayout;

import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Label;

public class LicenseWarningLayout extends StyledVerticalLayout {

    private Label titleLabel;
    private Label statusLabel;
    private StatusLevel level;

    public LicenseWarningLayout() {
        this(StatusLevel.INFO);
    }

    public LicenseWarningLayout(StatusLevel level) {
        this.level = level;
        this.setStyleName("hmq-warning-layout");

        this.setWidth(100, Sizeable.Unit.PERCENTAGE);
        this.setMargin(true);

        buildContent();
    }

    /**
     * statusLabel must be created before setLevel runs, since setLevel writes its style; the level
     * from the constructor is applied here.
     */
    private void buildContent() {
        statusLabel = new Label();
        setLevel(level);
        // HTML mode lets callers put markup in the status text.
        statusLabel.setContentMode(ContentMode.HTML);

        titleLabel = new Label("License Warning");
        titleLabel.setStyleName("hmq-key");

        addComponent(titleLabel);
        addComponent(statusLabel);
    }

    /**
     * Sets the new status level and updates the
     * style of the status label.
     *
     * @param level to set
     */
    public void setLevel(final StatusLevel level) {
        this.level = level;
        // setStyleName replaces the previous level style, so only one level style is present at a
        // time. NORMAL has no case of its own and reaches the default.
        switch (level) {
            case GOOD:
                statusLabel.setStyleName("hmq-good-label");
                break;
            case INFO:
                statusLabel.setStyleName("hmq-info-label");
                break;
            case WARN:
                statusLabel.setStyleName("hmq-warning-label");
                break;
            case ERROR:
                statusLabel.setStyleName("hmq-error-label");
                break;
            default:
                statusLabel.setStyleName("hmq-normal-label");
                break;
        }
    }

    /**
     * @return the label which displays the status.
     */
    public Label getStatusLabel() {
        return statusLabel;
    }

    /**
     * @return the current status level.
     */
    public StatusLevel getLevel() {
        return level;
    }

    public Label getTitleLabel() {
        return titleLabel;
    }
}
