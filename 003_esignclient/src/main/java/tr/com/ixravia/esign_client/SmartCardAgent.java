package tr.com.ixravia.esign_client;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.ECPrivateKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.PKCS11Object;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * PKCS#11 akıllı kart işlemleri — IAIK PKCS#11 Wrapper tabanlı.
 */
public class SmartCardAgent {

    // java.lang.Module ile çakışmaması için tam ad kullanılıyor
    private final iaik.pkcs.pkcs11.Module pkcs11Module;

    // ──────────────────────────────────────────────────────────────
    // 1. Modülü başlat
    // ──────────────────────────────────────────────────────────────

    /**
     * @param pkcs11LibPath örn. "C:\\Windows\\System32\\akisp11.dll"
     *                      ya da "/opt/akis/lib/libakisp11.so"
     */
    public SmartCardAgent(String pkcs11LibPath) throws Exception {
        AppLogger.info("PKCS#11 modülü yükleniyor: " + pkcs11LibPath);
        pkcs11Module = iaik.pkcs.pkcs11.Module.getInstance(pkcs11LibPath);

        try {
            // initialize sadece ilk çağrıda — ikinci kez çağrılırsa hata verir
            pkcs11Module.initialize(null);
            AppLogger.info("PKCS#11 modülü initialize edildi.");
        } catch (TokenException e) {
            // The string match on the message is the only check. A module already initialized in
            // this process, for example by an earlier instance on the same library, is accepted
            // with a warning. Every other TokenException propagates out of the constructor.
            if (e.getMessage().contains("CKR_CRYPTOKI_ALREADY_INITIALIZED")) {
                AppLogger.warn("PKCS#11 modülü zaten initialize edilmiş.");
            } else {
                throw e;
            }
        }
    }

    // ──────────────────────────────────────────────────────────────
    // 2. Slot (kart yuvası) listesi
    // ──────────────────────────────────────────────────────────────

    /**
     * Tokenı takılı olan slotları döner.
     */
    public synchronized Slot[] getSlots() throws TokenException {
        // The array can be empty when no token is inserted. Callers must check its length.
        Slot[] slots = pkcs11Module.getSlotList(true); // true = sadece token takılı olanlar
        AppLogger.debug("Slot sayısı: " + slots.length);
        return slots;
    }

    // ──────────────────────────────────────────────────────────────
    // 3. Session aç + PIN girişi
    // ──────────────────────────────────────────────────────────────

    /**
     * Slot'tan session açar ve PIN ile login yapar.
     *
     * @param slot      getSlots() ile alınan slot
     * @param pin       tokenin PIN'i
     * @param readWrite session yazılabilir mi açılsın
     */
    public Session openSessionWithPin(Slot slot, char[] pin, boolean readWrite)
            throws TokenException {

        Token token = slot.getToken();

        // The first argument requests a serial session. A read-only session, with readWrite false,
        // is enough for login, reading objects and signing.
        Session session = token.openSession(true, readWrite, null, null);
        //                                  ^serial ^rw       ^app  ^notify

        try {
            // Zaten login olunmuş olabilir — bu durumda login hata verir
            session.login(true, pin);
            AppLogger.info("PIN ile login başarılı. Slot: " + slot.getSlotID());
        } catch (TokenException e) {
            // The session is closed on every failure except "already logged in". In that one case
            // it is kept and returned below as a usable, authenticated session.
            if (!e.getMessage().contains("CKR_USER_ALREADY_LOGGED_IN")) closeSession(session);
            if (e.getMessage().contains("CKR_USER_ALREADY_LOGGED_IN")) {
                AppLogger.debug("Zaten login, devam ediliyor.");
            } else if (e.getMessage().contains("CKR_PIN_INCORRECT")) {
                throw new RuntimeException("PIN yanlış", e);
            } else if (e.getMessage().contains("CKR_PIN_LOCKED")) {
                throw new RuntimeException("PIN kilitli — kart bloke!", e);
            } else {
                throw e;
            }
        }

        return session;
    }

    // ──────────────────────────────────────────────────────────────
    // 4. Session kapat
    // ──────────────────────────────────────────────────────────────

    public void closeSession(Session session) {
        // Close errors are only logged, so this can be called from error paths such as the login
        // failure handling without masking the original exception.
        try {
            session.closeSession();
            AppLogger.debug("Session kapatıldı.");
        } catch (TokenException e) {
            AppLogger.error("Session kapatma hatası", e);
        }
    }

