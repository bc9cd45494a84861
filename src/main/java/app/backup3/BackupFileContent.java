package app.backup3;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * One chunk of a backup file as it goes between nodes. Empty content means there is no such file.
 */
public class BackupFileContent {

    private final byte @NotNull [] content;

    public BackupFileContent(final byte @NotNull [] content) {
        this.content = content;
    }

    public byte @NotNull [] getContent() {
        return content;
    }
}
