package app.overload.api;

/**
 * Overload protection levels, from none to critical, in rising order of {@link #getValue()}.
 */
public enum OverloadLevel {
    NONE(0),
    LOWEST(1),
    LOWER(2),
    LOW(3),
    MEDIUM_LOW(4),
    MEDIUM(5),
    MEDIUM_HIGH(6),
    HIGH(7),
    HIGHER(8),
    HIGHEST(9),
    CRITICAL(10);

    private final int value;

    OverloadLevel(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public int getLevel() {
        return value;
    }
}
