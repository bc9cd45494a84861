/*
 * Static helpers for the trace recording screens: one turns a recording's abort and stop flags and
 * its configured start time into a RecordingState, and the rest each build a new HelpButton for
 * one view. Each builder fills its button with HTML text lines through addLines, in the order
 * given, and some also pass an HTML list paired with the name hmq-help-list through addEntries.
 * Where a builder takes an editing flag, that flag only decides which lines are added. No state is
 * kept between calls, so the methods can be called in any order.
 */
package app.trace.help;

import responses.AppTimeZone;
import app.tracing.RecordingState;
import app.widget.HelpButton;
import com.vaadin.ui.UI;

import tracing.SeltaZa;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds no fields and has only static methods, so no instance is needed.
 */
public class SeltaZaHelp {

    /**
     * Checks the abort flag first, then the stop flag, and only then the clock, so a trace that is
     * both aborted and stopped is reported as ABORTED. For a trace that is neither, the configured
     * start time alone picks WAITING or RUNNING; the end time is not read here. For example, a
     * start of 10:00 with now at 09:30 gives WAITING, and at 10:00 or later gives RUNNING.
     */
    public static RecordingState getRecordingState(SeltaZa trace) {
        RecordingState recordingState;
        if (trace.isAborted()) {
            recordingState = RecordingState.ABORTED;
        } else if (trace.isStopped()) {
            recordingState = RecordingState.STOPPED;
        } else {
            // Now is taken in AppTimeZone.ZONE, so the zone-less start time from the config is
            // compared against the clock in that zone rather than the server default.
            final LocalDateTime now = LocalDateTime.now(AppTimeZone.ZONE);
            // isAfter is strict: a start time equal to now is not after it, so the trace counts as
            // RUNNING at that exact moment.
            if (trace.getConfig().getStartTime().isAfter(now)) {
                recordingState = RecordingState.WAITING;
            } else {
                recordingState = RecordingState.RUNNING;
            }
        }
        return recordingState;
    }

    /**
     * Help for the view of recordings that are running or waiting; the ui argument is passed
     * straight to the HelpButton constructor.
     */
    public static HelpButton createActiveRecordingsView(final UI ui) {
        final HelpButton helpButton = new HelpButton("Active Trace Recordings", ui);
        final String title = "Shows all trace recordings in your cluster that are currently in the <b>Running</b> or <b>Waiting</b> states.";
        final String info =
                "Use trace recordings to select messages of specific clients or topics and view the information in a " +
                        "human-readable format. Each trace recording creates a .trace file in your HiveMQ log/recordings folder. The trace recording is created " +
                        "cluster-wide. However, each HiveMQ cluster node writes its trace files individually to its own log folder.";
        final String info2 =
                "To create a new trace recording, click <b>Add New Trace Recording</b>.<br/>To end an active " +
                        "trace recording, click <b>Stop</b> next to the recording you want to end.<br/>To delete a trace recording and all its files, click <b>Delete</b> next to the recording you want to permanently remove.";
        final String info3 =
                "To download a trace recording click <b>Download</b> next to the recording you want to view.<br/>" +
                        "The trace recording downloads in a compressed zip file. The zip file contains one folder per cluster node with the trace recording log files of the node. ";
        final String info4 =
                "When you click <b>Download</b>, the <b>Download Log Files</b> window opens. Once the download is ready, click <b>Save</b> to download the zip file to your local system. To stop the download, click <b>Cancel</b>. To close the window without downloading, click <b>Close</b>. ";
        final String info5 = "A trace recording is defined by the following attributes";
        final String info6 = " <font>Name</font><br/>The name of the trace recording log file.";
        final String info7 = "<font>Start</font><br/>The date when HiveMQ begins to record messages for the trace recording. ";
        final String info8 = "  <font>End</font><br/>The date when HiveMQ stops recording messages for the trace recording. ";
        final String info9 = "<font>State</font><br/>The trace recording can have one of four states";
        final String info10 =
                "<ul><li><b>Running</b>: The trace recording is recording messages currently.</li> <li><b>Waiting</b>: The trace recording has not started yet.</li> <li><b>Stopped</b>: The end date of the trace recording is past or a user stopped the recording.</li> <li><b>Aborted</b>: HiveMQ cancelled the trace recoding because the selected filters match too many messages.</li></ul>";

        // The lines appear in the order listed; info10, the HTML list of the four states, is left
        // out here and added separately below.
        helpButton.addLines(title, info, info2, info3, info4, info5, info6, info7, info8, info9);
        // The map pairs the list markup with the name hmq-help-list. With a single entry, the
        // order of the HashMap does not matter.
        final Map<String, String> stringStringMap = new HashMap<String, String>();
        stringStringMap.put(info10, "hmq-help-list");
        helpButton.addEntries(stringStringMap);

        return helpButton;
    }

