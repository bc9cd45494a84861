/*
 * Lists license kinds; toString returns the lowercase hyphenated label instead of the constant
 * name.
 */
package app.metrics;

public enum LicenseType {
    TRIAL("trial"),
    CONNECTION_LIMITED("connection-limited"),
    CPU_LIMITED("cpu-limited"),
    EXTENSION("extension");

    private final String label;

    LicenseType(final String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
