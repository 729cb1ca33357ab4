/*
 * Persists per-product instance UUIDs, signed heartbeat state and license strings as entries in
 * one Java properties file. Every operation holds the instance lock and rereads the whole file
 * through loadProperties, so no state is cached between calls. Every save changes the loaded set
 * in memory, writes all of it to a sibling temp file, then moves that file over the store with
 * moveIntoPlace. Keys come from the static helpers: the default identifier maps to the bare
 * product id, and any other identifier maps to "productId|identifier".
 */
package com.elvevik.activation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

/**
 * File-backed {@link InstanceIdStore} that persists activation state into a
 * Java properties file. Reads/writes are guarded by an internal lock and
 * writes go to a sibling temp file before an atomic move into place.
 *
 * <p>Heartbeat state is per-product, stored under two keys derived from the
 * instance id key: the {@code .heartbeat.serverTimestamp} key and the
 * {@code .heartbeat.signature} key.
 *
 * <p>Scoped license keys live under a prefixed key namespace
 * ({@link #LICENSE_KEY_PREFIX}). The legacy {@value #LICENSE_KEY} key is
 * still written and read for the default identifier.
 */
public final class PropertiesFileInstanceIdStore implements InstanceIdStore {

	/**
	 * Legacy global license entry, which carries no product or identifier scope.
	 */
	private static final String LICENSE_KEY = "elvevik.activation.license.key";
	private static final String LICENSE_KEY_PREFIX = "elvevik.activation.license.key.";
	private static final String HEARTBEAT_TIMESTAMP_SUFFIX = ".heartbeat.serverTimestamp";
	private static final String HEARTBEAT_SIGNATURE_SUFFIX = ".heartbeat.signature";
	/**
	 * Joins product id and identifier, so product "p1" with identifier "eu" becomes "p1|eu".
	 */
	private static final String SCOPE_SEPARATOR = "|";

	private final Path storePath;
	/**
	 * Serializes each read-modify-write on this object, so two saves through the same instance
	 * cannot drop each other's entries; it does not coordinate separate instances that share one
	 * path.
	 */
	private final Object lock = new Object();

	public PropertiesFileInstanceIdStore(Path storePath) {
		// The absolute, normalized form keeps getParent and resolveSibling meaningful when the
		// caller passes a relative path such as "store.properties".
		this.storePath = Objects.requireNonNull(storePath, "storePath").toAbsolutePath().normalize();
	}

	@Override
	public Optional<UUID> load(String productId) {
		return load(productId, DEFAULT_IDENTIFIER);
	}

	@Override
	public Optional<UUID> load(String productId, String identifier) {
		Objects.requireNonNull(productId, "productId");
		Objects.requireNonNull(identifier, "identifier");
		synchronized (lock) {
			Properties properties = loadProperties();
			String configured = properties.getProperty(instanceIdKey(productId, identifier));
			// A missing or whitespace-only entry reads as no id rather than raising an error.
			if (configured == null || configured.isBlank()) {
				return Optional.empty();
			}
			try {
				return Optional.of(UUID.fromString(configured.trim()));
			} catch (IllegalArgumentException ignored) {
				return Optional.empty();
			}
		}
	}

	@Override
	public void save(String productId, UUID instanceId) throws IOException {
		save(productId, DEFAULT_IDENTIFIER, instanceId);
	}

	@Override
	public void save(String productId, String identifier, UUID instanceId) throws IOException {
		Objects.requireNonNull(productId, "productId");
		Objects.requireNonNull(identifier, "identifier");
		Objects.requireNonNull(instanceId, "instanceId");
		synchronized (lock) {
			Properties properties = loadProperties();
			// The set from loadProperties holds all existing entries, so the write below keeps
			// other products, heartbeats and licenses.
			properties.setProperty(instanceIdKey(productId, identifier), instanceId.toString());
			Path parent = storePath.getParent();
			if (parent != null) {
				Files.createDirectories(parent);
			}
			// The temp file sits in the same directory, for example "store.properties.tmp" beside
			// "store.properties", so the later move stays within one directory.
			Path tempPath = storePath.resolveSibling(storePath.getFileName() + ".tmp");
			try (OutputStream outputStream = Files.newOutputStream(tempPath)) {
				properties.store(outputStream, "Elvevik activation instance IDs");
			}
			moveIntoPlace(tempPath);
		}
	}

