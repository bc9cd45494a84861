/*
 * Writes audit events to a rolling file through a private logback LoggerContext that is kept apart
 * from the application's normal logging. The constructor registers the instance as the static sink
 * of AuditLog, so AuditLog calls reach log(), which drops events until a logger exists. start()
 * builds the logger when the feature is licensed and enabled, and its change listener later builds
 * it or calls stop(). stop() detaches the appenders and stops the context, and leaves the sink
 * able to build a fresh logger again.
 */
package audit;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.cluster4.ClusterIdGenerator;
import config2.AuditSettings;
import model.ChartSettingsProvider;
import storage.DataDirectory;

import java.io.File;
import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Audit file logger writing logs into a file which can be rotated.
 */
@LazySingleton
public class LogbackAuditSink implements AuditSink {

    private static final Logger log = LoggerFactory.getLogger(LogbackAuditSink.class);

    @NotNull
    private final DataDirectory configProvider;
    @NotNull
    private final ClusterIdGenerator nodeIdentity;
    @NotNull
    private final ChartSettingsProvider featureManager;
    @NotNull
    private final AuditSettings auditSettings;
    /**
     * Context created by createLogger(); null while audit logging is off or after stop().
     */
    @Nullable
    private LoggerContext loggerContext;
    /**
     * A null value means audit logging is inactive, and log() checks this before every event.
     */
    @Nullable
    private ch.qos.logback.classic.Logger auditLogger;


    @Inject
    public LogbackAuditSink(
            @NotNull final DataDirectory configProvider,
            @NotNull final ClusterIdGenerator nodeIdentity,
            @NotNull final ChartSettingsProvider featureManager,
            @NotNull final AuditSettings auditSettings) {

        this.configProvider = configProvider;
        this.nodeIdentity = nodeIdentity;
        this.featureManager = featureManager;
        this.auditSettings = auditSettings;
        // AuditLog holds a single static sink, so the sink constructed most recently is the one
        // AuditLog calls use.
        AuditLog.setSink(this);
    }


    @Override
    public void log(@NotNull final String username,
                    @NotNull final String address,
                    @NotNull final String message,
                    @NotNull final String source,
                    final Object... args) {
        // log() is not synchronized, so the field is read once into a local. A stop() on another
        // thread that nulls the field between the check and the call cannot cause a
        // NullPointerException.
        final ch.qos.logback.classic.Logger logger = auditLogger;
        if (logger == null) return;
        // These MDC keys fill the %X{...} placeholders of the encoder pattern built in
        // createLogger().
        MDC.put("username", username);
        MDC.put("address", address);
        MDC.put("node", nodeIdentity.getClusterId());
        MDC.put("source", Objects.requireNonNullElse(source, ""));
        // The event is logged at DEBUG, the level createLogger() sets on the logger, so it passes
        // the level check. Placeholders written as {} in message are filled from args.
        logger.debug(message, args);
        // clear() removes every MDC key on the current thread, not just the four set above.
        MDC.clear();
    }

    @Override
    @PostConstruct
    public synchronized void start() {
        // This runs after injection. When the feature is unlicensed or disabled, the logger stays
        // null and log() ignores events.
        if (featureManager.isAuditLogLicensed() && auditSettings.isEnabled()) {
            auditLogger = createLogger();
        }
        // The listener creates the logger only when none exists and both the license and the
        // setting allow it. It stops the logger only when the license is lost.
        featureManager.addChangeListener(() -> {
            final boolean licensed = featureManager.isAuditLogLicensed();
            if (auditLogger == null && licensed && auditSettings.isEnabled()) {
                auditLogger = createLogger();
            } else if (auditLogger != null && !licensed) {
                // switched off
                stop();
            }
        });
    }

    @Override
    public synchronized void stop() {
        if (auditLogger != null) {
            auditLogger.detachAndStopAllAppenders();
        }
        if (loggerContext != null) {
            loggerContext.stop();
            log.info("Control Center Audit Logging stopped.");
        }
        // Both fields are reset so that a later listener call can build a new context and logger.
        auditLogger = null;
        loggerContext = null;
    }

    @NotNull
    private ch.qos.logback.classic.Logger createLogger() {
        // A new context is created for each call. Its logger, appender and pattern therefore do
        // not touch the application's default logging setup.
        loggerContext = new LoggerContext();
        final String name = "audit";

        final File dataFile = configProvider.getDataFolder();
        // For a data folder D, the active file is D/audit.log and rolled files follow
        // D/audit.<yyyy-MM-dd>.log.
        final String logFilePath = new File(dataFile, "audit").getAbsolutePath();

        loggerContext.start();

        final PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setPattern("%date{\"yyyy-MM-dd'T'HH:mm:ss,SSSXXX\"} | user:\"%X{username}\" | IP:\"%X{address}\" | node:\"%X{node}\" | source:\"%X{source}\" | %msg%n");
        encoder.setContext(loggerContext);
        encoder.start();

        // rolling
        final TimeBasedRollingPolicy rollingPolicy = new TimeBasedRollingPolicy();
        rollingPolicy.setFileNamePattern(logFilePath + ".%d{yyyy-MM-dd}.log");
        rollingPolicy.setContext(loggerContext);

        final RollingFileAppender appender = new RollingFileAppender();
        appender.setFile(logFilePath + ".log");
        appender.setEncoder(encoder);
        appender.setContext(loggerContext);

        // The policy needs its parent appender before it starts, and it must be started before
        // appender.start() so that the appender finds a running policy.
        rollingPolicy.setParent(appender);
        rollingPolicy.start();
        appender.setRollingPolicy(rollingPolicy);
        appender.start();

        final ch.qos.logback.classic.Logger auditLogger = loggerContext.getLogger(name);
        auditLogger.addAppender(appender);
        auditLogger.setLevel(Level.DEBUG);
        // Additivity is turned off so that audit events go only to this file appender and are not
        // passed to parent loggers of the private context.
        auditLogger.setAdditive(false);
        log.info("Control Center Audit Logging started.");
        return auditLogger;
    }

}
