/*
 * Shared base for the activation tests, acting as the calling application. Before each test the
 * store is pointed at a file in a fresh temporary directory, heartbeat signatures are checked
 * against a run-time Ed25519 key, and an Instance is made for PRODUCT. After each test the
 * forceInvalid property and the library's test hooks are reset. RSA keys sign licences as RS256
 * JWTs and Ed25519 keys sign heartbeat timestamps. Helpers build payloads, licences and signed
 * heartbeat answers, and register the instance against a sender that returns a fixed status and
 * body.
 */
package com.elvevik.activation;

import java.io.ByteArrayInputStream;
import java.net.http.HttpRequest;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.concurrent.Flow;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Acts as the calling application: a temporary store, keys made at run time, and the test hooks
 * in place of the activation service. Every static the tests touch is reset afterwards.
 */
abstract class ActivationTestSupport {
    static final String PRODUCT = "test-product";
    /**
     * Thirty days ahead in UTC, so VALID_PAYLOAD is unexpired when parsed; tests compare the
     * reported expiryDate with this same value.
     */
    static final LocalDate EXPIRY = LocalDate.now(ZoneOffset.UTC).plusDays(30);
    static final String VALID_PAYLOAD = payload("\"expiry_date\":\"" + EXPIRY + "\"");
    /**
     * Both key pairs are made once when the class loads and shared by every test in it.
     */
    static final KeyPair LICENSE_KEYS = generate("RSA");
    static final KeyPair TIMESTAMP_KEYS = generate("Ed25519");

    @TempDir
    Path tempDir;
    Instance instance;

    @BeforeEach
    void useTemporaryStore() {
        // The store file is set before Instance.of, so ids, licences and heartbeats stay inside
        // this test's temporary directory.
        Instance.configureStorePath(tempDir.resolve("activation.properties"));
        // Makes the library verify heartbeat signatures with TIMESTAMP_KEYS, which signTimestamp
        // uses to sign.
        ActivationHelper.setSecureTimestampPublicKeySupplierForTests(TIMESTAMP_KEYS::getPublic);
        instance = Instance.of(PRODUCT);
    }

    @AfterEach
    void resetStatics() {
        // LicenseTest sets this property to force refusal; clearing it keeps it from reaching
        // later tests.
        System.clearProperty("elvevik.activation.forceInvalid");
        ActivationHelper.resetLicenseVerificationKeyForTests();
        ActivationHelper.resetHeartbeatSenderForTests();
        ActivationHelper.resetSecureTimestampPublicKeySupplierForTests();
        Instance.resetForTests();
    }

    static KeyPair generate(String algorithm) {
        try {
            return KeyPairGenerator.getInstance(algorithm).generateKeyPair();
        } catch (Exception ex) {
            // Checked exceptions are wrapped so the static field initialisers can call this
            // method.
            throw new IllegalStateException(ex);
        }
    }

    static String pem(PublicKey key) {
        // The MIME encoder breaks the Base64 into 76-character lines separated by CRLF, inside the
        // PEM header and footer.
        return "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(key.getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
    }

    void initialize(PublicKey key) {
        ActivationHelper.initialize(instance, new ByteArrayInputStream(pem(key).getBytes(StandardCharsets.UTF_8)));
    }

    /** A payload for PRODUCT with customer Acme and edition pro, plus the given fields. */
    static String payload(String fields) {
        // fields is placed after a comma, so it must hold at least one JSON member;
        // payload("\"seats\":1") ends in "edition":"pro","seats":1}.
        return "{\"product_id\":\"" + PRODUCT + "\",\"customer_name\":\"Acme\",\"edition\":\"pro\"," + fields + "}";
    }

    static String licence(String payload) {
        // Every licence made here carries an RS256 header and is signed with LICENSE_KEYS.
        return jwt(LICENSE_KEYS.getPrivate(), "{\"alg\":\"RS256\"}", payload);
    }

    static String jwt(PrivateKey key, String header, String payload) {
        // JWT segments use URL-safe Base64 without padding, and the signature covers the text
        // "header.payload".
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String signedData = encoder.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        // The signature is always SHA256withRSA, whatever the header names, so a header naming
        // RS512 still carries a signature that LICENSE_KEYS would accept.
        return signedData + "." + encoder.encodeToString(sign("SHA256withRSA", key, signedData));
    }

    /** Signs instanceId|productId|timestamp as the activation service does. */
    String signTimestamp(String timestamp) {
        // The signed text is instance id, product and timestamp joined by "|"; the signature is
        // encoded in standard, padded Base64.
        String message = instance.instanceId() + "|" + PRODUCT + "|" + timestamp;
        return Base64.getEncoder().encodeToString(sign("Ed25519", TIMESTAMP_KEYS.getPrivate(), message));
    }

    String heartbeatAnswer(String timestamp, String signature, String algorithm) {
        return "{\"server_timestamp\":\"" + timestamp + "\",\"signature\":\"" + signature
                + "\",\"signature_algorithm\":\"" + algorithm + "\"}";
    }

    String heartbeatAnswer(String timestamp) {
        // A well-formed answer signed correctly for this instance, with the algorithm named in
        // lower case.
        return heartbeatAnswer(timestamp, signTimestamp(timestamp), "ed25519");
    }

    void register(int statusCode, String body) {
        // The sender ignores the request and returns the same status and body for every call.
        ActivationHelper.setHeartbeatSenderForTests(request -> new ActivationHelper.HeartbeatHttpResponse(statusCode, body));
        // Registration is what sends the heartbeat, so the answer is applied before this method
        // returns.
        ActivationHelper.registerInstance(instance, null, "com.elvevik", "activation", "test", null);
    }

    static byte[] sign(String algorithm, PrivateKey key, String data) {
        try {
            Signature signature = Signature.getInstance(algorithm);
            signature.initSign(key);
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return signature.sign();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    static String bodyOf(HttpRequest request) {
        StringBuilder body = new StringBuilder();
        // Requesting Long.MAX_VALUE asks for every chunk at once; the text is returned as soon as
        // subscribe returns.
        request.bodyPublisher().orElseThrow().subscribe(new Flow.Subscriber<ByteBuffer>() {
            @Override
            public void onSubscribe(Flow.Subscription subscription) {
                subscription.request(Long.MAX_VALUE);
            }

            @Override
            public void onNext(ByteBuffer item) {
                body.append(StandardCharsets.UTF_8.decode(item));
            }

            // Errors are dropped, leaving whatever text had arrived before them.
            @Override
            public void onError(Throwable throwable) {
            }

            @Override
            public void onComplete() {
            }
        });
        return body.toString();
    }
}
