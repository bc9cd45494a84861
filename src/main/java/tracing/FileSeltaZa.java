/*
 * Recording that writes packets passing its TraceFilter into rolling .trace files, through a
 * private logback LoggerContext built for each recording. record forwards to PacketLogger only
 * while both the aborted and the stopped flag are false. execute aborts the recording: it sets
 * both flags, writes an abort marker and stops the context. terminate only sets stopped and stops
 * the context. After either call the files stay on disk, but nothing more is written to them.
 */
package tracing;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;

import com.codahale.metrics.MetricRegistry;

import app.logging.PacketLogger;
import client.ClientConnection2;
import app.mqtt.MqttPacket;
import storage.DataDirectory;
import config2.ConfigReader;
import app.filter.PacketFilter;
import app.tracing.TraceRecorder;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSeltaZa implements SeltaZa {

    private static final Logger log = LoggerFactory.getLogger(FileSeltaZa.class);

    /**
     * Subfolder of the data directory that holds every recording's files.
     */
    public static final String DIRECTORY_NAME = "recordings";
    public static final String FILE_EXTENSION = ".trace";

    private final PacketLogger sink;
    private final DataDirectory dataDirectoryProvider;
    private final PacketFilter clientConfiguration;
    private final ConfigReader configuration;
    private final TraceFilter filter;
    private final AtomicBoolean aborted = new AtomicBoolean(false);
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Logger inside the private context; it is handed to PacketLogger, and execute writes the
     * abort marker to it.
     */
    private final ch.qos.logback.classic.Logger recordingLogger;
    /**
     * Not final because createLogger assigns it during construction; execute and terminate stop
     * it.
     */
    private LoggerContext loggerContext;

    public FileSeltaZa(final DataDirectory dataDirectoryProvider,
                              final PacketFilter clientConfiguration,
                              final ConfigReader configuration,
                              final MetricRegistry metricRegistry) {
        this(dataDirectoryProvider, clientConfiguration, false, false, configuration, metricRegistry);
    }

    public FileSeltaZa(final DataDirectory dataDirectoryProvider,
                              final PacketFilter clientConfiguration,
                              final boolean aborted,
                              final boolean stopped,
                              final ConfigReader configuration,
                              final MetricRegistry metricRegistry) {
        this.dataDirectoryProvider = dataDirectoryProvider;
        this.clientConfiguration = clientConfiguration;
        this.configuration = configuration;
        this.filter = new TraceFilter(clientConfiguration, metricRegistry);
        // Must run after the data directory, filter and configuration fields are assigned, since
        // createLogger reads all three; the sink is built last because it needs this logger.
        this.recordingLogger = createLogger();
        this.aborted.set(aborted);
        this.stopped.set(stopped);
        this.sink = new PacketLogger(recordingLogger, configuration);
    }

    // builds a separate logback context that writes this recording into rolling .trace files
    private ch.qos.logback.classic.Logger createLogger() {
        // The filter id is used directly as the file name, so id sensor-a gives
        // recordings/sensor-a.trace inside the data folder.
        final String clientID = clientConfiguration.getId();
        final File config = this.dataDirectoryProvider.getFolder();
        final File recordings = new File(config, DIRECTORY_NAME);
        final String filePath = new File(recordings, clientID).getAbsolutePath();
        this.loggerContext = new LoggerContext();
        this.loggerContext.start();
        final PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setPattern("%d - [%X{clientId}] - %msg%n");
        encoder.setContext(loggerContext);
        encoder.start();
        final SizeBasedTriggeringPolicy triggeringPolicy = new SizeBasedTriggeringPolicy<>();
        triggeringPolicy.setContext(loggerContext);
        // The configured value is taken as bytes; once the active file exceeds it, the file is
        // rolled.
        triggeringPolicy.setMaxFileSize(new FileSize(configuration.getLong("trace-recording.file-size")));
        triggeringPolicy.start();
        final RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<>();
        appender.setFile(filePath + FILE_EXTENSION);
        appender.setTriggeringPolicy(triggeringPolicy);
        appender.setEncoder(encoder);
        appender.setContext(loggerContext);
        final FixedWindowRollingPolicy fixedWindowRollingPolicy = new FixedWindowRollingPolicy();
        // With a window of 1 to 10, a rollover renames sensor-a.trace to sensor-a.1.trace, shifts
        // older files up by one and drops the file at index 10, so at most eleven files exist per
        // id.
        fixedWindowRollingPolicy.setMinIndex(1);
        fixedWindowRollingPolicy.setMaxIndex(10);
        fixedWindowRollingPolicy.setContext(loggerContext);
        fixedWindowRollingPolicy.setFileNamePattern(filePath + ".%i" + FILE_EXTENSION);
        fixedWindowRollingPolicy.setParent(appender);
        fixedWindowRollingPolicy.start();
        appender.setRollingPolicy(fixedWindowRollingPolicy);
        appender.start();
        final ch.qos.logback.classic.Logger logger = loggerContext.getLogger(clientID);
        logger.addAppender(appender);
        logger.setLevel(Level.DEBUG);
        // Non-additive, so events go only to this appender and not to ancestor loggers in the
        // context.
        logger.setAdditive(false);
        return logger;
    }

    @Override
    public void record(final ClientConnection2 clientConnection, final MqttPacket packet, final TraceRecorder.Direction direction) {
        // Both flags are checked before the filter, so a finished recording skips regex matching
        // and its timer.
        if (!this.aborted.get() && !this.stopped.get()) {
            if (this.filter.matches2(clientConnection.getClientId(), packet)) {
                sink.record(clientConnection, packet, direction);
            }
        }
    }

    @Override
    public PacketFilter getConfig() {
        return clientConfiguration;
    }

    @Override
    public boolean isStopped() {
        return stopped.get();
    }

    @Override
    public boolean isAborted() {
        return aborted.get();
    }

    @Override
    public void execute() {
        // Only the first call acts. It also sets stopped, so a later terminate does nothing, and
        // the marker is written before the context stops so that it reaches the file.
        if (!this.aborted.get()) {
            log.warn("Client Tracing {} was aborted", clientConfiguration.getId());
            this.aborted.set(true);
            this.stopped.set(true);
            recordingLogger.error("----------- TRACING WAS ABORTED -----------");
            loggerContext.stop();
        }
    }

    @Override
    public void terminate() {
        // Only the first call stops the context; the aborted flag is left unchanged, so isAborted
        // stays false after a normal stop.
        if (!this.stopped.get()) {
            this.stopped.set(true);
            loggerContext.stop();
        }
    }
}
