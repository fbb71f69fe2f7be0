// Stand-in for the outside versioning library: reads an artifact's version from its Maven metadata.
package com.jalmenex.life.versioning;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class Maven {

    private Maven() {
    }

    /** The version from META-INF/maven/{groupId}/{artifactId}/pom.properties on the classpath, or null. */
    public static String getVersion(String groupId, String artifactId) {
        String path = "META-INF/maven/" + groupId + "/" + artifactId + "/pom.properties";
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = Maven.class.getClassLoader();
        }
        try (InputStream in = cl.getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            Properties p = new Properties();
            p.load(in);
            return p.getProperty("version");
        } catch (IOException e) {
            return null;
        }
    }
}