    /**
     * Builds the same help as the active view, except the title names the Stopped and Aborted
     * states and info2 only describes Delete, since stopping no longer applies.
     */
    public static HelpButton createFinishedRecordingsView(final UI ui) {
        final HelpButton helpButton = new HelpButton("Finished Trace Recordings", ui);
        final String title = "Shows all trace recordings in your cluster that are currently in the <b>Stopped</b> or <b>Aborted</b> states.";
        final String info =
                "Use trace recordings to select messages of specific clients or topics and view the information in a " +
                        "human-readable format. Each trace recording creates a .trace file in your HiveMQ log/recordings folder. The trace recording is created " +
                        "cluster-wide. However, each HiveMQ cluster node writes its trace files individually to its own log folder.";
        final String info2 =
                "To delete a trace recording and all its files, click <b>Delete</b> next to the recording you want to permanently remove.";
        final String info3 =
                "To download a trace recording click <b>Download</b> next to the recording you want to view.<br/>" +
                        "The trace recording downloads in a compressed zip file. The zip file contains one folder per cluster node with the trace recording log files of the node. ";
        final String info4 =
                "When you click <b>Download</b>, the <b>Download Log Files</b> window opens. Once the download is ready, click <b>Save</b> to download the zip file to your local system. To stop the download, click <b>Cancel</b>. To close the window without downloading, click <b>Close</b>. ";
        final String info5 = "A trace recording is defined by the following attributes";
        final String info6 = " <font>Name</font><br/>The name of the trace recording log file.";
        final String info7 = "<font>Start</font><br/>The date when HiveMQ begins to record messages for the trace recording. ";
        final String info8 = "  <font>End</font><br/>The date when HiveMQ stops recording messages for the trace recording. ";
        final String info9 = "<font>State</font><br/>The trace recording can have one of four states";
        final String info10 =
                "<ul><li><b>Running</b>: The trace recording is recording messages currently.</li> <li><b>Waiting</b>: The trace recording has not started yet.</li> <li><b>Stopped</b>: The end date of the trace recording is past or a user stopped the recording.</li> <li><b>Aborted</b>: HiveMQ cancelled the trace recoding because the selected filters match too many messages.</li></ul>";

        // The line order and the separate state list match the active view, so a change to the
        // shared text has to be made in both methods.
        helpButton.addLines(title, info, info2, info3, info4, info5, info6, info7, info8, info9);
        final Map<String, String> stringStringMap = new HashMap<String, String>();
        stringStringMap.put(info10, "hmq-help-list");
        helpButton.addEntries(stringStringMap);

        return helpButton;
    }

    /**
     * When editing is true, the state text and its list are left out; otherwise title, name,
     * start, end and state lines are added, followed by the state list.
     */
    public static HelpButton createBasicSettingsView(final boolean editing, final UI ui) {
        final HelpButton helpButton = new HelpButton("Basic Settings", ui);
        final String title = "These are the basic settings of a trace recording";
        // The naming and date-order rules in this text are only shown to the user and are not
        // checked in this method.
        final String info9 = " <font>Name</font><br/>The name of the trace recording, which must contain at least three characters. Only combinations of numbers, letters, dashes and underscores are allowed! ";
        final String info10 = "<font>Start</font><br/>The start date, when HiveMQ begins to record messages for a trace recording. The start date must be before the end date.";
        final String info11 = "  <font>End</font><br/>The end date, when HiveMQ stops to record messages for a trace recording. The end date must be after the start date.";

        // The state description is only added outside editing mode.
        if (!editing) {
            final String info12 = "<font>State</font><br/>The current state of the trace recording";
            final String info13 =
                    "<ul><li><b>Running</b> means that <font>start</font> is in the past and <font>end</font> is in the future. </li> <li><b>Waiting</b> means that <font>start</font> is in the future. </li> <li><b>Stopped</b> means that <font>end</font> is in the past or the trace recording was stopped by an user action </li> <li><b>Aborted</b> means that the trace recording was canceled by <font>HiveMQ</font> </li></ul>";
            helpButton.addLines(title, info9, info10, info11, info12);
            final Map<String, String> stringStringMap = new HashMap<String, String>();
            stringStringMap.put(info13, "hmq-help-list");
            helpButton.addEntries(stringStringMap);
        } else {
            // In editing mode the button gets just four lines: the title plus the name, start and
            // end rules.
            helpButton.addLines(title, info9, info10, info11);
        }
        return helpButton;
    }

