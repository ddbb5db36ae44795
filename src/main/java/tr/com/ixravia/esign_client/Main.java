package tr.com.ixravia.esign_client;

/**
 * Console entry point that runs the HTTP service without the JavaFX interface.
 */
public class Main {

    /**
     * Uygulamayı başlatır.
     * Argüman olarak PKCS#11 kütüphane yolu verilebilir; verilmezse
     * işletim sistemine göre varsayılan yol kullanılır.
     */
    public static void main(String[] args) throws Exception {
        String pkcs11LibPath = detectLibPath(args);
        AppLogger.info("PKCS#11 kütüphanesi: " + pkcs11LibPath);

        LocalHttpServer server = new LocalHttpServer(pkcs11LibPath);
        server.start();

        // Shutdown hook — Ctrl+C ile temiz kapanış
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            AppLogger.info("\nUygulama kapatılıyor...");
            server.stop();
        }));

        AppLogger.info("Durdurmak için Ctrl+C'ye basın.");
        // Joining its own thread never returns; the process ends through a signal or exit, which
        // runs the shutdown hook.
        Thread.currentThread().join(); // sunucuyu ayakta tut
    }

    /**
     * PKCS#11 kütüphane yolunu belirler.
     * 1. Öncelik: CLI argümanı
     * 2. İkinci: Platform varsayılanı
     */
    private static String detectLibPath(String[] args) {
        // The first argument overrides detection. Any OS name without "win" or "mac" gets the
        // Linux path.
        if (args.length > 0) {
            return args[0];
        }
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            return "C:\\Windows\\System32\\akisp11.dll";
        }
        if (os.contains("mac")) {
            return "/usr/local/lib/libakisp11.dylib";
        }
        // Linux varsayılanı
        return "/usr/lib/libakisp11.so";
    }
}