    // ──────────────────────────────────────────────────────────────
    // 5. Sertifikaları oku
    // ──────────────────────────────────────────────────────────────

    /**
     * Karttan tüm X.509 sertifikalarını okur.
     * PKCS#11 attribute olarak çeker, Java X509Certificate'e dönüştürür.
     */
    public List<X509Certificate> getCertificates(Session session) throws Exception {
        List<X509Certificate> certs = new ArrayList<>();

        // Sertifika template — sadece X509 public key certificate arıyoruz
        X509PublicKeyCertificate certTemplate = new X509PublicKeyCertificate();

        session.findObjectsInit(certTemplate);
        try {
            PKCS11Object[] objs;
            // This fetches one object per call until an empty array ends the search.
            // findObjectsFinal in the finally block must run, because PKCS#11 allows only one
            // active find operation per session.
            while ((objs = session.findObjects(1)).length > 0) {
                X509PublicKeyCertificate pkcs11Cert = (X509PublicKeyCertificate) objs[0];

                // Sertifika verisini al (DER format)
                byte[] der = pkcs11Cert.getValue().getByteArrayValue();

                // Java X509Certificate'e dönüştür
                CertificateFactory cf =
                    CertificateFactory.getInstance("X.509");
                X509Certificate cert = (X509Certificate) cf.generateCertificate(
                    new ByteArrayInputStream(der)
                );
                certs.add(cert);
            }
        } finally {
            session.findObjectsFinal();
        }

        AppLogger.info("Karttan " + certs.size() + " sertifika okundu.");
        return certs;
    }

    // ──────────────────────────────────────────────────────────────
    // 6. Private key bul
    // ──────────────────────────────────────────────────────────────

    /**
     * Session'dan imzalama için private key nesnesi alır.
     * RSA veya EC private key'i otomatik tespit eder.
     */
    public PrivateKey findPrivateKey(Session session) throws Exception {

        // Önce RSA dene
        try {
            RSAPrivateKey rsaTemplate = new RSAPrivateKey();
            // Only the first match is returned. The search order is RSA, then EC, then any private
            // key. On a card with several keys, the token's object order decides which one is
            // used.
            session.findObjectsInit(rsaTemplate);
            try {
                PKCS11Object[] objs = session.findObjects(1);
                if (objs.length > 0) {
                    AppLogger.info("RSA private key bulundu.");
                    return (RSAPrivateKey) objs[0];
                }
            } finally {
                session.findObjectsFinal();
            }
        } catch (Exception e) {
            AppLogger.warn("RSA key arama başarısız: " + e.getMessage());
        }

        // Sonra EC dene
        try {
            ECPrivateKey ecTemplate = new ECPrivateKey();
            session.findObjectsInit(ecTemplate);
            try {
                PKCS11Object[] objs = session.findObjects(1);
                if (objs.length > 0) {
                    AppLogger.info("EC private key bulundu.");
                    return (ECPrivateKey) objs[0];
                }
            } finally {
                session.findObjectsFinal();
            }
        } catch (Exception e) {
            AppLogger.warn("EC key arama başarısız: " + e.getMessage());
        }

        // Son çare: genel private key template
        PrivateKey genericTemplate = new PrivateKey();
        session.findObjectsInit(genericTemplate);
        try {
            PKCS11Object[] objs = session.findObjects(1);
            if (objs.length > 0) {
                AppLogger.info("Generic private key bulundu: " + objs[0].getClass().getName());
                return (PrivateKey) objs[0];
            }
        } finally {
            session.findObjectsFinal();
        }

        throw new Exception("Private key bulunamadı!");
    }

    // ──────────────────────────────────────────────────────────────
    // 7. İmzala
    // ──────────────────────────────────────────────────────────────

    /**
     * PKCS#11 session üzerinden imzalama.
     * Private key karta gömülü — dışarı çıkmıyor.
     *
     * @param session    açık PKCS#11 session
     * @param privateKey findPrivateKey() ile alınan key
     * @param data       imzalanacak byte'lar
     * @return           imza byte'ları
     */
    public byte[] sign(Session session, Key privateKey, byte[] data)
            throws TokenException {

        Mechanism mechanism;

        // Any key that is not an ECPrivateKey, including a generic PrivateKey, gets CKM_RSA_PKCS.
        if (privateKey instanceof ECPrivateKey) {
            // CKM_ECDSA
            mechanism = Mechanism.get(4161L);
            AppLogger.info("ECDSA ile imzalanıyor.");
        } else {
            // CKM_RSA_PKCS (PKCS#1 v1.5)
            mechanism = Mechanism.get(1L);
            AppLogger.info("RSA ile imzalanıyor.");
        }
        // For example, the ECDSA code 4161 logs as "0x1041", and the RSA code logs as "0x1".
        AppLogger.debug("Mekanizma: 0x" + Long.toHexString(mechanism.getMechanismCode()));

        // signInit → signUpdate → signFinal veya tek seferde sign()
        session.signInit(mechanism, privateKey);

        // Tek seferlik imzalama
        byte[] sig = session.sign(data);
        // For RSA the length equals the modulus, for example 256 bytes for a 2048-bit key. For
        // ECDSA it is twice the field size, for example 64 bytes for P-256.
        AppLogger.debug("İmza boyutu: " + sig.length + " byte");
        return sig;
    }

