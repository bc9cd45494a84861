package backup2;

import app.cluster4.ClusterIdGenerator;
import responses.AppTimeZone;
import storage.DataDirectory;

import com.google.common.annotations.VisibleForTesting;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Zips the XML files of an export. Each node first zips its own export folder into
 * "node.&lt;node id&gt;.backup"; the node that ran the export then merges every node's archive into
 * the backup file "&lt;backup id&gt;.backup" of that folder.
 */
@Singleton
public class Archiver {

    static final @NotNull String NODE_PREFIX = "node.";
    static final @NotNull String SUFFIX = ".backup";

    private final @NotNull DataDirectory dataDirectory;
    private final @NotNull String nodeId;

    @Inject
    public Archiver(final @NotNull DataDirectory dataDirectory, final @NotNull ClusterIdGenerator idGenerator) {
        this(dataDirectory, idGenerator.getClusterId());
    }

    @VisibleForTesting
    Archiver(final @NotNull DataDirectory dataDirectory, final @NotNull String nodeId) {
        this.dataDirectory = dataDirectory;
        this.nodeId = nodeId;
    }

    /**
     * Zips the XML files below the export folder of the timestamp into this node's archive.
     *
     * @return the size of the archive in bytes
     */
    public long archive(final long timestamp) throws IOException {
        final File exportDir = exportFolder(timestamp);
        final File archive = new File(exportDir, NODE_PREFIX + nodeId + SUFFIX);
        final Path root = exportDir.toPath();
        final List<Path> xmlFiles;
        try (final Stream<Path> files = Files.walk(root)) {
            xmlFiles = files.filter(path -> Files.isRegularFile(path) && path.toString().endsWith(".xml"))
                    .sorted()
                    .collect(Collectors.toList());
        }
        try (final ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            for (final Path xmlFile : xmlFiles) {
                zip.putNextEntry(new ZipEntry(root.relativize(xmlFile).toString().replace(File.separatorChar, '/')));
                Files.copy(xmlFile, zip);
                zip.closeEntry();
            }
        }
        return archive.length();
    }

    /**
     * Merges the archives of all nodes in the export folder of the timestamp into the backup file.
     * An entry name that two archives share is taken from the first one.
     */
    public void cleanupExport(final long timestamp) throws IOException {
        final File exportDir = exportFolder(timestamp);
        final File[] nodeArchives = exportDir.listFiles(
                file -> file.isFile() && file.getName().startsWith(NODE_PREFIX) && file.getName().endsWith(SUFFIX));
        if (nodeArchives == null) {
            throw new IOException("Can not list export folder " + exportDir.getAbsolutePath());
        }
        final File backupFile = new File(exportDir, exportDir.getName() + SUFFIX);
        final Set<String> written = new HashSet<>();
        final byte[] buffer = new byte[8192];
        try (final ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(backupFile))) {
            for (final File nodeArchive : nodeArchives) {
                try (final ZipInputStream in = new ZipInputStream(new FileInputStream(nodeArchive))) {
                    ZipEntry entry;
                    while ((entry = in.getNextEntry()) != null) {
                        if (entry.isDirectory() || !written.add(entry.getName())) {
                            continue;
                        }
                        zip.putNextEntry(new ZipEntry(entry.getName()));
                        copy(in, zip, buffer);
                        zip.closeEntry();
                    }
                }
            }
        }
    }

    private @NotNull File exportFolder(final long timestamp) {
        return new File(dataDirectory.getBackupDirectory(), AppTimeZone.toFolderName(timestamp));
    }

    private static void copy(final @NotNull InputStream in, final @NotNull ZipOutputStream out, final byte @NotNull [] buffer)
            throws IOException {
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
