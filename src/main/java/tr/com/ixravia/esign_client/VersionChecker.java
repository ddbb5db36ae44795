/*
 * Fetches JSON from the address in the esign.server property plus /api/esign_version, with
 * 5-second connect and request timeouts. It ranks the built-in version against the reply's
 * minVersion and latestVersion. check returns that status together with the optional downloadUrl
 * and message. Any failure, such as a non-200 reply, a missing version field or a non-numeric
 * part, is logged and turned into UP_TO_DATE.
 */
package tr.com.ixravia.esign_client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Yönetim sunucusundan en son ve en düşük desteklenen versiyonu sorar.
 */
public class VersionChecker {

    static final String CURRENT_VERSION = "1.0.2";

    /**
     * Read once when the class loads, so setting the property later has no effect.
     */
    private static final String VERSION_URL = System.getProperty("esign.server", "https://admin.signing-portal.example") + "/api/esign_version";

    public enum Status { UPDATE_REQUIRED, UPDATE_AVAILABLE, UP_TO_DATE }

    public record VersionResult(Status status, String latestVersion, String downloadUrl, String message) {
    }

    public static VersionResult check() {
        try {
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(5))
                    .build();

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(VERSION_URL))
                    .timeout(Duration.ofSeconds(5))
                    .GET()
                    .build();

            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != 200) {
                throw new IllegalStateException("sunucu " + response.statusCode() + " döndürdü");
            }

            JsonNode json = new ObjectMapper().readTree(response.body());
            // get gives null for a missing field, so asText throws and the catch below takes over.
            String latest = json.get("latestVersion").asText();
            String min = json.get("minVersion").asText();
            // path and textValue give null when the field is absent, so these two fields are
            // optional.
            String downloadUrl = json.path("downloadUrl").textValue();
            String message = json.path("message").textValue();

            // The minimum is checked first: current 1.0.2 with min 1.0.3 and latest 1.1.0 yields
            // UPDATE_REQUIRED.
            Status status = compare(CURRENT_VERSION, min) < 0 ? Status.UPDATE_REQUIRED
                    : compare(CURRENT_VERSION, latest) < 0 ? Status.UPDATE_AVAILABLE
                    : Status.UP_TO_DATE;
            AppLogger.info("Versiyon kontrolü: mevcut " + CURRENT_VERSION + ", en son " + latest
                    + ", en düşük " + min + " → " + status);
            return new VersionResult(status, latest, downloadUrl, message);

        } catch (Exception e) {
            // Hata — uygulama durmaz, mevcut versiyonla devam edilir
            AppLogger.warn("Versiyon kontrol edilemedi: " + e + " — devam ediliyor.");
            return new VersionResult(Status.UP_TO_DATE, CURRENT_VERSION, null, null);
        }
    }

    /** Versiyonları parça parça sayı olarak karşılaştırır (1.0.10 > 1.0.9). */
    private static int compare(String a, String b) {
        // A missing part counts as 0, so 1.0 equals 1.0.0; a part such as 2-beta throws
        // NumberFormatException.
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0,
                    i < y.length ? Integer.parseInt(y[i]) : 0);
            if (diff != 0) return diff;
        }
        return 0;
    }
}
