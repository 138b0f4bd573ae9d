/*
 * Loads settings in two layers: bundled defaults from the classpath resource named after the
 * project, and an optional user file that overrides them key by key.
 */
package keg.glycan;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class DEBTPreference {
    Properties properties;
    boolean loadIni = true;
    
    public DEBTPreference(String projectName, String file, boolean isIni) {
	loadIni = isIni;
	
	// With loading disabled, properties stays null, so get cannot be used on this instance.
	if (! loadIni) return;
	
	Properties defaultProperty = new Properties();
        try (InputStream in = getClass().getResource("/etc/glycan/ini/"+projectName+".ini").openStream()) {
            defaultProperty.load(in);
        } catch (Exception e) {
            System.out.println("Can not read property file in Jar. : "+ projectName);
        }
        // Defaults are chained, not copied, so a key missing from the user file falls back to the
        // resource value.
        properties = new Properties(defaultProperty);
      
        if (file.length() > 0) {
	    try {
		File fi = new File(file);
		if (fi.exists() && fi.canRead()) {
		    try (FileInputStream in = new FileInputStream(fi)) {
			properties.load(in);
		    }
		}
	    } catch (Exception ie) {
		// an unreadable user file leaves the defaults in place
	    }
        }
    }
    
    public DEBTPreference(String projectName, String file) {
	this(projectName, file, true);
    }
	
    /**
     * Returns null when neither layer has the key.
     */
    public String get(String key) {
	return properties.getProperty(key);
    }
}
