/*
 * Tests the two persistent InstanceIdStore implementations, a properties file and a Preferences
 * node. Both must keep an id, a heartbeat state and a licence key for each product and identifier.
 * The properties store must treat malformed or incomplete entries as absent.
 */
package com.elvevik.activation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

class StoreTest extends ActivationTestSupport {

    private static void assertKeepsEveryValue(InstanceIdStore store) throws Exception {
        // The default identifier and "eu" are written for the same product, so a mix-up between
        // them would fail one of the checks.
        for (String identifier : new String[] {InstanceIdStore.DEFAULT_IDENTIFIER, "eu"}) {
            UUID id = UUID.randomUUID();
            // Any two strings serve here; the stores only keep the pair and hand it back.
            InstanceIdStore.HeartbeatState heartbeat = new InstanceIdStore.HeartbeatState("2026-01-01T00:00:00Z", identifier);
            store.save("p1", identifier, id);
            store.saveHeartbeatState("p1", identifier, heartbeat);
            store.saveLicenseKey("p1", identifier, "licence-" + identifier);

            assertEquals(Optional.of(id), store.load("p1", identifier));
            assertEquals(Optional.of(heartbeat), store.loadHeartbeatState("p1", identifier));
            assertEquals("licence-" + identifier, store.loadLicenseKey("p1", identifier));
        }
        // The no-argument call returns the default identifier's licence; this expects
        // DEFAULT_IDENTIFIER to be "default".
        assertEquals("licence-default", store.loadLicenseKey());
    }

    @Test
    void propertiesFileStoreKeepsIdsLicencesAndHeartbeats() throws Exception {
        assertKeepsEveryValue(new PropertiesFileInstanceIdStore(tempDir.resolve("store.properties")));
    }

    @Test
    void preferencesStoreKeepsIdsLicencesAndHeartbeats() throws Exception {
        // A random node name keeps runs apart, and the finally block deletes the node even when an
        // assertion fails.
        Preferences node = Preferences.userRoot().node("elvevik-activation-test-" + UUID.randomUUID());
        try {
            assertKeepsEveryValue(new PreferencesInstanceIdStore(node));
        } finally {
            node.removeNode();
        }
    }

    @Test
    void propertiesFileStoreReadsIncompleteOrMalformedValuesAsAbsent() throws Exception {
        // The entries are a bad UUID, a timestamp without a signature, a signature without a
        // timestamp under "p1|eu", and a licence key under a global name; "\\:" escapes the colons
        // in properties syntax.
        Path file = Files.writeString(tempDir.resolve("store.properties"), String.join("\n",
                "p1=not-a-uuid",
                "p1.heartbeat.serverTimestamp=2026-01-01T00\\:00\\:00Z",
                "p1|eu.heartbeat.signature=c2ln",
                "elvevik.activation.license.key=legacy"));
        PropertiesFileInstanceIdStore store = new PropertiesFileInstanceIdStore(file);

        assertEquals(Optional.empty(), store.load("p1"));
        assertEquals(Optional.empty(), store.loadHeartbeatState("p1"));
        assertEquals(Optional.empty(), store.loadHeartbeatState("p1", "eu"));
        // The global key is returned for the default identifier but not for "eu".
        assertEquals("legacy", store.loadLicenseKey("p1", InstanceIdStore.DEFAULT_IDENTIFIER));
        assertNull(store.loadLicenseKey("p1", "eu"));
    }
}
