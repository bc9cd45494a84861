/*
 * Enumerates four license modes as plain constants without fields or behaviour.
 */
package model;

public enum LicenseMode {

    CONNECTION,
    CPU,
    TRIAL,
    MIXED
}
