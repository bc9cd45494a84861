/*
 * Common view of a download job: identifying strings, a cancel flag, and a size that can be set
 * after creation.
 */
package app.trace.io;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Common definition for downloads.
 */
public interface Download {

	void cancel();

	boolean isCancelled();

	@NotNull
	public String getRecordingId();

	@NotNull
	public String getOwner();

	public long getSize();

	public void setSize(long size);

	@NotNull
	public String getTarget();
}