    // ──────────────────────────────────────────────────────────────
    // 8. Modülü kapat
    // ──────────────────────────────────────────────────────────────

    /**
     * Uygulama kapanırken çağır.
     */
    public void finalizeModule() {
        try {
            // This finalizes the whole module for every user in the process, so call it only after
            // all sessions are closed. Failures are logged and not thrown.
            pkcs11Module.finalize(null);
            AppLogger.info("PKCS#11 modülü finalize edildi.");
        } catch (Exception e) {
            AppLogger.warn("Modül finalize edilemedi (muhtemelen zaten uninitialized): " + e.getMessage());
        }
    }

    // ──────────────────────────────────────────────────────────────
    // Yardımcı: slot mechanismlerini logla (debug için)
    // ──────────────────────────────────────────────────────────────

    public void logSlotMechanisms(Slot slot) {
        try {
            Token token = slot.getToken();
            Mechanism[] mechs = token.getMechanismList();
            AppLogger.info("Slot " + slot.getSlotID() + " mekanizmaları (" + mechs.length + " adet):");
            for (Mechanism m : mechs) {
                long code = m.getMechanismCode();
                String name = mechanismName(code);
                AppLogger.info("  0x" + Long.toHexString(code) + " " + name);
            }
        } catch (Exception e) {
            AppLogger.error("Mekanizma listesi alınamadı", e);
        }
    }

    // PKCS#11 mekanizma kodlarını okunur ada çevirir
    private String mechanismName(long code) {
        // The codes used in sign() must stay listed here so their logs stay readable. Any code not
        // listed is reported as UNKNOWN.
        if (code == 1L)      return "CKM_RSA_PKCS";
        if (code == 6L)      return "CKM_SHA1_RSA_PKCS";
        if (code == 64L)     return "CKM_SHA256_RSA_PKCS";
        if (code == 65L)     return "CKM_SHA384_RSA_PKCS";
        if (code == 66L)     return "CKM_SHA512_RSA_PKCS";
        if (code == 3L)      return "CKM_RSA_X_509";
        if (code == 4161L)   return "CKM_ECDSA";
        if (code == 4162L)   return "CKM_ECDSA_SHA1";
        if (code == 4164L)   return "CKM_ECDSA_SHA256";
        if (code == 4165L)   return "CKM_ECDSA_SHA384";
        if (code == 4166L)   return "CKM_ECDSA_SHA512";
        if (code == 4226L)   return "CKM_AES_CBC";
        return "UNKNOWN";
    }

    // ──────────────────────────────────────────────────────────────
    // Test / örnek kullanım
    // ──────────────────────────────────────────────────────────────

    public static void main(String[] args) throws Exception {

        // Windows AKIS driver yolu
        String dllPath = "C:\\Windows\\System32\\akisp11.dll";

        char[] pin = "123456".toCharArray(); // GERÇEK PIN isteyin veya JPasswordField kullanın

        SmartCardAgent agent = new SmartCardAgent(dllPath);

        Slot[] slots = agent.getSlots();
        if (slots.length == 0) {
            throw new RuntimeException("Token takılı değil!");
        }

        // Tüm slotları dolaş
        for (Slot slot : slots) {
            AppLogger.info("Slot: " + slot.getSlotID());

            // Session aç
            Session session = agent.openSessionWithPin(slot, pin, false);

            // Sertifikaları listele
            List<X509Certificate> certs = agent.getCertificates(session);
            for (X509Certificate cert : certs) {
                AppLogger.info("Sertifika: " + cert.getSubjectDN());
            }

            // Each slot's session is closed before the next slot is opened.
            agent.closeSession(session);
        }

        // Temizlik
        agent.finalizeModule();
    }
}
