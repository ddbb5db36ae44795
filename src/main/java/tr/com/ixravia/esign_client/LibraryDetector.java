/*
 * Finds an installed PKCS#11 module by checking whether known library files exist on disk. A
 * static initializer reads the os.name property once and fills one ordered table of label to
 * candidate paths, using the Windows, macOS or fallback set. detect returns the first existing
 * path in table order, and detectAll collects the first existing path for each label. The isMac,
 * isWindows and isLinux helpers re-read the property on every call. They use the same substring
 * tests as the initializer, so they always agree with the table that was loaded.
 */
package tr.com.ixravia.esign_client;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * İşletim sistemine göre yaygın PKCS#11 (E-imza) kart sürücülerini tarar.
 */
public class LibraryDetector {

    /**
     * Insertion order is the search priority, because LinkedHashMap iterates in the order of the
     * put calls below. Moving a put changes which library detect returns when several are
     * installed. The map is filled only in the static block and is not modified afterwards.
     */
    private static final Map<String, String[]> KNOWN_PATHS = new LinkedHashMap<>();

    static {
        // Lower-casing lets one substring test match names such as "Windows 10" and "Mac OS X"
        // regardless of case.
        String os = System.getProperty("os.name").toLowerCase();

        // "win" is tested before "mac", so a name containing both loads the Windows table; isLinux
        // below mirrors this by being true only when neither matches.
        if (os.contains("win")) {
            KNOWN_PATHS.put("Tubitak AKIS", new String[]{"C:\\Windows\\System32\\akisp11.dll"});
            KNOWN_PATHS.put("GemSafe / Gemalto / Thales", new String[]{"C:\\Windows\\System32\\gclib.dll"});
            KNOWN_PATHS.put("StarCOS", new String[]{"C:\\Windows\\System32\\aetpkss1.dll"});
            KNOWN_PATHS.put("Siemens CardOS", new String[]{"C:\\Windows\\System32\\siecap11.dll"});
            KNOWN_PATHS.put("Net iD", new String[]{"C:\\Windows\\System32\\iidp11.dll"});
            KNOWN_PATHS.put("NCipher", new String[]{"C:\\Windows\\System32\\cknfast.dll"});
            KNOWN_PATHS.put("Kobil", new String[]{"C:\\Windows\\System32\\kpkcs11hash.dll"});
            // Paths within one label are tried in array order, so the second spelling is only
            // returned when the first file does not exist.
            KNOWN_PATHS.put("SafeNet eToken / Aladdin", new String[]{
                    "C:\\Windows\\System32\\eTPKCS11.dll",
                    "C:\\Windows\\System32\\etpkcs11.dll"
            });
            // The three tables do not cover the same labels: this one has no OpenSC key and the
            // macOS one has no key for cryptoki, so detectAll can return different key sets per
            // platform.
            KNOWN_PATHS.put("AKS iKey", new String[]{"C:\\Windows\\System32\\cryptoki.dll"});
        } else if (os.contains("mac")) { // macOS
            // Each macOS label lists a /usr/local/lib location first, and for some labels a
            // framework bundle location too, before /usr/lib.
            KNOWN_PATHS.put("Tubitak AKIS", new String[]{
                    "/usr/local/lib/libakisp11.dylib",
                    "/Library/Frameworks/eToken.framework/Versions/Current/libakisp11.dylib",
                    "/usr/lib/libakisp11.dylib"
            });
            KNOWN_PATHS.put("GemSafe / Gemalto / Thales", new String[]{
                    "/usr/local/lib/libgclib.dylib", "/usr/lib/libgclib.dylib"
            });
            KNOWN_PATHS.put("StarCOS", new String[]{
                    "/usr/local/lib/libaetpkss1.dylib", "/usr/lib/libaetpkss1.dylib"
            });
            KNOWN_PATHS.put("Siemens CardOS", new String[]{
                    "/usr/local/lib/libsiecap11.dylib", "/usr/lib/libsiecap11.dylib"
            });
            KNOWN_PATHS.put("Net iD", new String[]{
                    "/usr/local/lib/libiidp11.dylib", "/usr/lib/libiidp11.dylib"
            });
            KNOWN_PATHS.put("NCipher", new String[]{
                    "/usr/local/lib/libcknfast.dylib", "/usr/lib/libcknfast.dylib"
            });
            KNOWN_PATHS.put("Kobil", new String[]{
                    "/usr/local/lib/libkpkcs11hash.dylib", "/usr/lib/libkpkcs11hash.dylib"
            });
            KNOWN_PATHS.put("SafeNet eToken / Aladdin", new String[]{
                    "/usr/local/lib/libeTPkcs11.dylib",
                    "/Library/Frameworks/eToken.framework/Versions/Current/libeTPkcs11.dylib",
                    "/usr/lib/libeTPkcs11.dylib",
                    "/usr/local/lib/libetpkcs11.dylib",
                    "/usr/lib/libetpkcs11.dylib"
            });
            KNOWN_PATHS.put("OpenSC", new String[]{
                    "/usr/local/lib/opensc-pkcs11.so", "/usr/lib/opensc-pkcs11.so"
            });
        } else {
            // Linux ve diğer sistemler için yaygın yollar
            KNOWN_PATHS.put("Tubitak AKIS", new String[]{
                    "/usr/lib/libakisp11.so",
                    "/usr/lib/x86_64-linux-gnu/libakisp11.so",
                    "/usr/local/lib/libakisp11.so"
            });
            KNOWN_PATHS.put("GemSafe / Gemalto / Thales", new String[]{
                    "/usr/lib/libgclib.so",
                    "/usr/lib/x86_64-linux-gnu/libgclib.so",
                    "/usr/local/lib/libgclib.so"
            });
            KNOWN_PATHS.put("StarCOS", new String[]{
                    "/usr/lib/libaetpkss1.so",
                    "/usr/lib/x86_64-linux-gnu/libaetpkss1.so",
                    "/usr/local/lib/libaetpkss1.so"
            });
            KNOWN_PATHS.put("Siemens CardOS", new String[]{
                    "/usr/lib/libsiecap11.so",
                    "/usr/lib/x86_64-linux-gnu/libsiecap11.so",
                    "/usr/local/lib/libsiecap11.so"
            });
            KNOWN_PATHS.put("Net iD", new String[]{
                    "/usr/lib/libiidp11.so",
                    "/usr/lib/x86_64-linux-gnu/libiidp11.so",
                    "/usr/local/lib/libiidp11.so"
            });
            KNOWN_PATHS.put("NCipher", new String[]{
                    "/usr/lib/libcknfast.so",
                    "/usr/lib/x86_64-linux-gnu/libcknfast.so",
                    "/usr/local/lib/libcknfast.so"
            });
            KNOWN_PATHS.put("Kobil", new String[]{
                    "/usr/lib/libkpkcs11hash.so",
                    "/usr/lib/x86_64-linux-gnu/libkpkcs11hash.so",
                    "/usr/local/lib/libkpkcs11hash.so"
            });
            KNOWN_PATHS.put("SafeNet eToken / Aladdin", new String[]{
                    "/usr/lib/libeTPkcs11.so",
                    "/usr/lib/x86_64-linux-gnu/libeTPkcs11.so",
                    "/usr/local/lib/libeTPkcs11.so",
                    "/usr/lib/libetpkcs11.so",
                    "/usr/local/lib/libetpkcs11.so"
            });
            KNOWN_PATHS.put("AKS iKey", new String[]{
                    "/usr/lib/libcryptoki.so",
                    "/usr/lib/x86_64-linux-gnu/libcryptoki.so",
                    "/usr/local/lib/libcryptoki.so"
            });
            KNOWN_PATHS.put("OpenSC", new String[]{
                    "/usr/lib/x86_64-linux-gnu/opensc-pkcs11.so",
                    "/usr/lib/opensc-pkcs11.so",
                    "/usr/local/lib/opensc-pkcs11.so"
            });
        }
    }

