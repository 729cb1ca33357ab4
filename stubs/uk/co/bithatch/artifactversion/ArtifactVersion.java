/*
 * Stand-in for the outside ArtifactVersion library, which Maven Central does not serve. It holds
 * only the one method this project calls.
 */
package uk.co.bithatch.artifactversion;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class ArtifactVersion {

    private ArtifactVersion() {
    }

    /**
     * The version from META-INF/maven/groupId/artifactId/pom.properties on the class path (a
     * Maven-built jar carries it), else DEV_VERSION. installerShortName is not consulted here.
     */
    public static String getVersion(String installerShortName, String groupId, String artifactId) {
        String resource = "META-INF/maven/" + groupId + "/" + artifactId + "/pom.properties";
        try (InputStream in = ArtifactVersion.class.getClassLoader().getResourceAsStream(resource)) {
            if (in != null) {
                Properties properties = new Properties();
                properties.load(in);
                String version = properties.getProperty("version");
                if (version != null && !version.isBlank()) {
                    return version.trim();
                }
            }
        } catch (IOException ignored) {
        }
        return "DEV_VERSION";
    }
}
