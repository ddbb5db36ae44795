package tr.com.ixravia.esign_client;

public class Main {

    /**
     * The main thread then joins itself and never returns. The process ends only through a signal
     * or exit, which runs the shutdown hook.
     */
    public static void main(String[] args) throws Exception {
        // Native PKCS#11 kütüphanesi yolu
        // args[0] verilirse onu kullan, yoksa OS'ye göre varsayılan yol
        String pkcs11LibPath = detectLibPath(args);

        System.out.println("PKCS#11 kütüphanesi: " + pkcs11LibPath);

        LocalHttpServer server = new LocalHttpServer(pkcs11LibPath);
        server.start();

        // Shutdown hook — uygulama kapanırken temizle
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            System.out.println("\nUygulama kapatılıyor...");
            // Runs on the hook thread, both on Ctrl+C and on normal JVM termination.
            server.stop();
        }));

        System.out.println("Durdurmak için Ctrl+C'ye basın.");

        // Main thread beklemede kalır
        Thread.currentThread().join();
    }

    /**
     * PKCS#11 kütüphanesi yolunu otomatik tespit eder.
     * Önce komut satırı argümanına bakar, sonra OS'ye göre varsayılan yolu döner.
     */
    private static String detectLibPath(String[] args) {
        // An argument overrides detection entirely, and its path is not checked.
        if (args.length > 0) {
            return args[0];
        }

        // Unlike LibraryDetector, this only tells Windows from everything else, and returns the
        // default path whether or not it exists.
        String os = System.getProperty("os.name").toLowerCase();

        if (os.contains("win")) {
            // Kamu SM Windows varsayılan yolu
            return "C:\\Windows\\System32\\akisp11.dll";
        }
        // Diğer sistemler için varsayılan yol
        return "/usr/lib/libakisp11.so";
    }
}
