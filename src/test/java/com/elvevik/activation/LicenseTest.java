/*
 * Tests licence handling. A valid RS256 licence becomes active and is read back after initialising
 * again, and the license_jwt JSON form and a bare Base64 key are accepted. The heartbeat timestamp
 * is reported alongside the licence. Refused licences and bad verification keys leave the state
 * unchanged, and a licence expiring today is stored but not active.
 */
package com.elvevik.activation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class LicenseTest extends ActivationTestSupport {

    /**
     * Checks the state against the fields that payload() and VALID_PAYLOAD put in every valid
     * licence.
     */
    private static void assertActiveLicence(ActivationStatus state) {
        assertEquals(LicenseActivationState.ACTIVE, state.status());
        assertEquals(Optional.of("pro"), state.edition());
        assertEquals(Optional.of("Acme"), state.customerName());
        assertEquals(Optional.of(EXPIRY), state.expiryDate());
    }

    @Test
    void validLicenceIsActiveAndReadBackFromTheStore() {
        initialize(LICENSE_KEYS.getPublic());
        ActivationHelper.parseLicense(instance, licence(VALID_PAYLOAD));
        assertTrue(ActivationHelper.isLicenseActive(instance));
        assertActiveLicence(ActivationHelper.getLicenseState(instance));

        // With the key reset and initialize run again, the licence is still reported, which shows
        // it is read back from the store.
        ActivationHelper.resetLicenseVerificationKeyForTests();
        initialize(LICENSE_KEYS.getPublic());
        assertActiveLicence(ActivationHelper.getLicenseState(instance));
    }

    @Test
    void licenceInLicenseJwtFormIsAccepted() {
        initialize(LICENSE_KEYS.getPublic());
        // The same JWT wrapped in a JSON object under license_jwt, with a space after the colon.
        ActivationHelper.parseLicense(instance, "{\"license_jwt\": \"" + licence(VALID_PAYLOAD) + "\"}");
        assertActiveLicence(ActivationHelper.getLicenseState(instance));
    }

    @Test
    void publicKeyReadFromPemFileIsAcceptedByInitialize() throws Exception {
        Path keyFile = Files.writeString(tempDir.resolve("public.pem"), pem(LICENSE_KEYS.getPublic()));
        // The PEM file comes back as one Base64 string of the key's DER bytes, without header,
        // footer or line breaks.
        String body = ActivationHelper.readPublicKeyBase64(keyFile);
        assertEquals(Base64.getEncoder().encodeToString(LICENSE_KEYS.getPublic().getEncoded()), body);

        ActivationHelper.initialize(instance, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        ActivationHelper.parseLicense(instance, licence(VALID_PAYLOAD));
        assertTrue(ActivationHelper.isLicenseActive(instance));
    }

    @Test
    void licenceStateCarriesTheHeartbeatSecureTimestamp() {
        initialize(LICENSE_KEYS.getPublic());
        String timestamp = Instant.now().toString();
        // The heartbeat is registered before the licence is parsed, and the state then reports
        // both.
        register(200, heartbeatAnswer(timestamp));
        ActivationHelper.parseLicense(instance, licence(VALID_PAYLOAD));

        ActivationStatus state = ActivationHelper.getLicenseState(instance);
        assertActiveLicence(state);
        assertEquals(Optional.of(Instant.parse(timestamp)), state.secureServerTimestamp());
        assertEquals(Optional.of(signTimestamp(timestamp)), state.secureServerTimestampSignature());
    }

    @Test
    void refusedLicencesLeaveTheStateInactiveAndStoreNothing() {
        initialize(LICENSE_KEYS.getPublic());
        // One minute ago, in epoch seconds as the exp claim takes it.
        long past = Instant.now().minusSeconds(60).getEpochSecond();
        // Each licence here fails on one point: a signature from another key, a header naming
        // RS512, a missing required claim, a past exp overriding a future expiry_date, no expiry
        // at all, or an extra fourth segment.
        Map<String, String> refused = Map.of(
                "signed by another key", jwt(generate("RSA").getPrivate(), "{\"alg\":\"RS256\"}", VALID_PAYLOAD),
                "alg other than RS256", jwt(LICENSE_KEYS.getPrivate(), "{\"alg\":\"RS512\"}", VALID_PAYLOAD),
                "customer_name missing", licence(VALID_PAYLOAD.replace("\"customer_name\":\"Acme\",", "")),
                "product_id missing", licence(VALID_PAYLOAD.replace("\"product_id\":\"" + PRODUCT + "\",", "")),
                "exp in the past wins over expiry_date", licence(payload("\"exp\":" + past + ",\"expiry_date\":\"" + EXPIRY + "\"")),
                "neither exp nor expiry_date", licence(payload("\"seats\":1")),
                "not three segments", licence(VALID_PAYLOAD) + ".extra");
        // No valid licence has been parsed yet, so each refused licence must leave the status
        // INACTIVE and nothing stored.
        refused.forEach((reason, licence) -> {
            ActivationHelper.parseLicense(instance, licence);
            assertEquals(LicenseActivationState.INACTIVE, ActivationHelper.getLicenseState(instance).status(), reason);
            assertNull(Instance.loadLicenseKey(instance), reason);
        });

        // Setting this property to TRUE makes an otherwise valid licence refused and unstored.
        System.setProperty("elvevik.activation.forceInvalid", "TRUE");
        ActivationHelper.parseLicense(instance, licence(VALID_PAYLOAD));
        assertFalse(ActivationHelper.isLicenseActive(instance));
        assertNull(Instance.loadLicenseKey(instance));
    }

    @Test
    void licenceExpiringTodayIsStoredButFallsBackToTheHeartbeat() {
        initialize(LICENSE_KEYS.getPublic());
        // Expiry is today in UTC.
        String licence = licence(payload("\"expiry_date\":\"" + LocalDate.now(ZoneOffset.UTC) + "\""));
        ActivationHelper.parseLicense(instance, licence);

        // The licence is stored even though it is not active, so a licence whose expiry date is
        // today does not count as active.
        assertEquals(licence, Instance.loadLicenseKey(instance));
        assertFalse(ActivationHelper.isLicenseActive(instance));
        assertEquals(LicenseActivationState.INACTIVE, ActivationHelper.getLicenseState(instance).status());
    }

    @Test
    void badKeysAreRefusedAndKeepThePreviousState() throws Exception {
        initialize(LICENSE_KEYS.getPublic());
        ActivationHelper.parseLicense(instance, licence(VALID_PAYLOAD));

        // Text that is not a key is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ActivationHelper.initialize(instance,
                new ByteArrayInputStream("not a key".getBytes(StandardCharsets.UTF_8))));
        // An Ed25519 key is refused for verifying RS256 licences.
        assertThrows(IllegalArgumentException.class, () -> initialize(TIMESTAMP_KEYS.getPublic()));
        // After both refusals the earlier key is still in use, so the licence stays active.
        assertActiveLicence(ActivationHelper.getLicenseState(instance));

        Path empty = Files.createFile(tempDir.resolve("empty.pem"));
        // An empty PEM file is refused as well.
        assertThrows(IllegalArgumentException.class, () -> ActivationHelper.readPublicKeyBase64(empty));
    }
}
