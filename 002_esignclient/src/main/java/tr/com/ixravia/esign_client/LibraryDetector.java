/*
 * Finds an installed PKCS#11 library by checking fixed file paths, chosen once at class load from
 * the os.name system property. The static block fills an insertion-ordered map from a vendor label
 * to its candidate paths. detect returns the first existing path in that order, and detectAll
 * returns the first existing path for each label. The isMac, isWindows and isLinux helpers repeat
 * the same os.name tests, so any system whose name contains neither "win" nor "mac" is treated as
 * Linux.
 */
package tr.com.ixravia.esign_client;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class LibraryDetector {

    /**
     * The LinkedHashMap keeps put order, and that order sets the detection priority: labels put
     * earlier are checked first.
     */
    private static final Map<String, String[]> KNOWN_PATHS = new LinkedHashMap<>();

    static {
        // "win" is tested before "mac", and every other name falls through to the Linux paths. The
        // map is filled once and never changes afterwards.
        String os = System.getProperty("os.name").toLowerCase();

        if (os.contains("win")) {
            KNOWN_PATHS.put("Akis (Kamu SM)",        new String[]{"C:\\Windows\\System32\\akisp11.dll"});
            KNOWN_PATHS.put("SafeNet",               new String[]{"C:\\Windows\\System32\\eTPKCS11.dll"});
            KNOWN_PATHS.put("Gemalto / Thales",      new String[]{"C:\\Windows\\System32\\gclib.dll"});
            KNOWN_PATHS.put("AKS iKey",              new String[]{"C:\\Windows\\System32\\cryptoki.dll"});

        } else if (os.contains("mac")) {
            KNOWN_PATHS.put("Akis (Kamu SM)",        new String[]{
                    "/usr/local/lib/libakisp11.dylib",
                    "/Library/Frameworks/eToken.framework/Versions/Current/libakisp11.dylib"
            });
            KNOWN_PATHS.put("SafeNet eToken",        new String[]{
                    "/usr/local/lib/libeTPkcs11.dylib",
                    "/Library/Frameworks/eToken.framework/Versions/Current/libeTPkcs11.dylib",
                    "/usr/lib/libeTPkcs11.dylib"
            });
            KNOWN_PATHS.put("Gemalto / Thales",      new String[]{
                    "/usr/local/lib/libgclib.dylib",
                    "/usr/lib/libgclib.dylib"
            });
            KNOWN_PATHS.put("OpenSC",                new String[]{
                    "/usr/local/lib/opensc-pkcs11.so",
                    "/usr/lib/opensc-pkcs11.so"
            });

        } else {
            // Linux
            KNOWN_PATHS.put("Akis (Kamu SM)",        new String[]{
                    "/usr/lib/libakisp11.so",
                    "/usr/lib/x86_64-linux-gnu/libakisp11.so",
                    "/usr/local/lib/libakisp11.so"
            });
            KNOWN_PATHS.put("SafeNet eToken",        new String[]{
                    "/usr/lib/libeTPkcs11.so",
                    "/usr/local/lib/libeTPkcs11.so"
            });
            KNOWN_PATHS.put("OpenSC",                new String[]{
                    "/usr/lib/x86_64-linux-gnu/opensc-pkcs11.so",
                    "/usr/lib/opensc-pkcs11.so",
                    "/usr/local/lib/opensc-pkcs11.so"
            });

        }
    }

    /**
     * İlk bulunan kütüphane yolunu döndürür.
     * Hiç bulunamazsa null döner.
     */
    public static String detect() {
        // Searches label by label, then path by path within a label. If files for two labels both
        // exist, the earlier label wins; within a label, the earlier path wins.
        for (Map.Entry<String, String[]> entry : KNOWN_PATHS.entrySet()) {
            for (String path : entry.getValue()) {
                if (new File(path).exists()) {
                    System.out.println("✔ Sürücü bulundu [" + entry.getKey() + "]: " + path);
                    return path;
                }
            }
        }
        System.out.println("⚠ Hiçbir PKCS#11 sürücüsü bulunamadı. Eğer e-imza cihazınızın sürücüsünü kurduğunuza eminseniz yanlışlıkla 32 bit versiyonu kurmuş olabilirsiniz. Lütfen kaldırıp 64 bit olanını kurunuz.");
        // Returns null when no candidate file exists, so callers must handle a missing library.
        return null;
    }

    /**
     * Sistemde bulunan tüm sürücülerin listesini döndürür.
     * Key: kütüphane adı (örn. "Akis (Kamu SM)"), Value: tam yol
     */
    public static Map<String, String> detectAll() {
        Map<String, String> found = new LinkedHashMap<>();
        for (Map.Entry<String, String[]> entry : KNOWN_PATHS.entrySet()) {
            for (String path : entry.getValue()) {
                if (new File(path).exists()) {
                    // The break keeps only the first existing path for each label. Labels with no
                    // existing file are left out, so the map is empty when nothing is installed.
                    found.put(entry.getKey(), path);
                    break;
                }
            }
        }
        return found;
    }

    public static boolean isMac() {
        return System.getProperty("os.name").toLowerCase().contains("mac");
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

    public static boolean isLinux() {
        String os = System.getProperty("os.name").toLowerCase();
        // True for any name without "win" or "mac", matching the static block's final else branch.
        return !os.contains("win") && !os.contains("mac");
    }
}
