package app.trace.io;

import app.tracing.RecordingState;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import controlcenter.model.CountingEventBus;

import labels.RankedEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.inject.Singleton;

import exceptions.CantReadException;
import exceptions.StatusException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import state.ResultCode;

/**
 * Provides utilities for files work:
 * - copy traffic-trace files
 * - create zip archive
 * - read file as a chunk
 */
@Singleton
public class TraceFiles {
    private static final Logger LOG = LoggerFactory.getLogger(TraceFiles.class);

    public static final String MSG_CANT_READ_FILES = "Can not read files";
    public static final String MSG_CANT_WRITE_TEMP = "Can not write temporary files";
    public static final String MSG_TRACE_FILES_NOT_FOUND = "Can not find trace recording files";
    public static final String MSG_NOT_ENOUGH_SPACE = "Not enough disk space";
    public static final String MSG_CLOSE_POPUP = "Please close popup, reload page and try again.";
    public static final String MSG_FEATURE_DISABLED = "This feature is disabled until every node has the same HiveMQ version";

    /**
     * Percentage allotted for compressing files into ZIP archive.
     */
    public static final int PROGRESS_PERCENT_STEPS = 50;

    /**
     * Collects files paths recursively and store it into argument list.
     * @param file file or directory to start from
     * @param collection list receiving the relative paths
     * @param dir base directory the paths are made relative to
     */
    public static void collectRelativePaths(final File file, final List<String> collection, final String dir) {
        // Only regular files are recorded; a path that is neither a file nor a directory adds
        // nothing.
        if (file.isFile()) {
            final String path = file.getAbsoluteFile().toString();
            final String relative = relativePath(path, dir);
            collection.add(relative);
        }
        if (file.isDirectory()) {
            // recursively loop to directory contents
            final String[] fileNames = file.list();
            // list() returns null when the directory cannot be read; that branch is skipped
            // without an error.
            if (fileNames == null) {
                return;
            }
            for (final String fileName : fileNames) {
                final File nextFile = new File(file, fileName);
                collectRelativePaths(nextFile, collection, dir);
            }
        }
    }

    /**
     * Returns as relative path from to the argument absolute path
     * @param path absolute path
     * @param baseURL base path that is cut off
     * @return path relative to the base, with forward slashes
     */
    private static String relativePath(String path, String baseURL) {
        // Assumes path starts with baseURL; backslashes become forward slashes so zip entry names
        // are the same on every platform. Example: "/tmp/dl/abc/node1/a.log" with base
        // "/tmp/dl/abc" gives "/node1/a.log", then "node1/a.log".
        final String relative = path.substring(baseURL.length(), path.length()).replace("\\", "/");
        // Strips the separator left over when the base has no trailing slash.
        if (relative.startsWith("/")) {
            return relative.substring(1, relative.length());
        }
        return relative;
    }

