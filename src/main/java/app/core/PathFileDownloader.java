/*
 * Serves a file named by a path string as a Vaadin download, with optional start and finish
 * callbacks. The private FileSource holds the path, the File and a file name, and it lazily
 * supplies the StreamResource given to the superclass. handleConnectorRequest locks the session
 * while it builds the DownloadStream and sets headers. It then unlocks and writes the response
 * outside the lock, notifying the listener before and after. setFilePath may be called after
 * construction, because the resource reads the current file name and opens the file only when a
 * download is requested.
 */
package app.core;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.server.ConnectorResource;
import com.vaadin.server.DownloadStream;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.Resource;
import com.vaadin.server.StreamResource;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.server.VaadinSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Similar to com.vaadin.server.FileDownloader, but instead of
 * {@code java.io.File} a file path in a form of a {@code String}
 * is provided to create Vaadin Resource from.
 * <b>Use with caution!</b> Provided file path is **not** sanitized when creating a {@code java.io.File},
 * meaning you are responsible for anything from permissions to traversal attacks.
 */
public class PathFileDownloader extends FileDownloader {
    private static final Logger LOG = LoggerFactory.getLogger(PathFileDownloader.class);

    @NotNull
    private final FileSource fileSource;

    /*
     * Notified when a download starts and when it has been written to the response.
     */
    @Nullable
    private DownloadListener listener;


    /**
     * The FileSource has to be created inside the super call, since super must come first. The
     * parameter is reassigned so that the field holds the same instance whose resource the
     * superclass received.
     */
    private PathFileDownloader(@Nullable FileSource fileSource) {
        super(fileSource == null ?
                (fileSource = new FileSource()).createResource() :
                fileSource.createResource());
        this.fileSource = fileSource;
    }

    public PathFileDownloader() {
        this(null);
    }

    /**
     * onStart runs before the resource is prepared; onFinish runs after writing, even if writing
     * fails.
     */
    public interface DownloadListener {
        void onStart();
        void onFinish();
    }

    /**
     * Only one listener is kept, and a later call replaces it.
     */
    public void setListener(@NotNull final DownloadListener listener) {
        this.listener = listener;
    }

    private void notifyStart() {
        if (this.listener != null) {
            this.listener.onStart();
        }
    }

    private void notifyEnd() {
        if (this.listener != null) {
            this.listener.onFinish();
        }
    }

    @Nullable
    public String getFilePath() {
        return fileSource.getPath();
    }

    public void setFilePath(@NotNull final String path) {
        fileSource.setPath(path);
    }

    @Override
    public boolean handleConnectorRequest(
            @NotNull final VaadinRequest request,
            @NotNull final VaadinResponse response,
            @NotNull final  String path) throws IOException {
        // Matches "dl" and "dl/anything"; other paths, for example "dlx", are left for other
        // handlers.
        if (!path.matches("dl(/.*)?")) {
            // Only requests to the download path are handled here
            return false;
        }

        DownloadStream stream;
        final VaadinSession session = getSession();
        // The session lock covers only stream preparation; it is released before the possibly long
        // write to the response.
        session.lock();
        notifyStart();
        try {
            final Resource resource = this.getFileDownloadResource();
            // Returning here skips onFinish, even though onStart has already run.
            if (!(resource instanceof ConnectorResource)) {
                return false;
            }
            stream = ((ConnectorResource) resource).getStream();
            // Figures out a reasonable file name for the resource
            if (stream.getParameter("Content-Disposition") == null) {
                stream.setParameter("Content-Disposition",
                        "attachment; filename=\"" + stream.getFileName() + "\"");
            }
            if (isOverrideContentType()) {
                stream.setContentType("application/octet-stream;charset=UTF-8");
            }
        } finally {
            session.unlock();
        }
        // The separate try makes sure onFinish is called even when writeResponse throws.
        try {
            stream.writeResponse(request, response);
        } finally {
            notifyEnd();
        }

        return true;
    }

    /**
     * Shared by the downloader and its StreamResource, so a later setPath changes what the next
     * download opens.
     */
    private static class FileSource {
        @Nullable
        private String path;

        /**
         * Starts empty, so a download before any valid setPath gets an empty file name.
         */
        @NotNull
        private String fileName = "";

        @Nullable
        private File file;


        @Nullable
        public String getPath() {
            return path;
        }

        public void setPath(@NotNull final String path) {
            this.path = path;
            this.file = new File(path);
            // The name is updated only for an existing regular file; otherwise the earlier name
            // stays, while path and file still change.
            if (this.file.exists() && !this.file.isDirectory()) {
                this.fileName = file.getName();
            }
        }

        @NotNull
        public StreamResource createResource() {
            // getFilename is overridden to read the field on every call, because the resource is
            // built while fileName is still empty.
            return new StreamResource(this::openStream, fileName) {
                @Override
                @NotNull
                public String getFilename() {
                    return fileName;
                }
            };
        }

        /**
         * Returns null after logging whenever the file cannot be opened, whether the path is
         * unset, missing or a directory.
         */
        @Nullable
        private InputStream openStream() {
            if (path != null && file != null) {
                if (file.exists() && !file.isDirectory()) {
                    try {
                        return new FileInputStream(file);
                    } catch (FileNotFoundException e) {
                        LOG.error("File at path '{}' not found: ", path, e);
                    }
                } else if (!file.exists()) {
                    LOG.error("File at path '{}' does not exist ", path);
                } else {
                    LOG.error("File at path '{}' is directory", path);
                }
            } else if (path == null) {
                LOG.error("File path is null");
            } else {
                // file is null
                LOG.error("File is null");
            }

            return null;
        }
    }
}
