/*
 * Date-time field fixed to second resolution, matching its yyyy-MM-dd HH:mm:ss format, with UK
 * locale and the input styles.
 */
package app.widget;

import com.vaadin.shared.ui.datefield.DateTimeResolution;
import com.vaadin.ui.DateTimeField;

import java.util.Locale;

public class DateTimeInput extends DateTimeField {

    public DateTimeInput() {
        setDateFormat("yyyy-MM-dd HH:mm:ss");
        setStyleName("hmq-input-field");
        addStyleName("hmq-no-radius-input-field");
        this.setResolution(DateTimeResolution.SECOND);
        setLocale(Locale.UK);
    }
}
