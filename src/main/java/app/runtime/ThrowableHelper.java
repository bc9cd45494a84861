package app.runtime;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.futures.CombinedException;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for error handling. They make sure JVM Errors propagate instead of being swallowed, and
 * they decide whether a failure means the connection was closed.
 */
public class ThrowableHelper {
	private static final Logger logger = LoggerFactory.getLogger(ThrowableHelper.class);
	
	public static void logError(@NotNull final String messageBody, @NotNull final Throwable throwable) {
		// Errors are rethrown instead of logged, so a caller's catch block never hides them.
		if (throwable instanceof Error) {
			throw (Error) throwable;
		}

		logger.error(messageBody, throwable);
	}

	public static void rethrowIfError(@NotNull final Throwable throwable) {
		if (throwable instanceof Error) {
			throw (Error) throwable;
		}
	}

	public static boolean isConnectionClosed(@NotNull final Throwable throwable) {
		// Any IOException, including ClosedChannelException, counts as a closed connection.
		if (throwable instanceof IOException) {
			return true;
		}
		
		if (throwable instanceof CombinedException) {
			final CombinedException combinedException = (CombinedException) throwable;
			// A combined exception counts only if every wrapped throwable is a
			// ClosedChannelException; an empty list also yields true.
			for (final Throwable wrappedThrowable : combinedException.getThrowables()) {
				if (!(wrappedThrowable instanceof ClosedChannelException)) {
					return false;
				}
			}

			return true;
		}

		return false;
	}
}
