package tr.com.ixravia.esign_client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class LibraryDetectorTest {

    @Test
    void findsCardDriverAndKeepsPreferredChoice() {
        assertEquals("/usr/lib/libakisp11.so", LibraryDetector.detectAll().get("Tubitak AKIS"));

        ConfigManager.setPreferredDriver("SafeNet eToken / Aladdin");
        assertEquals("SafeNet eToken / Aladdin", ConfigManager.getPreferredDriver());
    }
}
