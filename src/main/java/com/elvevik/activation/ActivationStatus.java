/*
 * Immutable license-activation result that pairs an ACTIVE or INACTIVE state with an optional
 * edition, customer, expiry date and signed server timestamp. The three factories fill the record
 * differently: active sets every field from its arguments, activeWithSecureTimestamp leaves
 * customer and expiry empty, and inactive leaves all optional fields empty.
 */
package com.elvevik.activation;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Optional;

public record ActivationStatus(
    LicenseActivationState status,
    Optional<String> edition,
    Optional<String> customerName,
    Optional<LocalDate> expiryDate,
    Optional<Instant> secureServerTimestamp,
    Optional<String> secureServerTimestampSignature) {

    /**
     * Parameter order differs from the record's component order because the timestamp and its
     * signature come first here, so arguments must not be matched by position against the
     * canonical constructor.
     */
    public static ActivationStatus active(
            Optional<Instant> secureServerTimestamp,
            Optional<String> secureServerTimestampSignature,
            Optional<String> edition,
            Optional<String> customerName,
            Optional<LocalDate> expiryDate) {
        return new ActivationStatus(
            LicenseActivationState.ACTIVE,
            edition,
            customerName,
            expiryDate,
            secureServerTimestamp,
            secureServerTimestampSignature
        );
    }

    public static ActivationStatus activeWithSecureTimestamp(
            Optional<String> edition,
            Optional<Instant> secureServerTimestamp,
            Optional<String> secureServerTimestampSignature) {
        return new ActivationStatus(
            LicenseActivationState.ACTIVE,
            edition,
            Optional.empty(),
            Optional.empty(),
            secureServerTimestamp,
            secureServerTimestampSignature
        );
    }

    public static ActivationStatus inactive() {
        return new ActivationStatus(
            LicenseActivationState.INACTIVE,
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty()
        );
    }
}
