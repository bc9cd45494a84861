/*
 * Severity levels that LicenseWarningLayout maps to label styles.
 */
package app.widget;

public enum StatusLevel {
    GOOD, INFO, WARN, ERROR, NORMAL
}