    /**
     * Creates zip-file at argument path consisting files from relative paths.
     * Relative paths are contained within the list of type String.
     * Broadcasts changes to the parameter listener
     *
     * @param filePath path of the zip file to create
     * @param fromDir directory the relative paths are resolved against
     * @param paths relative paths of the files to add
     * @param progressListener receives progress events
     * @param job the download job
     * @throws IOException if reading or writing fails
     */
    public static void zipFiles(final String filePath,
                                final String fromDir,
                                final List<String> paths,
                                final CountingEventBus progressListener,
                                final DownloadJob job) throws IOException {

        final byte[] buffer = new byte[1024];
        // Bytes of input per progress step. Example: a job size of 10,000,000 bytes gives 200,000
        // bytes per step.
        final long progressPercentIncrement = Math.max(1, job.getSize() / PROGRESS_PERCENT_STEPS);
        long accumPercentIncrement = 0;
        // Counts down from PROGRESS_PERCENT_STEPS; an event is posted only when the value drops,
        // so there is at most one event per step.
        int percentForSending = PROGRESS_PERCENT_STEPS;

        try(ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(filePath))) {
            // Compression speed is preferred over archive size.
            zipOut.setLevel(Deflater.BEST_SPEED);
            for(final String relativePath: paths) {
                // Cancellation is checked between entries; returning here still closes the stream
                // through try-with-resources, leaving a partial archive at filePath.
                if (job.isCancelled()) {
                    return;
                }

                // Add next entry to the stream
                ZipEntry zipEntry = new ZipEntry(relativePath);
                // The entry name is the relative path, so the directory layout is kept inside the
                // archive.
                zipOut.putNextEntry(zipEntry);
                // fromDir is concatenated directly, so it must end with a separator.
                try(FileInputStream in = new FileInputStream(fromDir + relativePath)){
                    int len;

                    // Read until end of this file
                    while ((len = in.read(buffer)) > 0) {
                        // Cancelling mid-file stops reading this file; the entry is still closed
                        // and the outer loop returns at its next check.
                        if (job.isCancelled()) {
                            in.close();
                            break;
                        }
                        accumPercentIncrement += len;
                        zipOut.write(buffer, 0 ,len);

                        // Send used steps to client UI
                        final long usedPercent = PROGRESS_PERCENT_STEPS - (accumPercentIncrement / progressPercentIncrement);
                        if (usedPercent < percentForSending) {
                            percentForSending = (int) usedPercent;
                            progressListener.postEvent(new RankedEntry(
                                    job.getRecordingId(), percentForSending));
                        }
                    }
                }
                zipOut.closeEntry();
            }
            // Zip file has created.
        }
    }

    /**
     * Reads chunk of argument size from file located at path requestId
     * at index chunkIndex
     * @param requestId path to file
     * @param chunkIndex index of chunk that should be loaded
     * @param chunkSize size of chunk
     * @return The {@code byte[]} data in the chunk. The {@code byte[]} may be empty,
     * if the file is empty.
     * @throws CantReadException If the reading fails.
     */
    @NotNull
    public static byte[] readChunk(String requestId, int chunkIndex, long chunkSize) throws CantReadException {
        File file = new File(requestId);
        try {
            // The chunk has to fit in one byte array, whose length is an int.
            if (chunkSize > Integer.MAX_VALUE) {
                LOG.warn("Reading chunk of file '{}' failed, "
                                + "because chunk max size of '{}' bytes is greater than '{}' bytes",
                        requestId, chunkSize, Integer.MAX_VALUE);
                throw new CantReadException();
            }

            // chunkIndex is widened to long before multiplying, so the offset does not overflow
            // int. Example: index 3 with chunk size 1,048,576 gives offset 3,145,728.
            long offset = chunkIndex * chunkSize;
            try (FileInputStream fileInput = new FileInputStream(file)) {
            fileInput.getChannel().position(offset);
            int length;


            // The last chunk is shorter. Example: a file of 2,500,000 bytes with chunk size
            // 1,000,000 at index 2 gives offset 2,000,000 and length 500,000.
            if (file.length() < offset + chunkSize) {
                length = (int) (file.length() - offset);
            } else {
                length = (int) chunkSize;
            }

            // An index past the end of the file gives a negative length and yields an empty array.
            // An offset exactly at the end yields a zero-length array at the next step.
            if(length < 0) {
                return new byte[0];
            }

            byte[] buffer = new byte[length];
            fileInput.read(buffer, 0, length);
            fileInput.close();
            return buffer;
            }
        }catch (IOException e) {
            LOG.debug("Reading chunk of file '{}' failed", requestId, e);
            throw new CantReadException();
        }
    }

    /**
     * Registers the trace files, copying them to a download directory while the recording is running.
     *
     * @param recordingState state of the recording
     * @param filesMap receives file paths with their chunk counts
     * @param dir base download directory
     * @param recordingDirectory directory of the recording
     * @param uuid name of the download sub directory
     * @param traceFiles trace files of the recording
     * @param chunkSize size of one chunk
     * @param reservedSize disk space that must stay free
     * @param cancelFlag set when copying should stop
     * @return total size of the trace files
     * @throws StatusException if the files can not be read or written
     */
    public static long copyTraceFilesByState(final RecordingState recordingState,
                                             final Map<String, Integer> filesMap,
                                             final String dir,
                                             final File recordingDirectory,
                                             final String uuid,
                                             final File[] traceFiles,
                                             final long chunkSize,
                                             final long reservedSize,
                                             final AtomicBoolean cancelFlag) throws StatusException {
        long totalSize = 0;
        // Only a running recording is copied into the download directory. A stopped or aborted one
        // is registered in place, so filesMap then points into recordingDirectory. Any other state
        // returns 0 and leaves filesMap unchanged.
        if (recordingState.equals(RecordingState.RUNNING)) {
            totalSize = copyFilesToDirectory(filesMap, dir, recordingDirectory, uuid, traceFiles, chunkSize, reservedSize, cancelFlag, totalSize);
        }
        if (recordingState.equals(RecordingState.STOPPED) || recordingState.equals(RecordingState.ABORTED)) {
            totalSize = registerFiles(filesMap, recordingDirectory, traceFiles, chunkSize, totalSize);
        }
        return totalSize;
    }

    /**
     * Stops at the first missing or unreadable file; files registered before that stay in
     * filesMap.
     */
    private static long registerFiles(Map<String, Integer> filesMap, File recordingDirectory, File[] traceFiles, long chunkSize, long totalSize) throws StatusException {
        for (File traceFile: traceFiles) {
            checkFileReadable(traceFile);
            totalSize += traceFile.length();
            registerFileChunkCount(filesMap, recordingDirectory, traceFile, chunkSize);
        }
        return totalSize;
    }

    private static long copyFilesToDirectory(Map<String, Integer> filesMap, String dir, File recordingDirectory, String uuid, File[] traceFiles, long chunkSize, long reservedSize, AtomicBoolean cancelFlag, long totalSize) throws StatusException {
        // Free space is taken from the file system of recordingDirectory.
        long freeSpace = recordingDirectory.getFreeSpace();
        // Every file is checked and summed before anything is copied, so a missing file fails the
        // call before any write.
        for (File traceFile: traceFiles) {
            checkFileReadable(traceFile);
            totalSize += traceFile.length();
        }
        // reservedSize must remain free after the copy. Example: 3 GB of traces plus 1 GB reserved
        // needs more than 4 GB free.
        if (totalSize + reservedSize > freeSpace) {
            throw new StatusException(ResultCode.NOT_ENOUGH_DISK_SPACE);
        }

        // dir is concatenated directly, so it must end with a separator.
        String downloadDir = dir + uuid;
        final File downloadDirectory = new File(downloadDir);
        if (!downloadDirectory.exists() && !downloadDirectory.mkdirs()) {
            throw new StatusException(ResultCode.CANT_WRITE);
        }
        if(!downloadDirectory.canWrite()) {
            throw new StatusException(ResultCode.CANT_WRITE);
        }

        for (File traceFile: traceFiles) {
            // On cancellation, filesMap holds only the files registered so far, while the returned
            // size still covers all files.
            if (cancelFlag.get()) {
                break;
            }
            // Registered before copying, under the download path. The chunk count uses the source
            // length at this moment.
            registerFileChunkCount(filesMap, downloadDirectory, traceFile, chunkSize);
            try {
                FileUtils.copyFileToDirectory(traceFile, downloadDirectory);
            } catch (IOException e) {
                // Any copy failure is reported as CANT_WRITE.
                throw new StatusException(ResultCode.CANT_WRITE);
            }
        }
        return totalSize;
    }

    /**
     * Deletes directory and files from that directory
     * @param dir directory to clear
     * @param everything Set true if all files and directory should be deleted.
     *                   If false is set, directory will not be deleted
     *                   if it contains zip files.
     * @throws IOException if deleting fails
     */
    public static void clearDirectory(File dir, boolean everything) throws IOException {
        if(everything) {
            FileUtils.deleteDirectory(dir);
            return;
        }

        // Only direct children are filtered. A subdirectory is deleted whole, even if it contains
        // zip files.
        File[] filesList = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return !name.endsWith(".zip");
            }
        });
        if (filesList != null) {
            for(File f: filesList){
                if(f.isFile()) {
                    f.delete();
                }else {
                    FileUtils.deleteDirectory(f);
                }
            }
        }

        // The directory itself is removed only when nothing is left, that is, when it held no
        // top-level zip file.
        filesList = dir.listFiles();
        if(filesList == null || filesList.length == 0) {
            FileUtils.deleteDirectory(dir);
        }
    }

    private static void checkFileReadable(File traceFile) throws StatusException {
        if (!traceFile.exists()) {
            LOG.debug("File not found: {} ", traceFile.getPath());
            throw new StatusException(ResultCode.NOT_FOUND);
        }
        if (!traceFile.canRead()) {
            LOG.debug("Cannot read file: {} ", traceFile.getPath());
            throw new StatusException(ResultCode.CANT_READ);
        }
    }

    private static void registerFileChunkCount(Map<String, Integer> filesMap, File dir, File traceFile, long chunkSize) {
        // Chunk count is length / chunkSize + 1. Example: 2,500,000 bytes with chunk size
        // 1,000,000 gives 3 chunks, indices 0 to 2. An exact multiple or an empty file gets one
        // extra, empty chunk.
        final int endIndex = (int) (traceFile.length() / chunkSize) + 1;
        filesMap.put(dir.getPath() + File.separator + traceFile.getName(), endIndex);
    }

    public static void deleteTraceFiles(File recordingsFile) {
        // Non-recursive: only ".trace" files directly in this directory are deleted.
        File[] traceFiles = recordingsFile.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".trace");
            }
        });
        if(traceFiles != null && traceFiles.length > 0) {
            for (File traceFile : traceFiles) {
                traceFile.delete();
            }
        }
    }

}
