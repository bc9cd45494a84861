/*
 * Attaches a Vaadin FileDownloader to a button so that a click downloads the given bytes under the
 * given file name.
 */
package ui.buttons;

import com.vaadin.server.FileDownloader;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.StreamResource;
import com.vaadin.ui.Button;

import java.io.ByteArrayInputStream;

public class DownloadRawButton extends Button {


    private final String fileName;

    public DownloadRawButton(final String fileName, final byte[] byteArrayToDownload) {
        super("Download as raw file");
        // Must be set before createResource runs, because it reads this field as the resource
        // name.
        this.fileName = fileName;
        final StreamResource resource = createResource(byteArrayToDownload);
        final FileDownloader fileDownloader = new FileDownloader(resource);
        fileDownloader.extend(this);
        setStyleName("hmq-content-button");
        setIcon(FontAwesome.DOWNLOAD);
    }

    private StreamResource createResource(final byte[] byteArrayToDownload) {
        // Each download request gets a fresh stream over the same array.
        return new StreamResource(() -> new ByteArrayInputStream(byteArrayToDownload), fileName);

    }
}
