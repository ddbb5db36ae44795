/*
 * Runs the desktop app's start on the JavaFX thread and checks two start-ups in the order @Order
 * fixes. In the first, a plain socket holds port 7777 so the local service cannot bind, and a
 * window titled E-İmza Hatası must appear and still be there a second later. In the second, a
 * small HTTP server answers the whitelist and version calls. /status on port 7777 must then return
 * 200 with CORS for the listed origin and cardPresent true. The first test's socket frees the port
 * when its block ends.
 */
package tr.com.ixravia.esign_client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Xvfb altında JavaFX ile masaüstü uygulaması; yönetim sunucusu yerine 127.0.0.1:18080 (surefire'ın esign.server ayarı). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class MainAppTest {

    @BeforeAll
    static void startToolkit() {
        // Platform.startup must run before any Stage is made or runLater is used.
        Platform.startup(() -> { });
    }

    /** Port doluyken servis başlamaz: hata penceresi kullanıcı kapatana kadar açık kalmalı (kapatınca uygulama çıkar, o yüzden açık bırakılır). */
    @Test
    @Order(1)
    void serviceStartFailureKeepsErrorAlertOpen() throws Exception {
        try (ServerSocket taken = new ServerSocket(7777, 50, InetAddress.getLoopbackAddress())) {
            // start builds windows, so it runs on the FX thread; get waits up to 10 seconds and
            // rethrows any failure.
            FutureTask<Void> started = new FutureTask<>(() -> { new MainApp().start(new Stage()); return null; });
            Platform.runLater(started);
            started.get(10, TimeUnit.SECONDS);
            boolean shown = false;
            // Up to 100 polls 200 ms apart, about 20 seconds, since the alert can appear after
            // start returns.
            for (int i = 0; i < 100 && !shown; i++) {
                Thread.sleep(200);
                shown = errorAlertShowing();
            }
            assertTrue(shown, "Hata penceresi görünmedi.");
            Thread.sleep(1000);
            assertTrue(errorAlertShowing(), "Hata penceresi kullanıcı kapatmadan kayboldu.");
        }
    }

    private static boolean errorAlertShowing() throws Exception {
        // Runs on the FX thread, because the window list belongs to that thread.
        FutureTask<Boolean> check = new FutureTask<>(() -> Window.getWindows().stream().anyMatch(w ->
                w.isShowing() && w instanceof Stage stage && "E-İmza Hatası".equals(stage.getTitle())));
        Platform.runLater(check);
        return check.get(5, TimeUnit.SECONDS);
    }

    @Test
    @Order(2)
    void desktopStartServesStatusToOriginFromAdminServer() throws Exception {
        HttpServer admin = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        admin.createContext("/api/esign_whitelist", e -> reply(e, "{\"origins\":[\"https://portal.example.test\"]}"));
        // latestVersion equals the current 1.0.2 and minVersion is below it, so the version check
        // yields UP_TO_DATE.
        admin.createContext("/api/esign_version", e -> reply(e, "{\"latestVersion\":\"1.0.2\",\"minVersion\":\"1.0.0\"}"));
        admin.start();
        MainApp app = new MainApp();
        try {
            FutureTask<Void> started = new FutureTask<>(() -> { app.start(new Stage()); return null; });
            Platform.runLater(started);
            started.get(10, TimeUnit.SECONDS);
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:7777/status"))
                    .header("Origin", "https://portal.example.test").build();
            HttpResponse<String> response = null;
            // Up to 150 tries 200 ms apart, about 30 seconds; connection errors are ignored while
            // the service is not yet listening.
            for (int i = 0; i < 150 && (response == null || response.statusCode() != 200); i++) {
                Thread.sleep(200);
                try {
                    response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
                } catch (IOException notListeningYet) {
                }
            }
            assertNotNull(response, "Servis başlamadı.");
            assertEquals(200, response.statusCode(), response.body());
            assertEquals("https://portal.example.test",
                    response.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
            assertTrue(response.body().contains("\"cardPresent\":true"), response.body());
        } finally {
            // Both are stopped in finally, so a failed assertion does not leave them running.
            app.stop();
            admin.stop(0);
        }
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        // Sends a fixed 200 with the byte length, then close ends the exchange.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
