package model;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.time.LocalDate;

/**
 * Gives the license views the current date that support and license dates are compared with.
 */
public class ContactProvider {

    public @NotNull LocalDate today() {
        return LocalDate.now();
    }
}
