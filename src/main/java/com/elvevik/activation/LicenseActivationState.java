/*
 * Two-valued activation state carried by ActivationStatus records.
 */
package com.elvevik.activation;

public enum LicenseActivationState {
    ACTIVE,
    INACTIVE
}
