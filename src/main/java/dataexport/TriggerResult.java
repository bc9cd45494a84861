package dataexport;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class TriggerResult {

    @NotNull
    private final TriggerStatus status;

    public TriggerResult(@NotNull TriggerStatus status){
        this.status = status;
    }

    public @NotNull TriggerStatus getStatus() {
        return status;
    }

    public enum TriggerStatus {
        /**
         * An Import or Export was successfully triggered
         */
        SUCCESS(1),

        /**
         * A Import or Export was not triggered because the prerequisite conditions were not met
         */
        FAILED_PREREQUISITES(2),

        /**
         * A Exception was raised while triggering the Import or Export
         */
        EXCEPTIONALLY(3);

        /**
         * Codes must stay unique, because fromCode returns the first status whose code matches.
         */
        private final int code;

        TriggerStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Reverse of getCode. For example, 2 gives FAILED_PREREQUISITES, and any code outside 1 to
         * 3 throws IllegalArgumentException.
         */
        public static @NotNull TriggerStatus fromCode(int code) {
            for (TriggerStatus status : TriggerStatus.values()) {
                if (status.getCode() == code) {
                    return status;
                }
            }
            throw new IllegalArgumentException("Unknown code " + code + " for trigger status");
        }
    }
}