    /**
     * Editing mode explains how to add client identifier and topic regular-expression filters in
     * five lines. Viewing mode adds only one sentence, because filters cannot be added there.
     */
    public static HelpButton createFiltersView(final boolean editing, final UI ui) {
        final HelpButton helpButton = new HelpButton("Filters", ui);

        if (editing) {
            // States the rule that at least one client identifier or topic filter is needed; the
            // rule itself is not enforced in this method.
            final String title = "Here you can add filters to the trace recording. A Trace needs at least one 'ClientID' or 'Topic' filter.";
            final String info4 =
                    "Client filters can be used to filter any kind of MQTT message, while topic filters apply only for MQTT messages which contain a topic. These are PUBLISH, SUBSCRIBE and UNSUBSCRIBE.";
            final String info5 =
                    " <font>Client Identifier</font><br/>To add a 'Client Identifier' filter, just type a regular expression into the field below and then press 'Enter' or click the 'Add ClientID Filter' Button'";
            final String info6 =
                    " <font>Topic</font><br/>To add a 'Topic' filter, just type a regular expression into the field below and then press 'Enter' or click the 'Add Topic Filter' Button'";
            // The text includes an anchor with target _blank, so a link in the help would open in
            // a new window or tab.
            final String info7 =
                    " <font>Regular Expression</font><br/>A sequence of characters that defines a search pattern. This pattern is used to search in 'Client Identifiers' or 'Topics'. E.g. 'a+' for topics will log all topics which contain one or more a characters. To learn more about regular expressions, please check this <a target='_blank' href='https://www.hivemq.com/docs/control-center/latest/#regex'>link</a>";
            helpButton.addLines(title, info4, info5, info6, info7);
        } else {
            final String title = "Here you can see all 'ClientID' and 'Topic' filters the trace recording uses";
            helpButton.addLines(title);
        }
        return helpButton;
    }

    /**
     * Only the wording of the single title line depends on editing: "select" when editing, "see"
     * when viewing.
     */
    public static HelpButton createContentsView(final boolean editing, final UI ui) {

        final HelpButton helpButton = new HelpButton("Trace Recording Contents", ui);
        final String title;
        if (editing) {
            title = "Here you can select the contents that should be logged";
        } else {
            title = "Here you can see the contents that are logged";
        }
        helpButton.addLines(title);
        return helpButton;
    }


    /**
     * All message-type descriptions are built up front, and the editing flag only decides whether
     * info3 is included. Editing adds 17 lines, and viewing adds the same lines without info3, 16
     * in all.
     */
    public static HelpButton createMqttMessagesView(final boolean editing, final UI ui) {

        final HelpButton helpButton = new HelpButton("MQTT Messages", ui);

        // The strings from info4 through info17 describe the fourteen MQTT control packets, in the
        // order the help shows them.
        final String title = "MQTT Messages are messages sent or received by MQTT clients and MQTT brokers";
        final String info3 =
                "You can select the following MQTT Message types to be logged. At least one message type must be selected. ";
        final String info4 =
                " <font>CONNECT</font></br>A CONNECT message is sent to the broker, when a client connects to a broker.";
        final String info5 =
                " <font>CONNACK</font></br>A CONNACK message is sent to the client, when a broker acknowledges the connection of a client.";
        final String info6 =
                " <font>SUBSCRIBE</font></br>A SUBSCRIBE message is sent to the broker, when a client subscribes to a topic.";
        final String info7 =
                " <font>SUBACK</font></br>A SUBACK message is sent to the client, when a broker acknowledges the subscription of a client.";
        final String info8 =
                " <font>PUBLISH</font></br>A PUBLISH Message is sent to the broker, when a client publishes to a topic.";
        final String info9 =
                " <font>PUBACK</font></br>A PUBACK message is sent to the client, when a broker receives a PUBLISH with QoS 1.";
        final String info10 =
                " <font>PUBREC</font></br>If a broker gets a QoS 2 PUBLISH it will process the publish message accordingly and acknowledge it to the sender with a PUBREC message.";
        final String info11 =
                " <font>PUBREL</font></br>If the client receives the PUBREC it can safely discard the initial publish, because it knows that the counter part has successfully received the message. It will store the PUBREC and respond with a PUBREL Message.";
        final String info12 =
                " <font>PUBCOMP</font></br>If the broker gets the PUBREL it can discard every stored state and answer with a PUBCOMP. The same is true when the sender receives the PUBCOMP.";
        final String info13 =
                " <font>UNSUBSCRIBE</font></br>An UNSUBSCRIBE message is sent to the broker, when a client wants to remove a subscription from a topic.";
        final String info14 =
                " <font>UNSUBACK</font></br>A broker will acknowledge the request to unsubscribe with the UNSUBACK message.";
        final String info15 =
                " <font>PINGREQ</font></br>A PINGREQ is sent by the client and indicates to the broker that the client is still alive.";
        final String info16 =
                " <font>PINGRESP</font></br>When receiving a PINGREQ the broker must reply with a PINGRESP packet to indicate its availability to the client.";
        final String info17 =
                " <font>DISCONNECT</font></br>A DISCONNECT message is sent to the broker, when a client disconnects from a broker.";
        final String info18 =
                "To learn more about the MQTT Message types and their meaning, take a look at our <a target='_blank' href='https://www.hivemq.com/mqtt-essentials/'>MQTT Essentials</a>.";

        // info3 states the rule that at least one message type must be selected, so it is only
        // shown while editing, when types can be chosen.
        if (editing) {
            helpButton.addLines(title, info3, info4, info5, info6, info7, info8, info9, info10, info11, info12, info13,
                    info14, info15, info16, info17, info18);
        } else {
            // Viewing mode skips info3 but keeps the closing line with the external link, info18.
            helpButton.addLines(title, info4, info5, info6, info7, info8, info9, info10, info11, info12, info13, info14,
                    info15, info16, info17, info18);
        }

        return helpButton;
    }
}
