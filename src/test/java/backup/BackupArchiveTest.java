/*
 * Checks that a node's export folder for one timestamp is turned into a backup file that a restore
 * can read back. A single-node program is started only to obtain its data directory and archiver,
 * and is then stopped. A retained-message XML file is written by hand into the export folder. That
 * folder is archived into the node's own archive, a zip for a second node is added beside it, and
 * cleanupExport merges both. The merged entries are then listed, and the retained entry is
 * streamed through the same XML iterator the restore uses.
 */
package backup;

import app.backup4.XmlStreamIterator;
import app.runtime.Main;
import backup2.Archiver;
import cluster.ClusterNodeTest;
import com.google.inject.Injector;
import com.hivemq.backup.imports.entity.RetainedMessageFromXML;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import responses.AppTimeZone;
import storage.DataDirectory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A node's export folder becomes the backup file that a restore reads back.
 */
class BackupArchiveTest {

    @TempDir
    File home;

    private static final String RETAINED_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<retained-messages hivemq-version=\"4.4.0\">\n"
            + "  <retained-message>\n"
            + "    <exported-at>1700000000000</exported-at>\n"
            + "    <topic-base64>true</topic-base64>\n"
            + "    <topic>cGxhbnQvbGluZSAx</topic>\n"
            + "    <timestamp>1699999999000</timestamp>\n"
            + "    <message>aGVsbG8=</message>\n"
            + "    <qos>1</qos>\n"
            + "    <message-expiry-interval>3600</message-expiry-interval>\n"
            + "  </retained-message>\n"
            + "</retained-messages>\n";

    @Test
    void node_archives_are_merged_into_the_backup_file_of_the_timestamp_folder() throws Exception {
        final int port = ClusterNodeTest.freePort();
        final Injector injector = ClusterNodeTest.startProgram(home.toPath(), "nodeA", port, "127.0.0.1:" + port);
        final DataDirectory dataDirectory = injector.getInstance(DataDirectory.class);
        final Archiver archiver;
        try {
            // The archiver is fetched while the program runs but used only after Main.stop, so
            // archive and cleanupExport below work on the files with the program already stopped.
            archiver = injector.getInstance(Archiver.class);
        } finally {
            Main.stop(injector);
        }

        final long timestamp = 1700000000000L;
        // The folder name comes from AppTimeZone.toFolderName; the last assertion checks that
        // parseFolderName turns it back into the same timestamp.
        final File exportFolder = new File(dataDirectory.getBackupDirectory(), AppTimeZone.toFolderName(timestamp));
        final File retainedFolder = new File(exportFolder, "retained-messages");
        assertTrue(retainedFolder.mkdirs());
        // The nodeA prefix of the file name is kept as the entry name in the merged backup, as the
        // sorted list below expects.
        Files.writeString(new File(retainedFolder, "nodeA-retained-messages-0.xml").toPath(), RETAINED_XML);

        // this node's own archive
        assertTrue(archiver.archive(timestamp) > 0);
        // archive must report a positive result and leave node.nodeA.backup in the same folder.
        assertTrue(new File(exportFolder, "node.nodeA.backup").isFile());

        // the archive fetched from another node
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(exportFolder, "node.nodeB.backup")))) {
            // Its single client-sessions entry shows the merge keeps entries from both node
            // archives, not only this node's.
            zip.putNextEntry(new ZipEntry("client-sessions/nodeB-client-session-0.xml"));
            zip.write("<client-session/>".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }

        archiver.cleanupExport(timestamp);

        // The merged file is expected inside the export folder, named after the folder itself plus
        // ".backup".
        final File backupFile = new File(exportFolder, exportFolder.getName() + ".backup");
        try (ZipFile zip = new ZipFile(backupFile)) {
            final List<String> names = new ArrayList<>();
            Collections.list(zip.entries()).forEach(entry -> names.add(entry.getName()));
            // Sorting makes the check independent of zip entry order; "client-sessions/…" sorts
            // before "retained-messages/…".
            Collections.sort(names);
            assertEquals(List.of("client-sessions/nodeB-client-session-0.xml", "retained-messages/nodeA-retained-messages-0.xml"), names);

            // the restore reads the retained messages of the entry back
            try (InputStream in = zip.getInputStream(zip.getEntry("retained-messages/nodeA-retained-messages-0.xml"))) {
                final XmlStreamIterator<RetainedMessageFromXML> iterator =
                        new XmlStreamIterator<>(in, RetainedMessageFromXML.class, true);
                assertTrue(iterator.hasNext());
                final RetainedMessageFromXML message = iterator.next();
                assertEquals("plant/line 1", message.getTopic());
                assertEquals("hello", new String(message.getMessageAsBytes(), StandardCharsets.UTF_8));
                assertEquals(3600L, message.getMessageExpiry());
                // Exactly one message is expected, so the iterator must be empty after the first.
                assertTrue(!iterator.hasNext());
                iterator.close();
            }
        }
        assertEquals(timestamp, AppTimeZone.parseFolderName(exportFolder.getName()));
    }
}
