/*
 * Expects detection to map a known driver name to its library path. It also expects a preferred
 * driver set through ConfigManager to be read back and written to EsignClient/config.properties
 * under the user's home.
 */
package tr.com.ixravia.esign_client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

public class LibraryDetectorTest {

    @Test
    void findsCardDriverAndKeepsPreferredChoice() throws Exception {
        assertEquals("/usr/lib/libakisp11.so", LibraryDetector.detectAll().get("Tubitak AKIS"));

        ConfigManager.setPreferredDriver("SafeNet eToken / Aladdin");
        assertEquals("SafeNet eToken / Aladdin", ConfigManager.getPreferredDriver());
        // APPDATA olmayan sistemlerde (Linux, macOS) seçim çalışma dizinine değil ev dizinine yazılır
        File config = new File(System.getProperty("user.home"), "EsignClient/config.properties");
        assertTrue(config.isFile() && Files.readString(config.toPath()).contains("SafeNet eToken / Aladdin"));
    }
}
