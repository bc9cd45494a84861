/*
 * Formats a six-byte hardware address as uppercase hex pairs joined by hyphens, such as
 * "0A-1B-2C-3D-4E-FF".
 */
package app.runtime;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class MacAddressFormatter {
	private static final int MAC_LENGTH = 6;

	@NotNull
	public static String format(@NotNull final byte[] macAddress) {
		Preconditions.checkNotNull(macAddress);
		Preconditions.checkArgument(macAddress.length == MAC_LENGTH, "Hardware address must be of length %s but was %s", MAC_LENGTH, macAddress.length);
		
		final StringBuilder result = new StringBuilder();
		for (int i = 0; i < macAddress.length; i++) {
			// With a byte argument, %02X prints negative values unsigned, so (byte) -1 becomes
			// "FF".
			result.append(String.format("%02X%s",  macAddress[i],  (i < macAddress.length - 1) ? "-" : ""));
		}

		return result.toString();
	}
}
