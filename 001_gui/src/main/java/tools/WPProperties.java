/*
 * A lazily created singleton that loads wp.properties from the working directory into a static
 * Properties object and fills in defaults for missing keys. The static getters read that object
 * directly. Until getInstance has run once, they return null, -1 or false, and save does nothing.
 * save writes to wp.properties.sav, never back to wp.properties.
 */
package tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper-Klasse, um die Datei wp.properties
 * auszulesen.
 *
 */
public class WPProperties {
	
	private static final String fileName = "wp.properties";
	
	private static WPProperties instance = null;
	private static Properties props;
	
	protected WPProperties() {
		
		// A missing or unreadable file leaves the set empty or partly loaded; the defaults below
		// are applied in either case.
		props = new Properties(); 
		try {
			if (new File(fileName).exists()) {
				try (FileInputStream in = new FileInputStream(fileName)) {
					props.load(in);
				}
			} else {
				System.out.println("File " + fileName + " not found. Using default config values.");
			}
		} catch (IOException e)	{
			System.err.println("Error loading " + fileName + ": " + e);
		}

		//Default-Properties:
		if (!props.containsKey("gui.laf")) {
			props.setProperty("gui.laf", "0");
		}
		if (!props.containsKey("logging.deletenotempty")) {
			props.setProperty("logging.deletenotempty", "false");
		}
		if (!props.containsKey("logging.errorsonly")) {
			props.setProperty("logging.errorsonly", "false");
		}
		if (!props.containsKey("logging.outtype")) {
			props.setProperty("logging.outtype", "textarea");
		}
		if (!props.containsKey("logging.maxchars")) {
			props.setProperty("logging.maxchars", "10000");
		}
		if (!props.containsKey("web.numberretries")) {
			props.setProperty("web.numberretries", "20");
		}
		if (!props.containsKey("web.timeout")) {
			props.setProperty("web.timeout", "240000");
		}
	}
	
	public static WPProperties getInstance() {
		if (instance == null) {
			instance = new WPProperties();
		}
		return instance;
	}
	
	/**
	 * Returns null for a null key, for a key that is not present, or before the properties have
	 * been loaded.
	 */
	public static String getValue(String key) {
		if (key != null && props != null) {
			return props.getProperty(key);
		} else {
			return null;
		}
	}
	
	/**
	 * Value from wp.properties, else from a system property of the same name (-Dkey=value),
	 * else def. Used for the web service addresses, e.g. web.url.stormrisk.
	 */
	public static String getValue(String key, String def) {
		String value = getValue(key);
		return value != null ? value : System.getProperty(key, def);
	}
	
	/**
	 * Returns -1 for a missing key or a value that is not an integer, for example "20s", so these
	 * cases look the same as a stored -1.
	 */
	public static int getValueInt(String key) {
		int res = -1;
		if (key != null && props != null) {
			if (props.getProperty(key) != null) {
				try {
					res = Integer.parseInt(props.getProperty(key));
				} catch (NumberFormatException nfe) {
				}
			}
		}
		return res;
	}
	
	/**
	 * Boolean.parseBoolean returns true only for "true" in any letter case; any other value, or a
	 * missing key, gives false.
	 */
	public static boolean getValueBoolean(String key) {
		boolean res = false;
		if (key != null && props != null) {
			if (props.getProperty(key) != null) {
				try {
					res = Boolean.parseBoolean(props.getProperty(key));
				} catch (NumberFormatException nfe) {
				}
			}
		}
		return res;
	}
	
	/**
	 * Speichert die Properties als wp.properties.sav ab.
	 */
	public static void save() {
		// Before getInstance has run, props is null and nothing is written.
		if (props != null) { 
			try {
				try (FileOutputStream out = new FileOutputStream(fileName + ".sav")) {
					props.store(out, "test comments");
				}
			} catch (IOException ex) {
				Logger.getLogger(WPProperties.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}
	
}
