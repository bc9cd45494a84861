/*
 * Keeps a shared list of selected packet classes in step with one packet-type check box, and
 * raises the shared changed flag on every toggle of that box.
 */
package app.trace.ui;

import app.core.UiUtils;
import app.mqtt.MqttPacket;
import app.widget.PacketType;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.data.HasValue;
import com.vaadin.ui.CheckBox;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MessageTypeCheckListener implements HasValue.ValueChangeListener<Boolean> {

    private final PacketType type;
    private final List<Class<? extends MqttPacket>> selectedTypes;
    private final AtomicBoolean changed;

    public MessageTypeCheckListener(final PacketType type, final List<Class<? extends MqttPacket>> selectedTypes, final AtomicBoolean changed) {
        this.type = type;
        this.selectedTypes = selectedTypes;
        this.changed = changed;
    }

    @Override
    public void valueChange(@NotNull final HasValue.ValueChangeEvent<Boolean> event) {
        changed.set(true);
        // Assumes the listener is attached to a CheckBox; any other source component makes this
        // cast throw ClassCastException.
        final CheckBox checkBox = (CheckBox) event.getComponent();
        if (checkBox.getUI() != null) {
            UiUtils.runScript(checkBox.getUI(), "return false;");
        }
        // The list is treated like a set: checking adds the class only if it is absent, and
        // unchecking removes it.
        if (checkBox.getValue().booleanValue()) {
            if (!selectedTypes.contains(type.getType())) {
                selectedTypes.add(type.getType());
            }
        } else {
            selectedTypes.remove(type.getType());
        }
    }
}