	@Override
	public Optional<InstanceIdStore.HeartbeatState> loadHeartbeatState(String productId) {
		return loadHeartbeatState(productId, DEFAULT_IDENTIFIER);
	}

	@Override
	public Optional<InstanceIdStore.HeartbeatState> loadHeartbeatState(String productId, String identifier) {
		Objects.requireNonNull(productId, "productId");
		Objects.requireNonNull(identifier, "identifier");
		synchronized (lock) {
			Properties properties = loadProperties();
			String timestamp = properties.getProperty(heartbeatTimestampKey(productId, identifier));
			String signature = properties.getProperty(heartbeatSignatureKey(productId, identifier));
			// Heartbeat state counts only when both halves are present; a timestamp without a
			// signature, or the reverse, yields empty.
			if (timestamp == null || timestamp.isBlank() || signature == null || signature.isBlank()) {
				return Optional.empty();
			}
			return Optional.of(new InstanceIdStore.HeartbeatState(timestamp.trim(), signature.trim()));
		}
	}

	@Override
	public void saveHeartbeatState(String productId, InstanceIdStore.HeartbeatState state) throws IOException {
		saveHeartbeatState(productId, DEFAULT_IDENTIFIER, state);
	}

	@Override
	public void saveHeartbeatState(String productId, String identifier, InstanceIdStore.HeartbeatState state) throws IOException {
		Objects.requireNonNull(productId, "productId");
		Objects.requireNonNull(identifier, "identifier");
		Objects.requireNonNull(state, "state");
		synchronized (lock) {
			Properties properties = loadProperties();
			// For product "p1" with identifier "eu", these keys are
			// "p1|eu.heartbeat.serverTimestamp" and "p1|eu.heartbeat.signature"; with the default
			// identifier they are "p1.heartbeat.serverTimestamp" and "p1.heartbeat.signature".
			properties.setProperty(heartbeatTimestampKey(productId, identifier), state.serverTimestamp());
			properties.setProperty(heartbeatSignatureKey(productId, identifier), state.signature());
			Path parent = storePath.getParent();
			if (parent != null) {
				Files.createDirectories(parent);
			}
			Path tempPath = storePath.resolveSibling(storePath.getFileName() + ".tmp");
			try (OutputStream outputStream = Files.newOutputStream(tempPath)) {
				properties.store(outputStream, "Elvevik activation instance IDs");
			}
			moveIntoPlace(tempPath);
		}
	}

	@Override
	public void saveLicenseKey(String license) throws IOException {
		Objects.requireNonNull(license, "license");
		synchronized (lock) {
			Properties properties = loadProperties();
			// Only the legacy global key is written here, with no scoped entry, so the scoped
			// loadLicenseKey finds this value only for the default identifier.
			properties.setProperty(LICENSE_KEY, license);
			Path parent = storePath.getParent();
			if (parent != null) {
				Files.createDirectories(parent);
			}
			Path tempPath = storePath.resolveSibling(storePath.getFileName() + ".tmp");
			try (OutputStream outputStream = Files.newOutputStream(tempPath)) {
				properties.store(outputStream, "Elvevik activation instance IDs");
			}
			moveIntoPlace(tempPath);
		}
	}

