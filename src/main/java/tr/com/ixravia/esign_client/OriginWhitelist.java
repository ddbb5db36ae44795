/*
 * Decides whether a request origin may use the service by checking a remotely fetched set, then a
 * fixed local set. startAutoRefresh fetches the remote list once on the calling thread, then
 * schedules refetches on a daemon thread; stop cancels them. Each successful fetch replaces the
 * volatile set as a whole, so isAllowed sees either the old or the new set, and failed fetches
 * leave the previous set in place.
 */
package tr.com.ixravia.esign_client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class OriginWhitelist {

    private static final Set<String> LOCAL_WHITELIST = Set.of(
            "http://127.0.0.1",
            "http://localhost",
            "https://admin.signing-portal.example"
            );

    /**
     * Base URL comes from the esign.server system property and is read once when the class loads.
     */
    private static final String REMOTE_URL = System.getProperty("esign.server", "https://admin.signing-portal.example") + "/api/esign_whitelist";

    private static volatile Set<String> remoteWhitelist = new HashSet<>();

    /**
     * A daemon thread, so pending refreshes never keep the JVM alive.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "whitelist-updater");
        t.setDaemon(true);
        return t;
    });

    /**
     * The first fetch blocks the caller for up to the 5-second timeouts; the schedule starts one
     * minute later and then repeats every 60 minutes.
     */
    public static void startAutoRefresh() {
        // İlk yükleme hemen
        loadRemoteWhitelist();

        // Sonra her 60 dakikada bir güncelle
        scheduler.scheduleAtFixedRate(OriginWhitelist::loadRemoteWhitelist, 1, 60, TimeUnit.MINUTES);
    }

    public static void stop() {
        scheduler.shutdownNow();
    }

    /**
     * Matching is an exact string comparison with no normalization of the incoming origin; null or
     * blank input is always rejected.
     */
    public static boolean isAllowed(String origin) {
        if (origin == null || origin.isBlank())
            return false;

        // Önce uzaktan çekilen listeye bak
        if (!remoteWhitelist.isEmpty() && remoteWhitelist.contains(origin))
            return true;

        // Sonra lokal listeye bak
        return LOCAL_WHITELIST.contains(origin);
    }

    private static void loadRemoteWhitelist() {
        try {
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(5))
                    .build();

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(REMOTE_URL))
                    .timeout(Duration.ofSeconds(5))
                    .GET()
                    .build();

            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            // Non-200 responses keep the previous set.
            if (response.statusCode() != 200) {
                AppLogger.warn("Whitelist sunucusu hata döndürdü: " + response.statusCode());
                return;
            }

            ObjectMapper mapper = new ObjectMapper();
            JsonNode json = mapper.readTree(response.body());
            JsonNode originsNode = json.get("origins");

            // Expects a JSON object with an "origins" array; any other shape keeps the previous
            // set.
            if (originsNode == null || !originsNode.isArray()) {
                AppLogger.warn("Whitelist formatı geçersiz.");
                return;
            }

            Set<String> loaded = new HashSet<>();
            // Each entry is lowercased and trimmed before it is stored.
            originsNode.forEach(o -> loaded.add(o.asText().toLowerCase().trim()));

            // An empty array still replaces the set, leaving only the local list in effect.
            remoteWhitelist = loaded;
            AppLogger.info("✔ Whitelist güncellendi (" + loaded.size() + " origin): " + loaded);

        } catch (Exception e) {
            // Hata — mevcut listeler aktif kalır, uygulama durmaz
            AppLogger.warn("Whitelist güncellenemedi: " + e.getMessage() + " — yerel liste aktif.");
        }
    }
}
