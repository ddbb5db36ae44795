/*
 * Reads and writes a single preferredDriver setting in config.properties, stored in an EsignClient
 * folder under APPDATA, or under the home directory when APPDATA is unset.
 */
package tr.com.ixravia.esign_client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Objects;

public class ConfigManager {

	private static final File CONFIG_DIR = new File(Objects.requireNonNullElse(System.getenv("APPDATA"), System.getProperty("user.home")), "EsignClient");
	private static final File CONFIG_FILE = new File(CONFIG_DIR, "config.properties");

	public static String getPreferredDriver() {
		if (!CONFIG_FILE.exists()) return null;
		try (BufferedReader br = new BufferedReader(new FileReader(CONFIG_FILE))) {
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				// The first matching line wins; a missing file, a missing key or a read error all
				// give null.
				if (line.startsWith("preferredDriver=")) {
					return line.substring("preferredDriver=".length()).trim();
				}
			}
		} catch (IOException e) {
			AppLogger.error("Config okunamadi: " + e.getMessage(), e);
		}
		return null;
	}

	public static void setPreferredDriver(String driverName) {
		try {
			CONFIG_DIR.mkdirs();
			// Overwrites the whole file with one line, so any other entries in it are dropped.
			try (PrintWriter pw = new PrintWriter(new FileWriter(CONFIG_FILE))) {
				pw.println("preferredDriver=" + driverName);
			}
			AppLogger.info("Config kaydedildi: preferredDriver=" + driverName);
		} catch (IOException e) {
			AppLogger.error("Config yazilamadi: " + e.getMessage(), e);
		}
	}
}
