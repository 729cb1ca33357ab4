/*
 * Validates a product license and a periodic signed heartbeat, and keeps one activation state for
 * each product and instance identifier. initialize parses the RSA key, resets the state,
 * re-validates any stored license and reloads a stored signed heartbeat. parseLicense checks an
 * RS256 JWT against that key. registerInstance posts a JSON heartbeat; an HTTP 200 reply may carry
 * a new license and an Ed25519-signed server timestamp, which is verified, checked for age and
 * ordering, and persisted. isLicenseActive and getLicenseState prefer an active license whose
 * expiry date is after today in UTC, and otherwise fall back to the heartbeat status. Overloads
 * without an Instance act on the instance last set by the String-based initialize or
 * registerInstance, or else on a lazily created default instance.
 */
package com.elvevik.activation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import uk.co.bithatch.artifactversion.ArtifactVersion;

/**
 * Activation helper for product registration and license validation.
 */
public final class ActivationHelper {

    private ActivationHelper() {
    }

    /**
     * Pairs the parsed server instant with the signature text exactly as received, so the pair can
     * be compared for ordering and copied into an ActivationStatus.
     */
    public record SecureTimestampValidation(Instant timestamp, String signature) {
    }

    /**
     * Supplies the public key used to validate heartbeat secure timestamp
     * signatures; replaceable in tests.
     */
    @FunctionalInterface
    interface SecureTimestampPublicKeySupplier {
        /**
         * By default this fetches the key over HTTP on every call, so each heartbeat or
         * stored-state check makes a network request unless a test supplier is installed.
         */
        PublicKey get() throws IOException, InterruptedException;
    }

    /**
     * Sends heartbeat requests; replaceable in tests.
     */
    @FunctionalInterface
    interface HeartbeatSender {
        /**
         * Isolates the network send so tests can return canned status codes and bodies without an
         * HTTP server.
         */
        HeartbeatHttpResponse send(HttpRequest request) throws IOException, InterruptedException;
    }

    public record HeartbeatHttpResponse(int statusCode, String body) {
        static HeartbeatHttpResponse fromHttpResponse(HttpResponse<String> response) {
            // A null body becomes the empty string, which validateSecureTimestampIfPresent treats
            // as having no secure timestamp.
            return new HeartbeatHttpResponse(response.statusCode(), response.body() == null ? "" : response.body());
        }
    }

    /**
     * Map key for CONTEXTS; record equality means instances with the same product id and
     * identifier share one context, whatever their instanceId.
     */
    private record ActivationScope(String productId, String identifier) {
    }

    /**
     * Immutable payload for the heartbeat POST, built by ActivationBuilder and serialized by
     * toJson; registrationText may be null.
     */
    public record ActivationRequest(
            String instanceId,
            String productId,
            String version,
            long uptime,
            String registrationText,
            Map<String, Object> metrics) {
    }