	@Override
	public void saveLicenseKey(String productId, String identifier, String license) throws IOException {
		Objects.requireNonNull(productId, "productId");
		Objects.requireNonNull(identifier, "identifier");
		Objects.requireNonNull(license, "license");
		synchronized (lock) {
			Properties properties = loadProperties();
			properties.setProperty(scopedLicenseKey(productId, identifier), license);
			// The default identifier also keeps the legacy global key in sync.
			if (isDefaultIdentifier(identifier)) {
				properties.setProperty(LICENSE_KEY, license);
			}
			Path parent = storePath.getParent();
			if (parent != null) {
				Files.createDirectories(parent);
			}
			Path tempPath = storePath.resolveSibling(storePath.getFileName() + ".tmp");
			try (OutputStream outputStream = Files.newOutputStream(tempPath)) {
				properties.store(outputStream, "Elvevik activation instance IDs");
			}
			moveIntoPlace(tempPath);
		}
	}

	@Override
	public String loadLicenseKey() {
		synchronized (lock) {
			Properties properties = loadProperties();
			String licenseBlob = properties.getProperty(LICENSE_KEY);
			// A blank value is turned into null, and a present one is trimmed.
			return licenseBlob != null && !licenseBlob.isBlank() ? licenseBlob.trim() : null;
		}
	}

	@Override
	public String loadLicenseKey(String productId, String identifier) {
		// Returns null when neither the scoped key nor, for the default
		// identifier, the legacy global key is present.
		Objects.requireNonNull(productId, "productId");
		Objects.requireNonNull(identifier, "identifier");
		synchronized (lock) {
			Properties properties = loadProperties();
			// The scoped entry wins over the legacy key, even for the default identifier.
			String scoped = properties.getProperty(scopedLicenseKey(productId, identifier));
			if (scoped != null && !scoped.isBlank()) {
				return scoped.trim();
			}
			if (isDefaultIdentifier(identifier)) {
				String legacy = properties.getProperty(LICENSE_KEY);
				return legacy != null && !legacy.isBlank() ? legacy.trim() : null;
			}
			return null;
		}
	}

	private Properties loadProperties() {
		Properties properties = new Properties();
		// With no file yet, the caller gets an empty set, so the first save creates the file.
		if (!Files.isRegularFile(storePath)) {
			return properties;
		}
		try (InputStream inputStream = Files.newInputStream(storePath)) {
			properties.load(inputStream);
		} catch (IOException ignored) {
			return new Properties();
		}
		return properties;
	}

	private void moveIntoPlace(Path tempPath) throws IOException {
		try {
			// REPLACE_EXISTING lets the move overwrite the current store, and ATOMIC_MOVE asks the
			// file system to swap it in one step.
			Files.move(tempPath, storePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException ignored) {
			// Where atomic moves are unsupported, the file is still replaced, but without the
			// one-step guarantee.
			Files.move(tempPath, storePath, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static String heartbeatTimestampKey(String productId, String identifier) {
		return instanceIdKey(productId, identifier) + HEARTBEAT_TIMESTAMP_SUFFIX;
	}

	private static String heartbeatSignatureKey(String productId, String identifier) {
		return instanceIdKey(productId, identifier) + HEARTBEAT_SIGNATURE_SUFFIX;
	}

	/**
	 * The default identifier keeps the bare product id as its key, for example "p1", and any other
	 * identifier is scoped, for example "p1|eu".
	 */
	private static String instanceIdKey(String productId, String identifier) {
		if (isDefaultIdentifier(identifier)) {
			return productId;
		}
		return scopedKey(productId, identifier);
	}

	/**
	 * Unlike instanceIdKey, this has no bare form for the default identifier.
	 */
	private static String scopedLicenseKey(String productId, String identifier) {
		// The scoped key always includes the identifier, even "default", e.g.
		// "elvevik.activation.license.key.p1|default".
		return LICENSE_KEY_PREFIX + scopedKey(productId, identifier);
	}

	private static String scopedKey(String productId, String identifier) {
		return productId + SCOPE_SEPARATOR + identifier;
	}

	private static boolean isDefaultIdentifier(String identifier) {
		// Calling equals on the constant avoids dereferencing the argument.
		return DEFAULT_IDENTIFIER.equals(identifier);
	}
}
