/*
 * Tests how Instance hands out ids: one id per trimmed product id, kept in the configured store
 * and replaced by migrate. Blank input is refused, and an id is still given when saving fails. A
 * store that implements only load and save keeps one id per product through the interface's
 * default methods.
 */
package com.elvevik.activation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class InstanceTest extends ActivationTestSupport {

    @Test
    void oneIdPerTrimmedProductKeptInTheStoreAndReplacedByMigrate() {
        // " app " and "app" give the same id because the product id is trimmed.
        UUID id = Instance.of(" app ").instanceId();
        assertEquals(id, Instance.of("app").instanceId());

        // The id is still the same after the same store path is configured again.
        Instance.configureStorePath(tempDir.resolve("activation.properties"));
        assertEquals(id, Instance.of("app").instanceId());

        UUID migrated = UUID.randomUUID();
        // migrate replaces the id, and the new id is also what comes back after the store path is
        // configured again.
        Instance.migrate("app", migrated);
        assertEquals(migrated, Instance.of("app").instanceId());
        Instance.configureStorePath(tempDir.resolve("activation.properties"));
        assertEquals(migrated, Instance.of("app").instanceId());
    }

    @Test
    void blankProductIdOrIdentifierIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> Instance.of("  "));
        assertThrows(IllegalArgumentException.class, () -> Instance.of("app", " "));
    }

    @Test
    void failedSaveReachesTheListenerAndStillGivesAnId() {
        IOException failure = new IOException("disk full");
        Exception[] reported = new Exception[1];
        // This store finds nothing, and its save always throws.
        Instance.configureStore(new InstanceIdStore() {
            @Override
            public Optional<UUID> load(String productId) {
                return Optional.empty();
            }

            @Override
            public void save(String productId, UUID instanceId) throws IOException {
                throw failure;
            }
        });
        // The one-element array lets the lambda record the exception it receives.
        Instance.configureWriteFailureListener((productId, instanceId, exception) -> reported[0] = exception);

        // Instance.of still returns an id, and the listener receives the very exception that save
        // threw.
        assertNotNull(Instance.of("app").instanceId());
        assertSame(failure, reported[0]);
    }

    @Test
    void minimalStoreKeepsOneIdPerProductThroughTheDefaultMethods() {
        Map<String, UUID> ids = new HashMap<>();
        // Only load and save are overridden, so calls that take an identifier go through the
        // interface's default methods.
        InstanceIdStore minimal = new InstanceIdStore() {
            @Override
            public Optional<UUID> load(String productId) {
                return Optional.ofNullable(ids.get(productId));
            }

            @Override
            public void save(String productId, UUID instanceId) {
                ids.put(productId, instanceId);
            }
        };
        Instance.configureStore(minimal);
        UUID id = Instance.of("app", "node1").instanceId();

        Instance.configureStore(minimal);
        assertEquals(id, Instance.of("app", "node1").instanceId());
        // node2 gets node1's id, so through these defaults the id depends only on the product, not
        // on the identifier.
        assertEquals(id, Instance.of("app", "node2").instanceId());
    }
}