    private static final URI HEARTBEAT_URI = URI.create("https://activation-service.example/api/v1/heartbeat");
    private static final URI PUBLIC_KEY_URI = URI.create("https://activation-service.example/api/v1/public-key");
    /**
     * Signed heartbeats older than this are rejected by ensureTimestampWithinWindow, which bounds
     * how long a stored heartbeat keeps the status active without a fresh server reply.
     */
    private static final Duration MAX_HEARTBEAT_AGE = Duration.ofHours(72);
    /**
     * Captured when the class is initialized, so the reported uptime counts seconds since first
     * use of this class rather than since the process started.
     */
    private static final Instant UPTIME_START = Instant.now();
    private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Volatile so that a sender swapped in by a test is seen by the threads that send heartbeats.
     */
    private static volatile HeartbeatSender heartbeatSender = request -> HeartbeatHttpResponse
            .fromHttpResponse(
                    HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)));
    private static volatile SecureTimestampPublicKeySupplier secureTimestampPublicKeySupplier = ActivationHelper::fetchSecureTimestampPublicKey;

    /**
     * One ActivationContext per product and identifier, created on first lookup and never removed
     * except by the test reset.
     */
    private static final ConcurrentMap<ActivationScope, ActivationContext> CONTEXTS = new ConcurrentHashMap<>();
    private static volatile Instance legacyInstance;

    /**
     * computeIfAbsent makes concurrent first lookups for the same scope get the same context, so
     * the query methods also create an inactive context when none exists.
     */
    private static ActivationContext contextOf(Instance instance) {
        ActivationScope scope = new ActivationScope(instance.productId(), instance.identifier());
        return CONTEXTS.computeIfAbsent(scope, key -> new ActivationContext());
    }

    private static Instance legacyInstance() {
        // Lazily falls back to a default product and identifier when no String-based initialize or
        // registerInstance call has chosen an instance.
        if(legacyInstance == null) {
            legacyInstance = Instance.of("default-product", InstanceIdStore.DEFAULT_IDENTIFIER);
        }
        return legacyInstance;
    }

    private static void useLegacyInstance(Instance instance) {
        legacyInstance = Objects.requireNonNull(instance, "instance");
    }

    /**
     * Mutable per-scope state; each field is replaced as a whole and is volatile, so readers on
     * other threads see the latest assignment.
     */
    private static final class ActivationContext {
        /**
         * Stays null until initialize succeeds, and parseLicense treats a null key as grounds to
         * mark the license inactive.
         */
        private volatile PublicKey licenseVerificationKey;
        private volatile ActivationStatus licenseState = ActivationStatus.inactive();
        private volatile ActivationStatus heartbeatStatus = ActivationStatus.inactive();
    }

    /**
     * Initializes product context and license verification key.
     *
     * @param productId product identifier
     * @param base64PublicKey X.509 RSA public key content as an InputStream
     */
    public static void initialize(String productId, InputStream base64PublicKey) {
        // Records this instance as the target of the no-Instance overloads before doing the real
        // work.
        Instance instance = Instance.of(productId);
        useLegacyInstance(instance);
        initialize(instance, base64PublicKey);
    }

    /**
     * Initializes product context and license verification key.
     *
     * @param instance application instance
     * @param base64PublicKey X.509 RSA public key content as an InputStream
     */
    public static void initialize(Instance instance, InputStream base64PublicKey) {
        Objects.requireNonNull(instance, "instance");
        Objects.requireNonNull(base64PublicKey, "base64PublicKey");
        ActivationContext context = contextOf(instance);

        try {
            // Accepts either PEM text or a bare Base64 body, because toBase64KeyBody strips the
            // header, footer and all whitespace; the stream is read to its end but not closed
            // here.
            byte[] decoded = Base64.getDecoder().decode(
                    toBase64KeyBody(new String(base64PublicKey.readAllBytes(), StandardCharsets.UTF_8)));
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decoded);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // Any failure to read, decode or parse ends up in the catch below, which throws before
            // the states are reset, so a bad key leaves the context's earlier state untouched.
            context.licenseVerificationKey = keyFactory.generatePublic(keySpec);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Invalid Base64 X.509 RSA public key.", ex);
        }

        // Both states are reset before re-validation, so a previously active status does not
        // outlive a key change.
        context.licenseState = ActivationStatus.inactive();
        context.heartbeatStatus = ActivationStatus.inactive();

        // The license is validated before the stored heartbeat is loaded, so the license state
        // copies the secure timestamp fields of the heartbeat status just reset to inactive.
        String license = Instance.loadLicenseKey(instance);
        if (hasValue(license)) {
            validateLicense(instance, context, license);
        }

        // A stored heartbeat that is missing, stale, badly formatted or wrongly signed leaves the
        // heartbeat status inactive; an interrupt also restores the thread's interrupt flag.
        try {
            Optional<SecureTimestampValidation> storedHeartbeat = loadAndValidateStoredHeartbeatState(instance);
            context.heartbeatStatus = statusFromStoredHeartbeat(storedHeartbeat);
        } catch (IOException | InterruptedException ex) {
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            context.heartbeatStatus = ActivationStatus.inactive();
        }
    }

    /**
     * Removes the PEM header and footer and every whitespace run, so a multi-line PEM becomes one
     * continuous Base64 string.
     */
    private static String toBase64KeyBody(String pem) {
        return pem
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replaceAll("\\s+", "")
                .trim();
    }

    /**
     * Reads a PEM-formatted X.509 RSA public key from a text file and returns
     * its Base64-encoded DER body (header/footer and whitespace removed).
     *
     * @param path path to a PEM-formatted X.509 RSA public key text file
     * @return Base64-encoded DER body suitable for {@link #initialize(String, InputStream)}
     */
    public static String readPublicKeyBase64(Path path) {
        Objects.requireNonNull(path, "path");
        try {
            String text = Files.readString(path, StandardCharsets.UTF_8);
            String base64 = toBase64KeyBody(text);
            // A file holding only the header, footer or whitespace yields an empty body and is
            // rejected here.
            if (base64.isBlank()) {
                throw new IllegalArgumentException("Public key file is empty.");
            }
            // Validate that content decodes as Base64
            Base64.getDecoder().decode(base64);
            return base64;
        } catch (IOException ex) {
            throw new IllegalArgumentException("Unable to read public key file.", ex);
        }
    }

    public static boolean isLicenseActive() {
        return isLicenseActive(legacyInstance());
    }

    public static boolean isLicenseActive(Instance instance) {
        ActivationContext context = contextOf(instance);
        // Every ACTIVE license state set by validateLicense has an expiry date, since isExpired
        // rejects payloads with neither exp nor expiry_date; the date must be strictly after today
        // in UTC.
        if (context.licenseState.status() == LicenseActivationState.ACTIVE
                && context.licenseState.expiryDate().isPresent()) {
            LocalDate expiryDate = context.licenseState.expiryDate().get();
            if (expiryDate.isAfter(LocalDate.now(ZoneOffset.UTC))) {
                return true;
            }
        }
        // On the expiry day itself, or when no valid license exists, the answer depends only on
        // whether a signed heartbeat is currently active.
        return context.heartbeatStatus.status() == LicenseActivationState.ACTIVE;
    }

    public static void parseLicense(String license) {
        parseLicense(legacyInstance(), license);
    }

    public static void parseLicense(Instance instance, String license) {
        Objects.requireNonNull(instance, "instance");
        ActivationContext context = contextOf(instance);
        // When the system property is set to true (case-insensitive), every license is treated as
        // invalid without being parsed.
        if (isForceInvalidEnabled()) {
            context.licenseState = ActivationStatus.inactive();
            return;
        }
        // A blank license clears any earlier active state instead of leaving it in place.
        if (context.licenseVerificationKey == null || license == null || license.isBlank()) {
            context.licenseState = ActivationStatus.inactive();
            return;
        }

        // On success validateLicense has already saved the license, so this call stores the same
        // key again.
        if (validateLicense(instance, context, license)) {
            Instance.saveLicenseKey(instance, license);
        }
    }

    private static boolean validateLicense(Instance instance, ActivationContext context, String license) {
        try {
            // Accepts either a raw compact JWT or a JSON object wrapping it in license_jwt.
            String token = extractJwtToken(license);
            String[] parts = token.split("\\.");
            if (parts.length != 3) {
                context.licenseState = ActivationStatus.inactive();
                return false;
            }

            // JWT segments use Base64url without the standard alphabet, so the URL decoder is
            // required; a decode error falls to the catch and marks the license inactive.
            byte[] headerBytes = Base64.getUrlDecoder().decode(parts[0]);
            JsonNode header = OBJECT_MAPPER.readTree(headerBytes);
            String algorithm = text(header, "alg");
            // Only RS256 is accepted, so a token declaring another algorithm, or none, never
            // reaches signature verification.
            if (!"RS256".equals(algorithm)) {
                context.licenseState = ActivationStatus.inactive();
                return false;
            }

            // The signature covers the header and payload segments exactly as encoded, joined by a
            // dot, not the decoded JSON.
            String signedData = parts[0] + "." + parts[1];
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(context.licenseVerificationKey);
            verifier.update(signedData.getBytes(StandardCharsets.US_ASCII));
            // A signature that fails to verify returns before the payload is decoded, so no claim
            // is read from an unverified token.
            byte[] signature = Base64.getUrlDecoder().decode(parts[2]);

            if (!verifier.verify(signature)) {
                context.licenseState = ActivationStatus.inactive();
                return false;
            }

            byte[] payloadBytes = Base64.getUrlDecoder().decode(parts[1]);
            JsonNode payload = OBJECT_MAPPER.readTree(payloadBytes);
            String productId = text(payload, "product_id");
            String customerName = text(payload, "customer_name");

            // Both claims must be present and non-null; an empty string passes this check, but a
            // blank customer name ends up as an empty Optional below.
            if (productId == null || customerName == null) {
                context.licenseState = ActivationStatus.inactive();
                return false;
            }

            // Expiry is checked after the signature, so a tampered token is rejected for its
            // signature, not its date.
            if (isExpired(payload)) {
                context.licenseState = ActivationStatus.inactive();
                return false;
            }

            String edition = text(payload, "edition");
            Optional<String> customer = Optional.ofNullable(customerName).filter(v -> !v.isBlank());
            Optional<LocalDate> expiry = resolveExpiryDate(payload);

            // The license state copies the secure timestamp fields of the current heartbeat status
            // alongside edition, customer and expiry.
            context.licenseState = ActivationStatus.active(
                    context.heartbeatStatus.secureServerTimestamp(),
                    context.heartbeatStatus.secureServerTimestampSignature(),
                    Optional.ofNullable(edition).filter(v -> !v.isBlank()),
                    customer,
                    expiry);
            // Saved only after every check has passed, so a rejected license never overwrites a
            // stored one.
            Instance.saveLicenseKey(instance, license);
            return true;
        } catch (Exception ex) {
            context.licenseState = ActivationStatus.inactive();
            return false;
        }
    }

    public static ActivationStatus getLicenseState() {
        return getLicenseState(legacyInstance());
    }

    /**
     * Uses the same precedence as isLicenseActive, but returns the full status so callers can read
     * edition, customer, expiry and timestamps.
     */
    public static ActivationStatus getLicenseState(Instance instance) {
        ActivationContext context = contextOf(instance);
        if (context.licenseState.status() == LicenseActivationState.ACTIVE
                && context.licenseState.expiryDate().isPresent()) {
            LocalDate expiryDate = context.licenseState.expiryDate().get();
            if (expiryDate.isAfter(LocalDate.now(ZoneOffset.UTC))) {
                return context.licenseState;
            }
        }
        return context.heartbeatStatus;
    }

    public static void registerInstance(String productId, String installerShortName, String groupId, String artifactId,
            String registrationText, Map<String, Object> metrics) {
        Instance instance = Instance.of(productId);
        useLegacyInstance(instance);
        registerInstance(instance, installerShortName, groupId, artifactId, registrationText, metrics);
    }

    public static void registerInstance(Instance instance, String installerShortName, String groupId, String artifactId,
            String registrationText, Map<String, Object> metrics) {
        Objects.requireNonNull(instance, "instance");
        ActivationContext context = contextOf(instance);
        if (isForceInvalidEnabled()) {
            context.heartbeatStatus = ActivationStatus.inactive();
            return;
        }

        String version = ArtifactVersion.getVersion(installerShortName, groupId, artifactId);
        // Whole seconds since UPTIME_START; sub-second remainders are dropped.
        long uptime = Duration.between(UPTIME_START, Instant.now()).getSeconds();
        Optional<SecureTimestampValidation> storedHeartbeat;
        // A stored heartbeat that fails validation aborts registration before any request is sent
        // and leaves the heartbeat status inactive.
        try {
            storedHeartbeat = loadAndValidateStoredHeartbeatState(instance);
        } catch (IOException | InterruptedException ex) {
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            context.heartbeatStatus = ActivationStatus.inactive();
            return;
        }
        // build throws NullPointerException when the version lookup returns null, and that
        // exception is not caught by this method.
        ActivationRequest request = new ActivationBuilder()
                .instanceId(instance.instanceId().toString())
                .productId(instance.productId())
                .version(version)
                .uptime(uptime)
                .registrationText(registrationText)
                .metrics(metrics)
                .build();

        try {
            HttpRequest httpRequest = HttpRequest.newBuilder(HEARTBEAT_URI)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(toJson(request)))
                    .build();

            // Non-200 replies and IO failures do not clear the heartbeat status; they fall back to
            // whatever the stored signed heartbeat still proves.
            HeartbeatHttpResponse heartbeatResponse = heartbeatSender.send(httpRequest);
            if (heartbeatResponse.statusCode() == 200) {
                // Also applies any license_key in the body, and throws IOException on incomplete,
                // wrongly signed, stale or backward timestamps, which the catch below turns into
                // the stored-heartbeat fallback.
                Optional<SecureTimestampValidation> secureTimestamp = validateSecureTimestampIfPresent(instance,
                        request, heartbeatResponse.body(), storedHeartbeat);
                // An empty result means the reply had no secure timestamp fields, so the status
                // rests on the stored heartbeat rather than becoming active without a signature.
                if (secureTimestamp.isEmpty()) {
                    context.heartbeatStatus = statusFromStoredHeartbeat(storedHeartbeat);
                    return;
                }
                context.heartbeatStatus = ActivationStatus.activeWithSecureTimestamp(
                        Optional.empty(),
                        secureTimestamp.map(SecureTimestampValidation::timestamp),
                        secureTimestamp.map(SecureTimestampValidation::signature));
                return;
            }
            context.heartbeatStatus = statusFromStoredHeartbeat(storedHeartbeat);
        } catch (IOException | InterruptedException ex) {
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // An interrupt during send restores the thread's interrupt flag and still settles the
            // status from the stored heartbeat.
            context.heartbeatStatus = statusFromStoredHeartbeat(storedHeartbeat);
        }
    }

    static void setHeartbeatSenderForTests(HeartbeatSender sender) {
        ActivationHelper.heartbeatSender = Objects.requireNonNull(sender, "sender");
    }

    static void resetHeartbeatSenderForTests() {
        // Rebuilds the same real HTTP sender that the field initializer installs.
        ActivationHelper.heartbeatSender = request -> HeartbeatHttpResponse
                .fromHttpResponse(
                HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)));
    }

    static void resetLicenseVerificationKeyForTests() {
        // Drops every per-scope context and the chosen instance, so the next call starts with no
        // keys and inactive states.
        CONTEXTS.clear();
        legacyInstance = null;
    }

    static void setSecureTimestampPublicKeySupplierForTests(SecureTimestampPublicKeySupplier supplier) {
        ActivationHelper.secureTimestampPublicKeySupplier = Objects.requireNonNull(supplier, "supplier");
    }

    static void resetSecureTimestampPublicKeySupplierForTests() {
        ActivationHelper.secureTimestampPublicKeySupplier = ActivationHelper::fetchSecureTimestampPublicKey;
    }

    public static final class ActivationBuilder {
        private String instanceId;
        private String productId;
        private String version;
        private long uptime;
        private String registrationText;
        /**
         * Defaults to an empty map, so a request built without metrics still serializes as an
         * empty JSON object.
         */
        private Map<String, Object> metrics = Collections.emptyMap();

        public ActivationBuilder instanceId(String instanceId) {
            this.instanceId = instanceId;
            return this;
        }

        public ActivationBuilder productId(String productId) {
            this.productId = productId;
            return this;
        }

        public ActivationBuilder version(String version) {
            this.version = version;
            return this;
        }

        public ActivationBuilder uptime(long uptime) {
            this.uptime = uptime;
            return this;
        }

        public ActivationBuilder registrationText(String registrationText) {
            this.registrationText = registrationText;
            return this;
        }

        public ActivationBuilder metrics(Map<String, Object> metrics) {
            // A defensive copy that keeps insertion order; null becomes an empty map.
            this.metrics = metrics == null ? Collections.emptyMap() : new LinkedHashMap<>(metrics);
            return this;
        }

        public ActivationRequest build() {
            // instanceId, productId and version are mandatory; registrationText may be null, and
            // the metrics are copied again into an unmodifiable map.
            return new ActivationRequest(
                    Objects.requireNonNull(instanceId, "instanceId"),
                    Objects.requireNonNull(productId, "productId"),
                    Objects.requireNonNull(version, "version"),
                    uptime,
                    registrationText,
                    Collections.unmodifiableMap(new LinkedHashMap<>(metrics)));
        }
    }

    /**
     * Builds the JSON by hand in a fixed key order; every string is passed through escapeJson, and
     * uptime is written as a bare number.
     */
    private static String toJson(ActivationRequest request) {
        StringBuilder json = new StringBuilder();
        json.append("{");
        json.append("\"instance_id\":\"").append(escapeJson(request.instanceId())).append("\",");
        json.append("\"product_id\":\"").append(escapeJson(request.productId())).append("\",");
        json.append("\"version\":\"").append(escapeJson(request.version())).append("\",");
        json.append("\"uptime\":").append(request.uptime()).append(',');
        // A null registration text is sent as an empty string rather than JSON null.
        json.append("\"registration_text\":\"").append(escapeJson(request.registrationText() == null ? "" : request.registrationText()))
                .append("\",");
        json.append("\"metrics\":").append(metricsToJson(request.metrics()));
        json.append("}");
        return json.toString();
    }

    /**
     * Writes a flat object in the map's iteration order, with a comma before every entry except
     * the first.
     */
    private static String metricsToJson(Map<String, Object> metrics) {
        StringBuilder json = new StringBuilder();
        json.append('{');
        boolean first = true;
        for (Map.Entry<String, Object> entry : metrics.entrySet()) {
            if (!first) {
                json.append(',');
            }
            first = false;
            json.append('"').append(escapeJson(entry.getKey())).append("\":");
            Object value = entry.getValue();
            // Numbers and booleans are written bare, while any other value, including null,
            // becomes a quoted string; for example a count of 3 and a null name give
            // {"count":3,"name":"null"}.
            if (value instanceof Number || value instanceof Boolean) {
                json.append(value);
            } else {
                json.append('"').append(escapeJson(String.valueOf(value))).append('"');
            }
        }
        json.append('}');
        return json.toString();
    }

    /**
     * Backslashes are escaped first so the backslashes added by later replacements are not
     * doubled; for example a"b becomes a\"b, and a tab becomes \t.
     */
    private static String escapeJson(String value) {
        return value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    /**
     * Returns null for an absent field or JSON null; any other node, such as a number, comes back
     * as its text form.
     */
    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        if (value == null || value.isNull()) {
            return null;
        }
        return value.asText();
    }

    /**
     * Returns true when the payload has neither a numeric exp nor a non-blank expiry_date, so such
     * licenses are always rejected.
     */
    private static boolean isExpired(JsonNode payload) {
        JsonNode expNode = payload.get("exp");
        // exp is epoch seconds and takes precedence over expiry_date; the token is expired at the
        // exp second itself, because the comparison uses >=.
        if (expNode != null && expNode.isNumber()) {
            long exp = expNode.asLong();
            long now = Instant.now().getEpochSecond();
            return now >= exp;
        }

        String expiryDate = text(payload, "expiry_date");
        if(expiryDate != null && !expiryDate.isBlank()) {
            LocalDate expiry = LocalDate.parse(expiryDate);
            // An expiry_date is inclusive: for day D the cutoff is midnight UTC at the start of
            // D+1, so the license stays valid through the whole of D; an unparsable date throws
            // and is caught in validateLicense.
            long expiryCutoff = expiry.plusDays(1).atStartOfDay().toEpochSecond(ZoneOffset.UTC);
            return Instant.now().getEpochSecond() >= expiryCutoff;
        }
        return true;
    }

    /**
     * Uses the same precedence as isExpired, so the stored expiry date always comes from the same
     * claim that passed the expiry check.
     */
    private static Optional<LocalDate> resolveExpiryDate(JsonNode payload) {
        JsonNode expNode = payload.get("exp");
        if (expNode != null && expNode.isNumber()) {
            long exp = expNode.asLong();
            // The exp instant is truncated to its UTC calendar day; for example, an exp one second
            // before midnight UTC maps to that same day.
            return Optional.of(Instant.ofEpochSecond(exp).atZone(ZoneOffset.UTC).toLocalDate());
        }

        String expiryDate = text(payload, "expiry_date");
        if(expiryDate != null && !expiryDate.isBlank()) {
            return Optional.of(LocalDate.parse(expiryDate));
        }
        return Optional.empty();
    }

    private static String extractJwtToken(String rawLicense) throws IOException {
        String trimmed = rawLicense.trim();
        // Leading whitespace is trimmed first, so a JSON wrapper is recognized even when it is
        // indented.
        if (trimmed.startsWith("{")) {
            JsonNode json = OBJECT_MAPPER.readTree(trimmed);
            String token = text(json, "license_jwt");
            if (token != null && !token.isBlank()) {
                return token.trim();
            }
            throw new IOException("Missing license_jwt field.");
        }
        return trimmed;
    }

    /**
     * Returns empty when the body is blank or carries none of the three secure-timestamp fields;
     * throws IOException when the fields are present but fail any check.
     */
    private static Optional<SecureTimestampValidation> validateSecureTimestampIfPresent(
            Instance instance,
            ActivationRequest request,
            String responseBody,
            Optional<SecureTimestampValidation> storedHeartbeat) throws IOException, InterruptedException {
        if (responseBody == null || responseBody.isBlank()) {
            return Optional.empty();
        }

        JsonNode payload = OBJECT_MAPPER.readTree(responseBody);
        String serverTimestamp = text(payload, "server_timestamp");
        String signature = text(payload, "signature");
        String signatureAlgorithm = text(payload, "signature_algorithm");
        String licenseKey = text(payload, "license_key");
        // The embedded license is applied before the timestamp checks, so it takes effect even if
        // the timestamp is later rejected.
        if (hasValue(licenseKey)) {
            parseLicense(instance, licenseKey);
        }

        // Any one of the three fields being set commits the reply to full validation, so a partial
        // set is an error rather than a silent fallback.
        boolean hasAny = hasValue(serverTimestamp) || hasValue(signature) || hasValue(signatureAlgorithm);
        if (!hasAny) {
            return Optional.empty();
        }

        if (!hasValue(serverTimestamp) || !hasValue(signature) || !hasValue(signatureAlgorithm)) {
            throw new IOException("Heartbeat secure timestamp fields are incomplete.");
        }
        // The algorithm name is compared case-insensitively, so ED25519 and Ed25519 are both
        // accepted.
        if (!"ed25519".equalsIgnoreCase(signatureAlgorithm)) {
            throw new IOException("Unsupported heartbeat signature algorithm: " + signatureAlgorithm);
        }

        Instant parsedServerTimestamp;
        try {
            parsedServerTimestamp = Instant.parse(serverTimestamp);
        } catch (RuntimeException invalidTimestamp) {
            throw new IOException("Invalid heartbeat server timestamp format.", invalidTimestamp);
        }

        // The verification key is obtained only after the cheap format checks have passed.
        PublicKey key = secureTimestampPublicKeySupplier.get();
        // The original timestamp text is verified, not the parsed Instant, because the server
        // signed that exact string together with the ids sent in this request.
        if (!validateHeartbeatSignature(key, request.instanceId(), request.productId(), serverTimestamp, signature)) {
            throw new IOException("Invalid heartbeat secure timestamp signature.");
        }

        // Only an old timestamp is rejected here; a timestamp in the future passes this window
        // check.
        ensureTimestampWithinWindow(parsedServerTimestamp);
        // A timestamp equal to the stored one is allowed, so only a strictly earlier one counts as
        // moving backwards.
        if (storedHeartbeat.isPresent() && parsedServerTimestamp.isBefore(storedHeartbeat.get().timestamp())) {
            throw new IOException("Heartbeat server timestamp moved backwards.");
        }

        // Persisted only after every check has passed; this becomes the stored state that later
        // loads and the offline fallback rely on.
        Instance.saveLastSignedHeartbeat(instance, serverTimestamp, signature);
        return Optional.of(new SecureTimestampValidation(parsedServerTimestamp, signature));
    }

    /**
     * Default key supplier: a GET whose JSON reply must carry a PEM Ed25519 key in public_key,
     * with any status other than 200 treated as an error.
     */
    private static PublicKey fetchSecureTimestampPublicKey() throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(PUBLIC_KEY_URI)
                .header("Accept", "application/json")
                .GET()
                .build();

        HttpResponse<String> response = HTTP_CLIENT.send(
                request,
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

        if (response.statusCode() != 200) {
            throw new IOException("Public key not available: HTTP " + response.statusCode());
        }

        JsonNode json = OBJECT_MAPPER.readTree(response.body());
        String publicKeyPem = text(json, "public_key");
        if (!hasValue(publicKeyPem)) {
            throw new IOException("Public key response does not include public_key.");
        }

        return loadEd25519PublicKey(publicKeyPem);
    }

    /**
     * Unlike toBase64KeyBody, this removes whitespace one character at a time, which gives the
     * same result; every parsing failure is wrapped as IOException.
     */
    private static PublicKey loadEd25519PublicKey(String pem) throws IOException {
        try {
            String cleaned = pem
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "")
                    .replaceAll("\\s", "");
            byte[] encoded = Base64.getDecoder().decode(cleaned);
            KeyFactory keyFactory = KeyFactory.getInstance("Ed25519");
            return keyFactory.generatePublic(new X509EncodedKeySpec(encoded));
        } catch (Exception ex) {
            throw new IOException("Invalid Ed25519 public key.", ex);
        }
    }

    public static boolean validateHeartbeatSignature(
            PublicKey publicKey,
            String instanceId,
            String productId,
            String serverTimestamp,
            String signatureBase64) throws IOException {
        try {
            // The signed message is instanceId|productId|serverTimestamp in UTF-8; for instance
            // abc, product p1 and timestamp T it is abc|p1|T, so none of the three may be altered.
            String payload = instanceId + "|" + productId + "|" + serverTimestamp;
            byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);
            // This signature uses standard Base64, unlike the Base64url segments of the license
            // JWT.
            byte[] signatureBytes = Base64.getDecoder().decode(signatureBase64);
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(publicKey);
            verifier.update(payloadBytes);
            return verifier.verify(signatureBytes);
        } catch (Exception ex) {
            throw new IOException("Failed to verify heartbeat secure timestamp signature.", ex);
        }
    }

    /**
     * Convenience overload that takes its key from the current supplier, so by default each call
     * fetches the key over the network.
     */
    public static boolean validateHeartbeatSignature(
            String instanceId,
            String productId,
            String serverTimestamp,
            String signatureBase64) throws IOException, InterruptedException {
        PublicKey key = secureTimestampPublicKeySupplier.get();
        return validateHeartbeatSignature(key, instanceId, productId, serverTimestamp, signatureBase64);
    }

    /**
     * Treats null, empty and whitespace-only strings alike as absent.
     */
    private static boolean hasValue(String value) {
        return value != null && !value.isBlank();
    }

    private static final String FORCE_INVALID_PROPERTY = "elvevik.activation.forceInvalid";

    /**
     * The system property is read on every call, so changing it at run time takes effect on the
     * next license or heartbeat call.
     */
    private static boolean isForceInvalidEnabled() {
        return Boolean.parseBoolean(System.getProperty(FORCE_INVALID_PROPERTY, "false"));
    }

    /**
     * Returns empty when nothing is stored; throws IOException when the stored state is
     * unparsable, too old or wrongly signed, and callers treat that as inactive.
     */
    private static Optional<SecureTimestampValidation> loadAndValidateStoredHeartbeatState(Instance instance)
            throws IOException, InterruptedException {
        Optional<InstanceIdStore.HeartbeatState> state = Instance.loadLastSignedHeartbeat(instance);
        if (state.isEmpty()) {
            return Optional.empty();
        }

        String serverTimestamp = state.get().serverTimestamp();
        String signature = state.get().signature();

        Instant parsedServerTimestamp;
        try {
            parsedServerTimestamp = Instant.parse(serverTimestamp);
        } catch (RuntimeException invalidTimestamp) {
            throw new IOException("Stored heartbeat server timestamp format is invalid.", invalidTimestamp);
        }

        // The age check runs before the key supplier is called, so a stale stored heartbeat fails
        // without fetching a key.
        ensureTimestampWithinWindow(parsedServerTimestamp);

        PublicKey key = secureTimestampPublicKeySupplier.get();
        // The signature is checked against this instance's current id and product, so a stored
        // heartbeat does not verify for an instance whose id or product differs from the signed
        // ones.
        if (!validateHeartbeatSignature(key, instance.instanceId().toString(), instance.productId(), serverTimestamp, signature)) {
            throw new IOException("Stored heartbeat secure timestamp signature is invalid.");
        }

        return Optional.of(new SecureTimestampValidation(parsedServerTimestamp, signature));
    }

    /**
     * A validated stored heartbeat keeps the status active, carrying its timestamp and signature;
     * otherwise the status is inactive.
     */
    private static ActivationStatus statusFromStoredHeartbeat(Optional<SecureTimestampValidation> storedHeartbeat) {
        if (storedHeartbeat.isPresent()) {
            return ActivationStatus.activeWithSecureTimestamp(
                    Optional.empty(),
                    Optional.of(storedHeartbeat.get().timestamp()),
                    Optional.of(storedHeartbeat.get().signature()));
        }
        return ActivationStatus.inactive();
    }

    /**
     * Boundary example: a timestamp 71 hours old passes and one 73 hours old throws; the message
     * text mirrors MAX_HEARTBEAT_AGE and must change with it.
     */
    private static void ensureTimestampWithinWindow(Instant timestamp) throws IOException {
        Instant now = Instant.now();
        if (timestamp.isBefore(now.minus(MAX_HEARTBEAT_AGE))) {
            throw new IOException("Heartbeat server timestamp is older than 72 hours.");
        }
    }

}
