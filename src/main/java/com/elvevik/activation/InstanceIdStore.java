/*
 * Storage contract for instance ids, signed heartbeat states and license keys, in which only the
 * unscoped id load and save must be implemented. Each scoped default delegates to the unscoped
 * form and drops the identifier, while the heartbeat and license defaults keep nothing: saves do
 * nothing and loads return empty or null.
 */
package com.elvevik.activation;

import java.util.Optional;
import java.util.UUID;

public interface InstanceIdStore {
    /**
     * Identifier used by the single-argument Instance.of and migrate overloads.
     */
    String DEFAULT_IDENTIFIER = "default";

    record HeartbeatState(String serverTimestamp, String signature) {
    }

    Optional<UUID> load(String productId);

    void save(String productId, UUID instanceId) throws Exception;

    /**
     * By default every identifier of a product maps to one id.
     */
    default Optional<UUID> load(String productId, String identifier) {
        return load(productId);
    }

    default void save(String productId, String identifier, UUID instanceId) throws Exception {
        save(productId, instanceId);
    }

    default Optional<HeartbeatState> loadHeartbeatState(String productId) {
        return Optional.empty();
    }

    default Optional<HeartbeatState> loadHeartbeatState(String productId, String identifier) {
        return loadHeartbeatState(productId);
    }

    default void saveHeartbeatState(String productId, HeartbeatState state) throws Exception {
    }

    default void saveHeartbeatState(String productId, String identifier, HeartbeatState state) throws Exception {
        saveHeartbeatState(productId, state);
    }

    default void saveLicenseKey(String license) throws Exception {
    }

    default void saveLicenseKey(String productId, String identifier, String license) throws Exception {
        saveLicenseKey(license);
    }

    default String loadLicenseKey() {
        return null;
    }

    default String loadLicenseKey(String productId, String identifier) {
        return loadLicenseKey();
    }
}
