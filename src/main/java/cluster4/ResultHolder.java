/*
 * Holds a mutable result value together with a fixed id and a ChangeQueue sized by maxStoreSize.
 * Callers must confine or guard access to it.
 */
package cluster4;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import filestore.ChangeQueue;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public class ResultHolder<R> {
	@Nullable
	private R value;

	private final int id;

	/**
	 * Assigned only in the constructor and never replaced.
	 */
	private ChangeQueue queue;

	public ResultHolder(final int id, final int maxStoreSize) {
		this.id = id;
		queue = new ChangeQueue(maxStoreSize);
	}

	@Nullable
	public R getValue() {
		return value;
	}

	public void setValue(@Nullable final R value) {
		this.value = value;
	}

	@NotNull
	public ChangeQueue getQueue() {
		return queue;
	}

	public int getId() {
		return id;
	}
}
