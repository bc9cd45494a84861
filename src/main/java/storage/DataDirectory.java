package storage;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.io.File;

/**
 * The program's folders, resolved once from its home folder: data (persistence, recordings, and
 * data/backup), work (temporary files) and license, and the program's version.
 */
public class DataDirectory {

    public static final @NotNull String DEVELOPMENT_VERSION = "Development Snapshot";

    private final @NotNull File homeFolder;
    private final @NotNull File dataFolder;
    private final @NotNull File backupFolder;
    private final @NotNull File workingFolder;
    private final @NotNull File licenseFolder;
    private final @NotNull String version;

    /**
     * @param homeFolder the program's home folder; the other folders lie in it and are created when
     *                   missing
     */
    public DataDirectory(final @NotNull File homeFolder) {
        this.homeFolder = homeFolder.getAbsoluteFile();
        this.dataFolder = folder("data");
        this.backupFolder = new File(dataFolder, "backup");
        this.backupFolder.mkdirs();
        this.workingFolder = folder("work");
        this.licenseFolder = folder("license");
        final String implementationVersion = DataDirectory.class.getPackage().getImplementationVersion();
        this.version = implementationVersion != null ? implementationVersion : DEVELOPMENT_VERSION;
    }

    /**
     * The home folder named by the system property "home.folder", else the current folder.
     */
    public static @NotNull DataDirectory resolve() {
        return new DataDirectory(new File(System.getProperty("home.folder", ".")));
    }

    private @NotNull File folder(final @NotNull String name) {
        final File folder = new File(homeFolder, name);
        folder.mkdirs();
        return folder;
    }

    public @NotNull File getHomeFolder() {
        return homeFolder;
    }

    public @NotNull File getDataFolder() {
        return dataFolder;
    }

    public @NotNull File getDirectory() {
        return dataFolder;
    }

    public @NotNull File getFolder() {
        return dataFolder;
    }

    public @NotNull File getBackupDirectory() {
        return backupFolder;
    }

    public @NotNull File getWorkingFolder() {
        return workingFolder;
    }

    public @NotNull File getTempDirectory() {
        return workingFolder;
    }

    /**
     * The folder that the paths of backup files handed between nodes ("backup/&lt;timestamp&gt;/...")
     * are resolved against: the parent of the backup folder.
     */
    public @NotNull File getTransferDirectory() {
        return dataFolder;
    }

    /**
     * The folder that holds the license files.
     */
    public @NotNull File getPath() {
        return licenseFolder;
    }

    public @NotNull String getVersion() {
        return version;
    }

    public @NotNull String getHiveMqVersion() {
        return version;
    }

    public @NotNull String getHivemqVersion() {
        return version;
    }

    public long getMaxMemory() {
        return Runtime.getRuntime().maxMemory();
    }

    /**
     * The number of CPUs of this machine, which CPU-limited licenses count across the cluster.
     */
    public int getConnectionLimit() {
        return Runtime.getRuntime().availableProcessors();
    }

    public int getLimit() {
        return getConnectionLimit();
    }
}