    /** İlk bulunan sürücünün yolunu döndürür; hiçbiri yoksa null. */
    public static String detect() {
        // Scans labels in table order and, within each label, paths in array order, then returns
        // on the first file that exists. For example, on Linux with only
        // /usr/local/lib/libgclib.so present, the three paths of the first label all miss, then
        // the third path of the second label is returned. File.exists only checks presence, not
        // whether the library can be loaded.
        for (Map.Entry<String, String[]> entry : KNOWN_PATHS.entrySet()) {
            for (String path : entry.getValue()) {
                if (new File(path).exists()) {
                    AppLogger.info("✔ Sürücü bulundu [" + entry.getKey() + "]: " + path);
                    return path;
                }
            }
        }
        AppLogger.warn("⚠ Hiçbir PKCS#11 sürücüsü bulunamadı. Eğer e-imza cihazınızın sürücüsünü kurduğunuza eminseniz yanlışlıkla 32 bit versiyonu kurmuş olabilirsiniz. Lütfen kaldırıp 64 bit olanını kurunuz.");
        // Callers get null rather than an exception when no candidate file exists.
        return null;
    }

    /**
     * Sistemde mevcut tüm PKCS#11 sürücülerini {@code marka → yol} haritası olarak döndürür.
     *
     * @return Bulunan (marka, yol) çiftleri; hiçbiri yoksa boş map
     */
    public static Map<String, String> detectAll() {
        // The result keeps table order and holds at most one path per label.
        Map<String, String> found = new LinkedHashMap<>();
        for (Map.Entry<String, String[]> entry : KNOWN_PATHS.entrySet()) {
            for (String path : entry.getValue()) {
                if (new File(path).exists()) {
                    found.put(entry.getKey(), path);
                    // break leaves only the inner path loop, so the remaining labels are still
                    // scanned.
                    break; // bu marka için sadece ilk eşleşeni al
                }
            }
        }
        // Logged even when empty, which shows up as "{}".
        AppLogger.info("detectAll() sonucu: " + found);
        return found;
    }

    /** macOS üzerinde miyiz? */
    public static boolean isMac() {
        return System.getProperty("os.name").toLowerCase().contains("mac");
    }

    /** Windows üzerinde miyiz? */
    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

    /** Linux üzerinde miyiz? */
    public static boolean isLinux() {
        String os = System.getProperty("os.name").toLowerCase();
        // Every name that is neither Windows nor macOS counts as Linux, matching the fallback
        // table in the static block.
        return !os.contains("win") && !os.contains("mac");
    }
}
