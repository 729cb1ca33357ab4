/*
 * Gives each (product id, identifier) pair a stable UUID and routes license keys and signed
 * heartbeats to a pluggable store. Instance.of trims and checks both strings, then consults a
 * process-wide cache that, on a miss, loads the UUID from the store or generates and persists a
 * new one. The store, the cache and the write-failure listener are static state shared by every
 * caller, and the store is created lazily as a preferences store when none was configured. Store
 * failures in these paths are reported to the listener or swallowed rather than thrown.
 */
package com.elvevik.activation;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public record Instance(String productId, String identifier, UUID instanceId) {
    private record InstanceKey(String productId, String identifier) {
    }

    /**
     * Cache of resolved ids; computeIfAbsent makes concurrent of() calls for the same key share
     * one load-or-create result.
     */
    private static final ConcurrentMap<InstanceKey, UUID> PRODUCT_INSTANCE_IDS = new ConcurrentHashMap<>();
    /**
     * Null until configured or first needed; each accessor creates the default preferences store
     * lazily.
     */
    private static volatile InstanceIdStore instanceIdStore;
    private static volatile StoreWriteFailureListener storeWriteFailureListener = StoreWriteFailureListener.NOOP;

    /**
     * Unlike of(), the canonical constructor only rejects nulls; it neither trims nor consults the
     * cache, so blank or padded strings pass through.
     */
    public Instance {
        Objects.requireNonNull(productId, "productId");
        Objects.requireNonNull(identifier, "identifier");
        Objects.requireNonNull(instanceId, "instanceId");
    }

    public static Instance of(String productId) {
        return of(productId, InstanceIdStore.DEFAULT_IDENTIFIER);
    }

    public static Instance of(String productId, String identifier) {
        String normalizedProductId = normalizeProductId(productId);
        String normalizedIdentifier = normalizeIdentifier(identifier);
        InstanceKey key = new InstanceKey(normalizedProductId, normalizedIdentifier);
        // For example, of(" app ", "default") and of("app") both build the key ("app", "default")
        // after trimming, so both return the same UUID.
        UUID instanceId = PRODUCT_INSTANCE_IDS.computeIfAbsent(key, Instance::loadOrCreateInstanceId);
        return new Instance(normalizedProductId, normalizedIdentifier, instanceId);
    }

    public static void configureStore(InstanceIdStore store) {
        instanceIdStore = Objects.requireNonNull(store, "store");
        // Clearing forces later of() calls to resolve ids from the new store instead of returning
        // ids cached from the old one.
        PRODUCT_INSTANCE_IDS.clear();
    }

    public static void configureStorePath(Path storePath) {
        configureStore(new PropertiesFileInstanceIdStore(Objects.requireNonNull(storePath, "storePath")));
    }

    public static void configureWriteFailureListener(StoreWriteFailureListener listener) {
        // Null resets to the no-op listener so the failure paths can call it without a null check.
        storeWriteFailureListener = listener == null ? StoreWriteFailureListener.NOOP : listener;
    }

    public static void migrate(String productId, UUID instanceId) {
        migrate(productId, InstanceIdStore.DEFAULT_IDENTIFIER, instanceId);
    }

    public static void migrate(String productId, String identifier, UUID instanceId) {
        String normalizedProductId = normalizeProductId(productId);
        String normalizedIdentifier = normalizeIdentifier(identifier);
        Objects.requireNonNull(instanceId, "instanceId");
        InstanceKey key = new InstanceKey(normalizedProductId, normalizedIdentifier);
        // The store write happens before the cache update; if it fails the listener is told, but
        // the cache still takes the given id, so this process uses it regardless.
        persist(key, instanceId);
        PRODUCT_INSTANCE_IDS.put(key, instanceId);
    }

    public static void saveLicenseKey(Instance instance, String license) {
        Objects.requireNonNull(instance, "instance");
        Objects.requireNonNull(license, "license");
        // Any exception, checked store failures and runtime errors alike, is reported to the
        // listener rather than thrown.
        try {
            if (instanceIdStore == null) {
                instanceIdStore = createDefaultStore();
            }
            instanceIdStore.saveLicenseKey(instance.productId(), instance.identifier(), license);
        } catch (Exception ex) {
            try {
                // Exceptions from the listener itself are dropped so a failed save does not
                // surface to the caller.
                storeWriteFailureListener.onWriteFailure(instance.productId(), instance.instanceId(), ex);
            } catch (RuntimeException ignored) {
            }
        }
    }

    public static void saveLicenseKey(String productId, String license) {
        saveLicenseKey(Instance.of(productId), license);
    }

    public static String loadLicenseKey(Instance instance) {
        Objects.requireNonNull(instance, "instance");
        try {
            if (instanceIdStore == null) {
                instanceIdStore = createDefaultStore();
            }
            // Returns null both when the store holds no key and when the store throws, so callers
            // cannot tell the two apart.
            return instanceIdStore.loadLicenseKey(instance.productId(), instance.identifier());
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public static String loadLicenseKey(String productId) {
        return loadLicenseKey(Instance.of(productId));
    }

    public static void saveLastSignedHeartbeat(Instance instance, String serverTimestamp, String signature) {
        Objects.requireNonNull(instance, "instance");
        Objects.requireNonNull(serverTimestamp, "serverTimestamp");
        Objects.requireNonNull(signature, "signature");
        try {
            if (instanceIdStore == null) {
                instanceIdStore = createDefaultStore();
            }
            instanceIdStore.saveHeartbeatState(
                instance.productId(),
                instance.identifier(),
                new InstanceIdStore.HeartbeatState(serverTimestamp, signature)
            );
        } catch (Exception ex) {
            try {
                storeWriteFailureListener.onWriteFailure(instance.productId(), instance.instanceId(), ex);
            } catch (RuntimeException ignored) {
            }
        }
    }

    public static void saveLastSignedHeartbeat(String productId, String serverTimestamp, String signature) {
        saveLastSignedHeartbeat(Instance.of(productId), serverTimestamp, signature);
    }

    public static Optional<InstanceIdStore.HeartbeatState> loadLastSignedHeartbeat(Instance instance) {
        Objects.requireNonNull(instance, "instance");
        try {
            if (instanceIdStore == null) {
                instanceIdStore = createDefaultStore();
            }
            // A runtime failure while reading yields empty, the same result as having no saved
            // heartbeat.
            return instanceIdStore.loadHeartbeatState(instance.productId(), instance.identifier());
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    public static Optional<InstanceIdStore.HeartbeatState> loadLastSignedHeartbeat(String productId) {
        return loadLastSignedHeartbeat(Instance.of(productId));
    }

    /**
     * Installs a fresh preferences-backed store rather than null, clears the cache and drops any
     * configured listener.
     */
    static void resetForTests() {
        PRODUCT_INSTANCE_IDS.clear();
        instanceIdStore = createDefaultStore();
        storeWriteFailureListener = StoreWriteFailureListener.NOOP;
    }

    private static UUID loadOrCreateInstanceId(InstanceKey key) {
        try {
            if (instanceIdStore == null) {
                instanceIdStore = createDefaultStore();
            }
            // A stored UUID wins; when none exists or reading fails, control falls through to
            // generate a new one.
            UUID configured = instanceIdStore.load(key.productId, key.identifier).orElse(null);
            if (configured != null) {
                return configured;
            }
        } catch (RuntimeException ignored) {
            // Fall back to generated identity if persistence is temporarily unavailable.
        }
        return generateAndPersist(key);
    }

    private static UUID generateAndPersist(InstanceKey key) {
        // Persisting may fail, but the generated UUID is still returned and cached, so it then
        // holds for this process only and a later run may generate a different one.
        UUID generated = UUID.randomUUID();
        persist(key, generated);
        return generated;
    }

    private static void persist(InstanceKey key, UUID instanceId) {
        try {
            if (instanceIdStore == null) {
                instanceIdStore = createDefaultStore();
            }
            instanceIdStore.save(key.productId, key.identifier, instanceId);
        } catch (Exception ex) {
            try {
                // The listener receives the id that could not be written.
                storeWriteFailureListener.onWriteFailure(key.productId, instanceId, ex);
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static InstanceIdStore createDefaultStore() {
        return new PreferencesInstanceIdStore();
    }

    @FunctionalInterface
    public interface StoreWriteFailureListener {
        StoreWriteFailureListener NOOP = (productId, instanceId, exception) -> {
        };

        void onWriteFailure(String productId, UUID instanceId, Exception exception);
    }

    /**
     * For example, "  app " becomes "app", while "" or "   " throws IllegalArgumentException.
     */
    private static String normalizeProductId(String productId) {
        Objects.requireNonNull(productId, "productId");
        String normalized = productId.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("productId must not be blank");
        }
        return normalized;
    }

    private static String normalizeIdentifier(String identifier) {
        Objects.requireNonNull(identifier, "identifier");
        String normalized = identifier.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("identifier must not be blank");
        }
        return normalized;
    }
}
