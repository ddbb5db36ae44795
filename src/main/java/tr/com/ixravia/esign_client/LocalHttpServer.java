/*
 * Runs a JSON HTTP service on port 7777 that only this machine can reach, backed by an
 * EsignHandler built from the given library path. Every request passes through handle, in this
 * order: a present Origin must be whitelisted and is echoed in CORS headers, the caller's IP is
 * rate limited, OPTIONS gets an empty 204, and method plus path selects the status, certificate or
 * sign call. Handler results are JSON strings, and sendResult maps any that has an error field to
 * 400. stop also cleans up the handler, but only after a successful start.
 */
package tr.com.ixravia.esign_client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Web sayfalarının çağırdığı yerel HTTP API'si: yalnızca 127.0.0.1:7777 üzerinde dinler.
 */
public class LocalHttpServer {

	private static final int PORT = 7777;

	private final EsignHandler esignHandler;
	private final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Null before start and after stop; stop checks this so a second call does nothing.
	 */
	private HttpServer server;

	public LocalHttpServer(String pkcs11LibPath) throws Exception {
		this.esignHandler = new EsignHandler(pkcs11LibPath);
	}

	public EsignHandler getEsignHandler() {
		return esignHandler;
	}

	public synchronized void start() throws IOException {
		// Backlog 0 lets the system pick the queue length; if the port is taken, the IOException
		// reaches the caller.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/", this::handle);
		server.start();
		AppLogger.info("✔ E-İmza servisi başlatıldı: http://127.0.0.1:" + PORT);
	}

	public synchronized void stop() {
		if (server == null) return;
		server.stop(0);
		server = null;
		esignHandler.cleanup();
		AppLogger.info("E-İmza servisi durduruldu.");
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
			String origin = exchange.getRequestHeaders().getFirst("Origin");
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();

			// Without an Origin header the whitelist is skipped and no CORS headers are added.
			if (origin != null) {
				if (!OriginWhitelist.isAllowed(origin)) {
					AppLogger.warn("İzin verilmeyen origin reddedildi: " + origin);
					send(exchange, 403, error("Bu origin için erişim izni yok."));
					return;
				}
				Headers headers = exchange.getResponseHeaders();
				headers.set("Access-Control-Allow-Origin", origin);
				headers.set("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
				headers.set("Access-Control-Allow-Headers", "Content-Type");
			}

			// Counted after the origin check and before OPTIONS, so preflight requests use up the
			// general limit too.
			if (!RateLimiter.isAllowed(ip)) {
				AppLogger.warn("İstek limiti aşıldı: " + ip);
				send(exchange, 429, error("Çok fazla istek. Lütfen bir dakika sonra tekrar deneyin."));
				return;
			}

			if ("OPTIONS".equals(method)) {
				// Length -1 means the response has no body.
				exchange.sendResponseHeaders(204, -1);
				return;
			}

			// Exact match on method and path, so a request such as POST /status ends in 404.
			switch (method + " " + path) {
				case "GET /status" -> send(exchange, 200, esignHandler.getStatus());
				case "GET /certificate" -> {
					// queryParam URL-decodes the value, so pin=12%2B3 arrives as 12+3.
					String pin = queryParam(exchange.getRequestURI().getRawQuery(), "pin");
					if (pin == null || pin.isEmpty()) {
						send(exchange, 400, error("PIN gerekli."));
					} else {
						sendResult(exchange, esignHandler.getCertificateInfo(pin.toCharArray()));
					}
				}
				case "POST /sign" -> {
					if (!RateLimiter.isSignAllowed(ip)) {
						AppLogger.warn("İmza limiti aşıldı: " + ip);
						send(exchange, 429, error("Çok fazla imza isteği. Lütfen bir dakika sonra tekrar deneyin."));
						return;
					}
					String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
					String result = esignHandler.signChallenge(body);
					// Read after this request was counted, so it shows what is left for the next
					// ones.
					exchange.getResponseHeaders().set("X-RateLimit-Remaining",
						String.valueOf(RateLimiter.remainingSignAttempts(ip)));
					sendResult(exchange, result);
				}
				default -> send(exchange, 404, error("Bulunamadı: " + path));
			}
		} catch (Exception e) {
			AppLogger.error("İstek işlenemedi", e);
			// getResponseCode stays -1 until headers are sent, and a second sendResponseHeaders
			// would fail.
			if (exchange.getResponseCode() == -1) send(exchange, 500, error("İstek işlenemedi."));
		} finally {
			exchange.close();
		}
	}

	private String queryParam(String query, String name) {
		if (query == null) return null;
		for (String pair : query.split("&")) {
			// Matching on the name plus = keeps pinx=1 from counting as pin.
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private void sendResult(HttpExchange exchange, String json) throws IOException {
		// A result like {"error":"..."} becomes 400; malformed JSON throws here and becomes a 500
		// in handle.
		send(exchange, mapper.readTree(json).has("error") ? 400 : 200, json);
	}

	private void send(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		// The length is in bytes, because non-ASCII letters such as ş take more than one UTF-8
		// byte.
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	private String error(String message) throws IOException {
		return mapper.writeValueAsString(mapper.createObjectNode().put("error", message));
	}
}
