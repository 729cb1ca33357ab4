/*
 * Keeps instance ids, heartbeat states and license keys as string entries in a java.util.prefs
 * node, by default the user node for the activation package. Each single-argument method forwards
 * with the default identifier, and key names come from the private helpers at the end, where the
 * default identifier keeps unscoped instance-id keys. Every save flushes the node, so a
 * BackingStoreException from flush reaches Instance, which reports it to its failure listener.
 * Loads treat missing, blank or unparseable values as absent.
 */
package com.elvevik.activation;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public final class PreferencesInstanceIdStore implements InstanceIdStore {
    private static final String INSTANCE_ID_KEY_PREFIX = "elvevik.activation.instance.id.";
    private static final String LICENSE_KEY = "elvevik.activation.license.key";
    private static final String LICENSE_KEY_PREFIX = "elvevik.activation.license.key.";
    private static final String HEARTBEAT_TIMESTAMP_SUFFIX = ".heartbeat.serverTimestamp";
    private static final String HEARTBEAT_SIGNATURE_SUFFIX = ".heartbeat.signature";
    private static final String SCOPE_SEPARATOR = "|";
    /**
     * Single node holding every key; the package-private constructor lets another node be
     * supplied.
     */
    private final Preferences preferences;

    public PreferencesInstanceIdStore() {
        this(Preferences.userNodeForPackage(Instance.class));
    }

    PreferencesInstanceIdStore(Preferences preferences) {
        this.preferences = Objects.requireNonNull(preferences, "preferences");
    }

    @Override
    public Optional<UUID> load(String productId) {
        return load(productId, DEFAULT_IDENTIFIER);
    }

    @Override
    public Optional<UUID> load(String productId, String identifier) {
        Objects.requireNonNull(productId, "productId");
        Objects.requireNonNull(identifier, "identifier");
        String configured = preferences.get(preferenceKey(productId, identifier), null);
        if (configured == null || configured.isBlank()) {
            return Optional.empty();
        }
        // A malformed value is treated like a missing one rather than throwing, which makes
        // Instance generate and store a new id.
        try {
            return Optional.of(UUID.fromString(configured.trim()));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    @Override
    public void save(String productId, UUID instanceId) throws BackingStoreException {
        save(productId, DEFAULT_IDENTIFIER, instanceId);
    }

    @Override
    public void save(String productId, String identifier, UUID instanceId) throws BackingStoreException {
        Objects.requireNonNull(productId, "productId");
        Objects.requireNonNull(identifier, "identifier");
        Objects.requireNonNull(instanceId, "instanceId");
        // put may only change the in-memory node; flush forces the write to the backing store and
        // is where a storage failure surfaces.
        preferences.put(preferenceKey(productId, identifier), instanceId.toString());
        preferences.flush();
    }

    @Override
    public Optional<HeartbeatState> loadHeartbeatState(String productId) {
        return loadHeartbeatState(productId, DEFAULT_IDENTIFIER);
    }

    @Override
    public Optional<HeartbeatState> loadHeartbeatState(String productId, String identifier) {
        Objects.requireNonNull(productId, "productId");
        Objects.requireNonNull(identifier, "identifier");
        String timestamp = preferences.get(heartbeatTimestampKey(productId, identifier), null);
        String signature = preferences.get(heartbeatSignatureKey(productId, identifier), null);
        // Both parts must be present and non-blank; a timestamp without its signature, or the
        // reverse, yields empty.
        if (timestamp == null || timestamp.isBlank() || signature == null || signature.isBlank()) {
            return Optional.empty();
        }
        return Optional.of(new HeartbeatState(timestamp.trim(), signature.trim()));
    }

    @Override
    public void saveHeartbeatState(String productId, HeartbeatState state) throws BackingStoreException {
        saveHeartbeatState(productId, DEFAULT_IDENTIFIER, state);
    }

    @Override
    public void saveHeartbeatState(String productId, String identifier, HeartbeatState state) throws BackingStoreException {
        Objects.requireNonNull(productId, "productId");
        Objects.requireNonNull(identifier, "identifier");
        Objects.requireNonNull(state, "state");
        // Timestamp and signature are written together and flushed once, matching the load side,
        // which needs both.
        preferences.put(heartbeatTimestampKey(productId, identifier), state.serverTimestamp());
        preferences.put(heartbeatSignatureKey(productId, identifier), state.signature());
        preferences.flush();
    }

    @Override
    public void saveLicenseKey(String license) throws BackingStoreException {
        Objects.requireNonNull(license, "license");
        preferences.put(LICENSE_KEY, license);
        preferences.flush();
    }

    @Override
    public void saveLicenseKey(String productId, String identifier, String license) throws BackingStoreException {
        Objects.requireNonNull(productId, "productId");
        Objects.requireNonNull(identifier, "identifier");
        Objects.requireNonNull(license, "license");
        // Keys are stored as given, not trimmed; the scoped load trims on the way out.
        preferences.put(scopedLicenseKey(productId, identifier), license);
        // For the default identifier the unscoped entry is also written, so loadLicenseKey()
        // without arguments sees the latest default-scoped key.
        if (isDefaultIdentifier(identifier)) {
            preferences.put(LICENSE_KEY, license);
        }
        preferences.flush();
    }

    @Override
    public String loadLicenseKey() {
        // Returned untrimmed and possibly blank, unlike the scoped load.
        return preferences.get(LICENSE_KEY, null);
    }

    @Override
    public String loadLicenseKey(String productId, String identifier) {
        Objects.requireNonNull(productId, "productId");
        Objects.requireNonNull(identifier, "identifier");
        // Lookup order is the scoped entry first, then the unscoped entry for the default
        // identifier only; other identifiers have no fallback. For example, ("app", "node1") with
        // no scoped entry returns null even when the unscoped key is set.
        String scoped = preferences.get(scopedLicenseKey(productId, identifier), null);
        if (scoped != null && !scoped.isBlank()) {
            return scoped.trim();
        }
        if (isDefaultIdentifier(identifier)) {
            String legacy = preferences.get(LICENSE_KEY, null);
            return legacy == null || legacy.isBlank() ? null : legacy.trim();
        }
        return null;
    }

    /**
     * The default identifier keeps the unscoped form. ("app", "default") gives
     * "elvevik.activation.instance.id.app", and ("app", "node1") gives
     * "elvevik.activation.instance.id.app|node1".
     */
    private static String preferenceKey(String productId, String identifier) {
        if (isDefaultIdentifier(identifier)) {
            return INSTANCE_ID_KEY_PREFIX + productId;
        }
        return INSTANCE_ID_KEY_PREFIX + scopedKey(productId, identifier);
    }

    /**
     * Heartbeat keys extend the instance-id key, for example
     * "elvevik.activation.instance.id.app.heartbeat.serverTimestamp".
     */
    private static String heartbeatTimestampKey(String productId, String identifier) {
        return preferenceKey(productId, identifier) + HEARTBEAT_TIMESTAMP_SUFFIX;
    }

    private static String heartbeatSignatureKey(String productId, String identifier) {
        // For example, ("app", "node1") gives
        // "elvevik.activation.instance.id.app|node1.heartbeat.signature".
        return preferenceKey(productId, identifier) + HEARTBEAT_SIGNATURE_SUFFIX;
    }

    private static String scopedLicenseKey(String productId, String identifier) {
        // License keys always use the scoped form, even for the default identifier: ("app",
        // "default") gives "elvevik.activation.license.key.app|default".
        return LICENSE_KEY_PREFIX + scopedKey(productId, identifier);
    }

    private static String scopedKey(String productId, String identifier) {
        return productId + SCOPE_SEPARATOR + identifier;
    }

    private static boolean isDefaultIdentifier(String identifier) {
        // Exact, case-sensitive match against "default"; identifiers arrive trimmed only when they
        // come through Instance.
        return DEFAULT_IDENTIFIER.equals(identifier);
    }
}
