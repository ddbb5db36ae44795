/*
 * Turns smart card operations into JSON strings for callers: a status report, the chosen
 * certificate's details, and a signature over a Base64 challenge. It wraps one SmartCardAgent and
 * serializes card work through synchronized methods. The certificate and sign methods each open a
 * session on the first slot, pick a certificate by key usage and SERIALNUMBER, and close the
 * session and zero the PIN array in finally blocks. A PIN cached through setVerifiedPin lets later
 * sign requests omit it; the cache is dropped when a status check finds no card, and on cleanup.
 * Failures come back as {"error": message} objects, not as exceptions.
 */
package tr.com.ixravia.esign_client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.objects.PrivateKey;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class EsignHandler {

	private final SmartCardAgent agent;
	private final ObjectMapper mapper = new ObjectMapper();
	private SecurePin securePin = null;
	private boolean pinVerified = false;

	public EsignHandler(String pkcs11LibPath) throws Exception {
		this.agent = new SmartCardAgent(pkcs11LibPath);
	}

	public SmartCardAgent getAgent() {
		return agent;
	}

	public boolean isPinVerified() {
		// All three must hold: the flag is set, a SecurePin is stored, and it has not been
		// destroyed.
		return pinVerified && securePin != null && !securePin.isDestroyed();
	}

	/**
	 * Stores the PIN as verified without contacting the card; any earlier SecurePin is destroyed
	 * first.
	 */
	public void setVerifiedPin(char[] pin) throws Exception {
		clearVerifiedPin();
		this.securePin = new SecurePin(pin);
		this.pinVerified = true;
		AppLogger.info("PIN doğrulandı ve güvenli belleğe alındı.");
	}

	public void clearVerifiedPin() {
		if (securePin != null) {
			securePin.destroy();
			securePin = null;
		}
		pinVerified = false;
		AppLogger.debug("PIN temizlendi.");
	}

	public synchronized String getStatus() {
		try {
			Slot[] slots = agent.getSlots();
			boolean cardPresent = slots != null && slots.length > 0;
			// Taking the card out drops the cached PIN, so the next sign request needs a PIN
			// again.
			if (!cardPresent) {
				clearVerifiedPin();
			}
			ObjectNode response = mapper.createObjectNode();
			response.put("status", "ok");
			response.put("version", VersionChecker.CURRENT_VERSION);
			response.put("cardPresent", cardPresent);
			response.put("pinVerified", isPinVerified());
			return mapper.writeValueAsString(response);
		} catch (Exception e) {
			// Even on failure the status stays "ok", with card and PIN both reported false; the
			// last-resort literal below has no version field.
			AppLogger.error("Status alınamadı", e);
			try {
				ObjectNode response = mapper.createObjectNode();
				response.put("status", "ok");
				response.put("version", VersionChecker.CURRENT_VERSION);
				response.put("cardPresent", false);
				response.put("pinVerified", false);
				return mapper.writeValueAsString(response);
			} catch (Exception ex) {
				return "{\"status\":\"ok\",\"cardPresent\":false,\"pinVerified\":false}";
			}
		}
	}

	/**
	 * The caller's pin array is wiped in finally, so its contents are gone after this call
	 * returns.
	 */
	public synchronized String getCertificateInfo(char[] pin) {
		Session session = null;
		try {
			Slot[] slots = agent.getSlots();
			if (slots.length == 0) {
				return error("Kart okuyucu bulunamadı.");
			}

			// Only the first slot is used, even when several are returned.
			session = agent.openSessionWithPin(slots[0], pin, false);
			List<X509Certificate> certs = agent.getCertificates(session);

			if (certs.isEmpty()) {
				return error("Kartta sertifika bulunamadı.");
			}

			for (int i = 0; i < certs.size(); i++) {
				AppLogger.info("Sertifika " + i + ": " + certs.get(i).getSubjectDN().getName());
				AppLogger.info("  KeyUsage: " + Arrays.toString(certs.get(i).getKeyUsage()));
			}

			X509Certificate cert = selectBestCertificate(certs);
			if (cert == null) {
				return error("Uygun sertifika bulunamadı.");
			}

			String subject = cert.getSubjectDN().getName();
			String tcKimlikNo = parseTcKimlikNo(subject);

			ObjectNode response = mapper.createObjectNode();
			response.put("subject", subject);
			response.put("tcKimlikNo", tcKimlikNo);
			response.put("issuer", cert.getIssuerDN().getName());
			response.put("validFrom", cert.getNotBefore().toString());
			response.put("validTo", cert.getNotAfter().toString());
			response.put("serialNumber", cert.getSerialNumber().toString());
			return mapper.writeValueAsString(response);

		} catch (RuntimeException e) {
			AppLogger.error("Sertifika okuma hatası (Runtime)", e);
			return error(e.getMessage());
		} catch (Exception e) {
			AppLogger.error("Sertifika okunamadı", e);
			return error("Sertifika okunamadı: " + e.getMessage());
		} finally {
			if (session != null) {
				agent.closeSession(session);
			}
			Arrays.fill(pin, '\0');
		}
	}

	/**
	 * İmza için en uygun sertifikayı seçer.
	 */
	private X509Certificate selectBestCertificate(List<X509Certificate> certs) {
		// Önce tüm sertifikaları logla
		for (X509Certificate cert : certs) {
			AppLogger.info("Algoritma: " + cert.getPublicKey().getAlgorithm());
			AppLogger.info("Subject: " + cert.getSubjectDN().getName());
			AppLogger.info("Issuer: " + cert.getIssuerDN().getName());
		}

		// 1. digitalSignature + nonRepudiation olan ve TC kimlik no'su olan
		for (X509Certificate cert : certs) {
			// In X.509 KeyUsage order, index 0 is digitalSignature and index 1 is nonRepudiation;
			// a certificate passes this tier only if both are set and its subject has a
			// SERIALNUMBER.
			boolean[] keyUsage = cert.getKeyUsage();
			if (keyUsage != null && keyUsage.length > 1
					&& keyUsage[0] && keyUsage[1]) {
				String tc = parseTcKimlikNo(cert.getSubjectDN().getName());
				if (!tc.isEmpty()) {
					AppLogger.info("Seçilen sertifika (digitalSignature+nonRepudiation+TC): "
						+ cert.getSubjectDN().getName());
					return cert;
				}
			}
		}

		// 2. TC kimlik no'su olan (herhangi bir key usage)
		for (X509Certificate cert : certs) {
			// Example: for certs [A: no key usage, SERIALNUMBER=12345; B: digitalSignature and
			// nonRepudiation, no SERIALNUMBER], neither passes tier 1, and A is returned here.
			String tc = parseTcKimlikNo(cert.getSubjectDN().getName());
			if (!tc.isEmpty()) {
				AppLogger.info("Seçilen sertifika (TC): " + cert.getSubjectDN().getName());
				return cert;
			}
		}

		// 3. Hiç birinde TC yoksa ilkini al (fallback)
		AppLogger.info("Seçilen sertifika (ilk): " + certs.get(0).getSubjectDN().getName());
		// Both callers return early on an empty list, so get(0) always has an element here and
		// this method never returns null.
		return certs.get(0);
	}

	public synchronized String signChallenge(String requestBody) {
		Session session = null;
		char[] pin = null;
		try {
			// Malformed JSON throws a checked Jackson exception, which the generic Exception
			// branch answers.
			JsonNode body = mapper.readTree(requestBody);
			if (!body.has("challenge")) {
				return error("'challenge' alanı zorunlu.");
			}
			// An invalid Base64 string throws IllegalArgumentException, which is handled by the
			// RuntimeException branch and returned as its message.
			byte[] challenge = Base64.getDecoder().decode(body.get("challenge").asText());
			AppLogger.debug("/sign isteği alındı. Challenge boyutu: " + challenge.length + " byte");

			// A non-empty pin in the request takes priority over the cached one.
			if (body.has("pin") && !body.get("pin").asText().isEmpty()) {
				pin = body.get("pin").asText().toCharArray();
			} else if (isPinVerified()) {
				// The array obtained here is zeroed in finally, just like a PIN taken from the
				// request.
				pin = securePin.getPin();
			} else {
				return error("PIN gerekli. Önce uygulamadan PIN doğrulaması yapın.");
			}

			Slot[] slots = agent.getSlots();
			if (slots.length == 0) {
				return error("Kart okuyucu bulunamadı.");
			}

			// Logs the first slot's mechanisms before logging in.
			agent.logSlotMechanisms(slots[0]);

			session = agent.openSessionWithPin(slots[0], pin, false);
			List<X509Certificate> certs = agent.getCertificates(session);
			if (certs.isEmpty()) {
				return error("Kartta sertifika bulunamadı.");
			}

			X509Certificate cert = selectBestCertificate(certs);
			if (cert == null) {
				return error("Uygun sertifika bulunamadı.");
			}

			// The key is looked up from the session alone; the selected certificate only supplies
			// the returned certificate and tcKimlikNo.
			PrivateKey privateKey = agent.findPrivateKey(session);

			byte[] signature = agent.sign(session, privateKey, challenge);

			String tcKimlikNo = parseTcKimlikNo(cert.getSubjectDN().getName());
			String certBase64 = Base64.getEncoder().encodeToString(cert.getEncoded());
			String sigBase64 = Base64.getEncoder().encodeToString(signature);

			ObjectNode response = mapper.createObjectNode();
			response.put("signature", sigBase64);
			response.put("certificate", certBase64);
			response.put("tcKimlikNo", tcKimlikNo);
			AppLogger.info("İmza başarılı. TC: " + tcKimlikNo
				+ " | Sertifika: " + cert.getSubjectDN().getName());
			return mapper.writeValueAsString(response);

		} catch (RuntimeException e) {
			AppLogger.error("İmzalama hatası (Runtime): " + e.getMessage(), e);
			return error(e.getMessage());
		} catch (Exception e) {
			AppLogger.error("İmzalama başarısız", e);
			return error("İmzalama başarısız: " + e.getMessage());
		} finally {
			if (session != null) {
				agent.closeSession(session);
			}
			if (pin != null) {
				Arrays.fill(pin, '\0');
			}
		}
	}

	/**
	 * Destroys the cached PIN before the agent finalizes the PKCS#11 module.
	 */
	public void cleanup() {
		clearVerifiedPin();
		agent.finalizeModule();
	}

	/**
	 * Example: "CN=Test User, SERIALNUMBER=12345, C=TR" splits on commas, and the trimmed
	 * "SERIALNUMBER=12345" gives "12345". A subject with no such part gives "".
	 */
	private String parseTcKimlikNo(String subjectDN) {
		for (String part : subjectDN.split(",")) {
			part = part.trim();
			if (part.startsWith("SERIALNUMBER=")) {
				return part.substring("SERIALNUMBER=".length()).trim();
			}
		}
		return "";
	}

	/**
	 * Also logs the message at WARN, so every error response shows in the log.
	 */
	private String error(String message) {
		AppLogger.warn("API error: " + message);
		try {
			ObjectNode node = mapper.createObjectNode();
			node.put("error", message);
			return mapper.writeValueAsString(node);
		} catch (Exception e) {
			return "{\"error\":\"" + message + "\"}";
		}
	}
}
