/*
 * Loads named settings as two layered Properties objects. The bottom layer holds defaults read
 * from the classpath resource /etc/compound/ini/<name>.ini. The top layer holds an optional file
 * on disk that overrides them. get looks in the file layer first and falls back to the defaults.
 */
package keg.compound;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.Properties;

public class DEBTPreference {

    Properties properties;

    boolean loadIni = true;

    public DEBTPreference(String name, String filename, boolean loadIni) {
        this.loadIni = loadIni;
        if (loadIni) {
            Properties defaultProperties = new Properties();
            try {
                // If the resource is missing or cannot be read, a message is printed and the
                // defaults layer stays empty.
                URL url = getClass()
                        .getResource("/etc/compound/ini/" + name + ".ini");
                try (java.io.InputStream in = url.openStream()) {
                    defaultProperties.load(in);
                }
            } catch (Exception ex) {
                System.out
                        .println("Can not read property file in Jar. : " + name);
            }
            // Chaining the defaults means any key absent from the file still resolves.
            properties = new Properties(defaultProperties);
            // An empty filename skips the override file. A file that is missing, unreadable or
            // fails to load is skipped silently.
            if (filename.length() > 0) {
                try {
                    File f = new File(filename);
                    if (f.exists() && f.canRead()) {
                        try (FileInputStream in = new FileInputStream(f)) {
                            properties.load(in);
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    public DEBTPreference(String name, String filename) {
        this(name, filename, true);
    }

    public String get(String name) {
        return properties.getProperty(name);
    }

}
