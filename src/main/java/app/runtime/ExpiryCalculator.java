/*
 * Computes message-expiry state from a creation time in milliseconds and an expiry interval in
 * seconds. The public checks all funnel into computeRemaining, which reads the current clock, so
 * results change between calls. An interval of -1 or 4294967296 counts as no expiry.
 */
package app.runtime;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import qos.Qos;
import publish.PublishMessage;
import pubrel.MessageWrapper;

public class ExpiryCalculator {
	/**
	 * Returns the argument with the lower QoS number; on a tie, qos1 is returned.
	 */
	@NotNull
	public static Qos earlierOf(@NotNull final Qos qos0, @NotNull final Qos qos1) {
		if (qos0.getQosNumber() < qos1.getQosNumber()) {
			return qos0;
		} else {
			return qos1;
		}
	}

	public static boolean isExpired(@NotNull final PublishMessage message) {
		return isExpired(message.getTimestamp(), message.getMessageExpiryInterval());
	}

	public static boolean isExpired(@NotNull final MessageWrapper messageWrapper) {
		final Long absoluteExpiryTimestamp = messageWrapper.getTimestamp();
		final Long expiryInterval = messageWrapper.getMessageExpiryInterval();
		// A wrapper missing either value is treated as never expired.
		if (absoluteExpiryTimestamp == null || expiryInterval == null) {
			return false;
		}

		return isExpired(absoluteExpiryTimestamp, expiryInterval);
	}

	public static boolean isExpired(final long creationTimestampMillis, final long expiryIntervalSeconds) {
		// A message counts as expired exactly when no whole seconds remain, so an interval of 0
		// expires at once.
		return computeRemaining(creationTimestampMillis, expiryIntervalSeconds) == 0;
	}

	public static long remainingSeconds(@NotNull final PublishMessage message) {
		return computeRemaining(message.getTimestamp(), message.getMessageExpiryInterval());
	}

	private static long computeRemaining(final long creationTimestampMillis, final long expiryIntervalSeconds) {
		if (isInfinite(expiryIntervalSeconds)) {
			// Infinite intervals report this sentinel, so they are never seen as expired.
			return 4294967296L;
		}

		// Integer division truncates: 2500 ms elapsed counts as 2 s, so a 10 s interval still has
		// 8 s left.
		final long timeElapsedSeconds = (System.currentTimeMillis() - creationTimestampMillis) / 1000;
		// Clamping at zero keeps overdue messages at 0 rather than a negative count.
		return Math.max(0, expiryIntervalSeconds - timeElapsedSeconds);
	}

	public static long remainingExpiry(@NotNull final PublishMessage message) {
		return remainingSeconds(message);
	}

	public static boolean isPubrelExpired(@NotNull final MessageWrapper messageWrapper) {
		return isExpired(messageWrapper);
	}

	public static boolean hasExpiry(final PublishMessage message) {
		return !isInfinite(message.getMessageExpiryInterval());
	}

	// -1 and 4294967296 both mark an interval without expiry
	private static boolean isInfinite(long intervalSeconds) {
		return intervalSeconds == -1 || intervalSeconds == 4294967296L;
	}

	public static long addSecondsToMillis(long timeMillis, long seconds) {
		return timeMillis + seconds * 1000;
	}
}
