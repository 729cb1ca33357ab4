/*
 * Tests the heartbeat that registerInstance sends and how its answer is applied. The tests cover
 * the request's method and JSON fields, the Ed25519 check over instance id, product and timestamp,
 * answers that must not activate, fallback to a stored heartbeat, and a licence key delivered in
 * the answer. Each test replaces the HTTP sender with a lambda. Outcomes are read through
 * getLicenseState, isLicenseActive and the stored heartbeat.
 */
package com.elvevik.activation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

class HeartbeatTest extends ActivationTestSupport {

    /**
     * An active heartbeat must report the parsed timestamp and exactly the Base64 signature that
     * signTimestamp gives for that text.
     */
    private void assertHeartbeatActiveAt(String timestamp) {
        ActivationStatus state = ActivationHelper.getLicenseState(instance);
        assertEquals(LicenseActivationState.ACTIVE, state.status());
        assertEquals(Optional.of(Instant.parse(timestamp)), state.secureServerTimestamp());
        assertEquals(Optional.of(signTimestamp(timestamp)), state.secureServerTimestampSignature());
    }

    @Test
    void registrationSendsTheHeartbeatAndASignedTimestampActivates() throws Exception {
        initialize(LICENSE_KEYS.getPublic());
        // Instant.toString gives ISO-8601 UTC text, which Instant.parse in the assertions reads
        // back to the same instant.
        String timestamp = Instant.now().toString();
        List<HttpRequest> sent = new ArrayList<>();
        ActivationHelper.setHeartbeatSenderForTests(request -> {
            sent.add(request);
            return new ActivationHelper.HeartbeatHttpResponse(200, heartbeatAnswer(timestamp));
        });
        // The quotes in the registration text check that the body escapes them as valid JSON.
        ActivationHelper.registerInstance(instance, null, "com.elvevik", "activation", "say \"hi\"",
                Map.of("cpus", 4));

        // Registration sends exactly one request.
        assertEquals(1, sent.size());
        assertEquals("POST", sent.get(0).method());
        JsonNode body = new ObjectMapper().readTree(bodyOf(sent.get(0)));
        assertEquals(instance.instanceId().toString(), body.get("instance_id").asText());
        assertEquals(PRODUCT, body.get("product_id").asText());
        assertFalse(body.get("version").asText().isBlank());
        assertTrue(body.get("uptime").isIntegralNumber());
        assertEquals("say \"hi\"", body.get("registration_text").asText());
        assertEquals(4, body.get("metrics").get("cpus").intValue());
        assertTrue(ActivationHelper.isLicenseActive(instance));
        assertHeartbeatActiveAt(timestamp);

        // After the licence key is reset and initialize runs again, the same heartbeat is still
        // reported.
        ActivationHelper.resetLicenseVerificationKeyForTests();
        initialize(LICENSE_KEYS.getPublic());
        assertHeartbeatActiveAt(timestamp);
    }

    @Test
    void heartbeatSignatureCoversInstanceProductAndTimestamp() throws Exception {
        String id = instance.instanceId().toString();
        String timestamp = Instant.now().toString();
        String signature = signTimestamp(timestamp);
        var key = TIMESTAMP_KEYS.getPublic();

        // Changing any one of the three signed fields must make the same signature fail; the epoch
        // timestamp stands for a different timestamp.
        assertTrue(ActivationHelper.validateHeartbeatSignature(key, id, PRODUCT, timestamp, signature));
        assertFalse(ActivationHelper.validateHeartbeatSignature(key, "other", PRODUCT, timestamp, signature));
        assertFalse(ActivationHelper.validateHeartbeatSignature(key, id, "other", timestamp, signature));
        assertFalse(ActivationHelper.validateHeartbeatSignature(key, id, PRODUCT, Instant.EPOCH.toString(), signature));
    }

    @Test
    void answersThatDoNotActivateLeaveTheInstanceInactive() {
        initialize(LICENSE_KEYS.getPublic());
        String now = Instant.now().toString();
        // 73 hours back is one hour beyond the 72-hour limit that the last case tests.
        String old = Instant.now().minus(Duration.ofHours(73)).toString();
        // Cases: no signature_algorithm, "rsa" instead of ed25519, a signature over a different
        // timestamp, and a correctly signed but too-old timestamp.
        Map<String, String> answers = Map.of(
                "partial fields", "{\"server_timestamp\":\"" + now + "\",\"signature\":\"" + signTimestamp(now) + "\"}",
                "other algorithm", heartbeatAnswer(now, signTimestamp(now), "rsa"),
                "bad signature", heartbeatAnswer(now, signTimestamp(old), "ed25519"),
                "older than 72 hours", heartbeatAnswer(old));
        answers.forEach((reason, body) -> {
            register(200, body);
            assertFalse(ActivationHelper.isLicenseActive(instance), reason);
            // A refused answer must also leave no stored heartbeat, so the next case starts from
            // the same empty store.
            assertEquals(Optional.empty(), Instance.loadLastSignedHeartbeat(instance), reason);
        });
        // A correctly signed body still does not activate when the status is 500.
        register(500, heartbeatAnswer(now));
        assertFalse(ActivationHelper.isLicenseActive(instance));
    }

    @Test
    void earlierTimestampOrFailedAnswerFallsBackToTheStoredHeartbeat() {
        initialize(LICENSE_KEYS.getPublic());
        // One hour old is well inside 72 hours, so this stored heartbeat stays valid for the rest
        // of the test.
        Instant stored = Instant.now().minus(Duration.ofHours(1));
        register(200, heartbeatAnswer(stored.toString()));

        // An answer whose timestamp is 60 seconds earlier than the stored one must not replace it.
        register(200, heartbeatAnswer(stored.minusSeconds(60).toString()));
        assertHeartbeatActiveAt(stored.toString());
        // A 503 with an empty body also leaves the stored heartbeat in force.
        register(503, "");
        assertHeartbeatActiveAt(stored.toString());
    }

    @Test
    void licenseKeyInTheAnswerIsAppliedAsALicence() {
        initialize(LICENSE_KEYS.getPublic());
        // The answer has only license_key; edition "pro" comes from VALID_PAYLOAD, which shows the
        // key was parsed as a licence.
        register(200, "{\"license_key\":\"" + licence(VALID_PAYLOAD) + "\"}");

        assertTrue(ActivationHelper.isLicenseActive(instance));
        assertEquals(Optional.of("pro"), ActivationHelper.getLicenseState(instance).edition());
    }
}
