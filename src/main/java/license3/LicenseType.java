/*
 * The four license kinds that LicenseDetailsFactory assigns when it builds LicenseDetails.
 */
package license3;

public enum LicenseType {
    TRIAL, SINGLE, CLUSTER, CPU
}
