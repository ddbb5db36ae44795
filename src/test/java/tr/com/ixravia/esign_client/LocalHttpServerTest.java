/*
 * Integration tests that start a real LocalHttpServer on a PKCS#11 library and call it over HTTP
 * on port 7777. One server and one HttpClient are created in setUp and shared by all tests. The
 * tests therefore run in a fixed order, and some of them change server state: test 6 sets and
 * clears a stored PIN, and test 8 uses up the signing rate limit for one address. The get and post
 * helpers build plain requests, while tests 7 and 8 build their own requests to control headers
 * and the source address. The tests need a token whose PIN is TEST_PIN.
 */
package tr.com.ixravia.esign_client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class LocalHttpServerTest {

    /**
     * The port must match the one the server binds; test 8 repeats 7777 when it opens its raw
     * socket.
     */
    private static final String BASE_URL = "http://127.0.0.1:7777";
    /**
     * A Linux path; on other systems the assumption in setUp skips every test unless this is
     * changed.
     */
    private static final String DLL_PATH = "/usr/lib/libakisp11.so"; // MacOS için gerekirse düzelt
    /**
     * Must be the real PIN of the inserted token for tests 3, 4 and 6 to reach 200.
     */
    private static final String TEST_PIN = "123456";

    private static LocalHttpServer server;
    private static HttpClient httpClient;

    @BeforeAll
    static void setUp() throws Exception {
        // A failed assumption here aborts the class, so every test is reported as skipped instead
        // of failed, and server stays null.
        Assumptions.assumeTrue(new File(DLL_PATH).exists(), "DLL yok, testler atlandı.");
        server = new LocalHttpServer(DLL_PATH);
        server.start();
        httpClient = HttpClient.newHttpClient();
        // A short pause after start before the first request is sent.
        Thread.sleep(200);
    }

    @AfterAll
    static void tearDown() {
        // The null check covers the case where the assumption in setUp skipped the class before
        // the server was created.
        if (server != null) server.stop();
    }

    @Test
    @Order(0)
    @DisplayName("0) GET /certificate yanlış PIN ile → 400 dönmeli")
    void certificateWithWrongPin() throws Exception {
        // "1111" differs from TEST_PIN, so the server is expected to reject it with 400.
        HttpResponse<String> response = get("/certificate?pin=1111");
        assertEquals(400, response.statusCode(), "Yanıt: " + response.body());
    }

    @Test
    @Order(1)
    @DisplayName("1) GET /status → {status: ok} dönmeli")
    void statusEndpoint() throws Exception {
        HttpResponse<String> response = get("/status");
        assertEquals(200, response.statusCode());
        // A substring match on the raw JSON, so it only passes when the server writes the pair
        // with no spaces around the colon.
        assertTrue(response.body().contains("\"status\":\"ok\""), "Yanıt: " + response.body());
        System.out.println("✔ /status: " + response.body());
    }

    @Test
    @Order(2)
    @DisplayName("2) GET /certificate PIN olmadan → 400 hatası dönmeli")
    void certificateWithoutPin() throws Exception {
        HttpResponse<String> response = get("/certificate");
        assertEquals(400, response.statusCode());
        assertTrue(response.body().contains("error"), "Yanıt: " + response.body());
        System.out.println("✔ /certificate (PIN yok): " + response.body());
    }

    @Test
    @Order(3)
    @DisplayName("3) GET /certificate?pin=XXX → TC kimlik no dönmeli")
    void certificateWithPin() throws Exception {
        HttpResponse<String> response = get("/certificate?pin=" + TEST_PIN);
        assertEquals(200, response.statusCode(), "Yanıt: " + response.body());
        assertTrue(response.body().contains("tcKimlikNo"), "Yanıt: " + response.body());
        assertTrue(response.body().contains("subject"), "Yanıt: " + response.body());
        System.out.println("✔ /certificate: " + response.body());
    }

    @Test
    @Order(4)
    @DisplayName("4) POST /sign → imza ve sertifika dönmeli")
    void signChallenge() throws Exception {
        String challenge = Base64.getEncoder()
                .encodeToString("test-challenge-12345".getBytes());
        // The JSON is built by hand; this is valid only because the digits and Base64 characters
        // contain no quotes or backslashes.
        String requestBody = String.format(
                "{\"pin\":\"%s\",\"challenge\":\"%s\"}", TEST_PIN, challenge);

        HttpResponse<String> response = post("/sign", requestBody);

        assertEquals(200, response.statusCode(), "Yanıt: " + response.body());
        assertTrue(response.body().contains("signature"), "Yanıt: " + response.body());
        assertTrue(response.body().contains("certificate"), "Yanıt: " + response.body());
        assertTrue(response.body().contains("tcKimlikNo"), "Yanıt: " + response.body());
        // Prints the value by splitting after the "tcKimlikNo":" key and cutting at the next
        // quote.
        System.out.println("✔ /sign başarılı. TC: " +
                response.body().split("\"tcKimlikNo\":\"")[1].split("\"")[0]);
    }

    @Test
    @Order(5)
    @DisplayName("5) POST /sign yanlış PIN → error dönmeli")
    void signWithWrongPin() throws Exception {
        String challenge = Base64.getEncoder().encodeToString("test".getBytes());
        String requestBody = String.format(
                "{\"pin\":\"000000\",\"challenge\":\"%s\"}", challenge);

        HttpResponse<String> response = post("/sign", requestBody);

        // Only the body is checked, not the status code, so any error status passes as long as the
        // body contains "error".
        assertTrue(response.body().contains("error"),
                "Yanlış PIN hata vermedi! Yanıt: " + response.body());
        System.out.println("✔ /sign (yanlış PIN): " + response.body());
    }

    @Test
    @Order(6)
    @DisplayName("6) Uygulamada doğrulanan PIN ile iki kez /sign, PIN silinince hata dönmeli")
    void signWithVerifiedPin() throws Exception {
        // Stores the PIN directly on the handler, bypassing HTTP, and then expects /status to
        // report it as verified.
        server.getEsignHandler().setVerifiedPin(TEST_PIN.toCharArray());
        assertTrue(get("/status").body().contains("\"pinVerified\":true"));
        // The body has no pin field, so the signatures below can only succeed with the stored PIN.
        String requestBody = "{\"challenge\":\""
                + Base64.getEncoder().encodeToString("kayitli-pin".getBytes()) + "\"}";
        // Signs twice to show that the stored PIN is still there after the first use.
        for (int i = 0; i < 2; i++) {
            HttpResponse<String> response = post("/sign", requestBody);
            assertEquals(200, response.statusCode(), "Yanıt: " + response.body());
            assertTrue(response.body().contains("signature"), "Yanıt: " + response.body());
        }

        // After clearing, the same PIN-less body must fail with 400 and the "PIN gerekli" message.
        server.getEsignHandler().clearVerifiedPin();
        HttpResponse<String> response = post("/sign", requestBody);
        assertEquals(400, response.statusCode());
        assertTrue(response.body().contains("PIN gerekli"), "Yanıt: " + response.body());
    }

    @Test
    @Order(7)
    @DisplayName("7) İzinsiz origin 403 almalı, izinli origin CORS başlığı almalı")
    void originCheck() throws Exception {
        // An Origin that is not on the server's allowed list must be refused with 403. The allowed
        // localhost origin must get 200 and be echoed back in Access-Control-Allow-Origin.
        HttpResponse<String> refused = httpClient.send(HttpRequest.newBuilder(URI.create(BASE_URL + "/status"))
                .header("Origin", "https://evil.example").build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(403, refused.statusCode());

        HttpResponse<String> allowed = httpClient.send(HttpRequest.newBuilder(URI.create(BASE_URL + "/status"))
                .header("Origin", "http://localhost").build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, allowed.statusCode());
        assertEquals("http://localhost", allowed.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
    }

    @Test
    @Order(8)
    @DisplayName("8) İmza limitini dolduran adres 429 almalı")
    void signRateLimit() throws Exception {
        String ip = "127.0.0.2";
        for (int i = 0; i < 30; i++) RateLimiter.isSignAllowed(ip);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 7777, InetAddress.getByName(ip), 0)) {
            socket.getOutputStream().write(
                    "POST /sign HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 2\r\n\r\n{}".getBytes());
            // Only the status line is read; the spaces around 429 make the check match the status
            // code field.
            String statusLine = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            assertTrue(statusLine.contains(" 429 "), statusLine);
        }
    }

    private HttpResponse<String> get(String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(BASE_URL + path))
                .GET()
                .build();
        return httpClient.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> post(String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(BASE_URL + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        return httpClient.send(request, HttpResponse.BodyHandlers.ofString());
    }
}
