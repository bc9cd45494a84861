package dataexport;

import backup2.BackupErrorMessage;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import request.ClusterMessage;

/**
 * A cluster message typed DataExportFinishedRequest that carries a BackupErrorMessage and an
 * optional completion time.
 */
public class DataExportFinishedRequest implements ClusterMessage {

    @NotNull
    private final BackupErrorMessage source;

    /**
     * The time is a boxed Long so that null can mean there is no completion time. Callers of
     * getCompletionTime must check for null before unboxing.
     */
    @Nullable
    private final Long completionTime;

    public DataExportFinishedRequest(@NotNull BackupErrorMessage source, @Nullable Long completionTime){
        this.source = source;
        this.completionTime = completionTime;
    }

    @Override
    public @NotNull String getRequestType() {
        return "DataExportFinishedRequest";
    }

    public @NotNull BackupErrorMessage getSource() {
        return source;
    }

    public @Nullable Long getCompletionTime() {
        return completionTime;
    }
}
