/*
 * Cluster request that carries a log name and a LogLevel, both fixed at construction, and whose
 * request type is always the literal "LogRequest".
 */
package request;

import cluster3.ClusterRequest;

import logging.LogLevel;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class LogRequest implements ClusterRequest {
    @NotNull
    private final String logName;
    @NotNull
    private final LogLevel logProvider;

    public LogRequest(@NotNull String logName,
                      @NotNull LogLevel logProvider) {
        this.logName = logName;
        this.logProvider = logProvider;
    }

    @NotNull
    public String getLogName() {
        return logName;
    }

    @NotNull
    public LogLevel getLogProvider() {
        return logProvider;
    }

    @NotNull
    @Override
    public String getRequestType() {
        return "LogRequest";
    }
}
