/*
 * Injection provider that exposes the RecordingDownloaderImpl from the injected provider under the
 * RecordingDownloader interface; get and getDownloader return the same thing.
 */
package app.trace.io;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import javax.inject.Inject;
import javax.inject.Provider;

@LazySingleton
public class RecordingDownloaderProvider implements Provider<RecordingDownloader> {

	private final Provider<RecordingDownloaderImpl> provider;

	@Inject
	public RecordingDownloaderProvider(final Provider<RecordingDownloaderImpl> provider) {
		this.provider = provider;
	}

	public RecordingDownloader getDownloader() {
		return provider.get();
	}

	@Override
	public RecordingDownloader get() {
		return getDownloader();
	}
}
