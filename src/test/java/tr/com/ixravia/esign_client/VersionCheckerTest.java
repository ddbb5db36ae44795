/*
 * Serves version JSON from a local server and checks the status that check derives from each
 * reply. It then stops the server and expects the unreachable case to fall back to UP_TO_DATE. The
 * reply sits in a volatile field because the test thread swaps it while server threads read it.
 */
package tr.com.ixravia.esign_client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import tr.com.ixravia.esign_client.VersionChecker.Status;
import tr.com.ixravia.esign_client.VersionChecker.VersionResult;

/** Yönetim sunucusu yerine 127.0.0.1:18080'de (surefire'ın esign.server ayarı) kendi sunucusunu açar. */
public class VersionCheckerTest {

    private static volatile String versionJson;

    @Test
    void statusFollowsServerVersionsAndUnreachableServerLetsAppGoOn() throws Exception {
        HttpServer admin = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        admin.createContext("/api/esign_version", exchange -> {
            byte[] bytes = versionJson.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        admin.start();
        try {
            // Minimum 1.0.3 is above the current 1.0.2, so an update is required; with no message
            // field, message is null.
            versionJson = "{\"latestVersion\":\"1.1.0\",\"minVersion\":\"1.0.3\",\"downloadUrl\":\"https://example.test/indir\"}";
            VersionResult required = VersionChecker.check();
            assertEquals(Status.UPDATE_REQUIRED, required.status());
            assertEquals("1.1.0", required.latestVersion());
            assertEquals("https://example.test/indir", required.downloadUrl());
            assertNull(required.message());

            // Numerically 1.0.10 is newer than 1.0.2 and 1.0.0 is not above it, so an update is
            // only offered.
            versionJson = "{\"latestVersion\":\"1.0.10\",\"minVersion\":\"1.0.0\",\"message\":\"Yeni özellikler\"}";
            VersionResult available = VersionChecker.check();
            assertEquals(Status.UPDATE_AVAILABLE, available.status());
            assertEquals("Yeni özellikler", available.message());

            versionJson = "{\"latestVersion\":\"1.0.2\",\"minVersion\":\"1.0.2\"}";
            assertEquals(Status.UP_TO_DATE, VersionChecker.check().status());
        } finally {
            admin.stop(0);
        }
        // With the server stopped the connection fails, and check still returns UP_TO_DATE.
        assertEquals(Status.UP_TO_DATE, VersionChecker.check().status());
    }
}
