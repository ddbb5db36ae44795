/*
 * Drives a PKCS#11 token through the IAIK wrapper: the constructor loads and initializes the
 * native library, then callers list slots that hold a token, open a session with a PIN login, read
 * certificates or find a private key, sign, close the session and finally finalize the module. One
 * agent holds the loaded module, and every later call goes through it. Search calls pair each
 * findObjectsInit with findObjectsFinal, because a session allows only one active object search at
 * a time. Errors from the token arrive as TokenException and are classified by the CKR code text
 * in their message.
 */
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
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class SmartCardAgent {

    private final iaik.pkcs.pkcs11.Module pkcs11Module;

    /**
     * @param pkcs11LibPath Windows: "C:\\Windows\\System32\\akisp11.dll"
     */
    public SmartCardAgent(String pkcs11LibPath) throws Exception {
        AppLogger.info("PKCS#11 modülü yükleniyor: " + pkcs11LibPath);
        this.pkcs11Module = iaik.pkcs.pkcs11.Module.getInstance(pkcs11LibPath);
        // The module may already be initialized in this process, for example by an earlier agent,
        // so that one error is logged and tolerated while any other error propagates.
        try {
            this.pkcs11Module.initialize(null);
            AppLogger.info("PKCS#11 modülü initialize edildi.");
        } catch (TokenException e) {
            if (e.getMessage().contains("CKR_CRYPTOKI_ALREADY_INITIALIZED")) {
                AppLogger.warn("PKCS#11 modülü zaten initialize edilmiş.");
            } else {
                throw e;
            }
        }
    }

    // ── Slot listesi ──────────────────────────────────────────────
    public synchronized Slot[] getSlots() throws TokenException {
        // Passing true asks only for slots that currently hold a token, so an empty array means no
        // card is inserted.
        Slot[] slots = this.pkcs11Module.getSlotList(true);
        AppLogger.debug("Slot sayısı: " + slots.length);
        return slots;
    }

    // ── Oturum aç ─────────────────────────────────────────────────
    /**
     * PIN_INCORRECT ve PIN_LOCKED için özel mesajlı RuntimeException fırlatıyor.
     */
    public Session openSessionWithPin(Slot slot, char[] pin, boolean readWrite) throws TokenException {
        Token token = slot.getToken();
        // The first argument requests a serial session, which PKCS#11 requires. The read-write
        // flag is passed through from the caller.
        Session session = token.openSession(true, readWrite, null, null);
        try {
            // Passing true logs in as the normal user rather than the security officer.
            session.login(true, pin);
            AppLogger.info("PIN ile login başarılı. Slot: " + slot.getSlotID());
        } catch (TokenException e) {
            // Login state is shared by every session on the token, so "already logged in" keeps
            // and returns the session. Every other failure closes it first, so the caller never
            // receives a session it must clean up after a failed login.
            if (!e.getMessage().contains("CKR_USER_ALREADY_LOGGED_IN")) closeSession(session);
            if (e.getMessage().contains("CKR_USER_ALREADY_LOGGED_IN")) {
                AppLogger.debug("Zaten login, devam ediliyor.");
            } else if (e.getMessage().contains("CKR_PIN_INCORRECT")) {
                // Wrong and locked PINs become RuntimeExceptions with readable messages, while
                // other token errors are rethrown unchanged as TokenException.
                throw new RuntimeException("PIN yanlış", e);
            } else if (e.getMessage().contains("CKR_PIN_LOCKED")) {
                throw new RuntimeException("PIN kilitli — kart bloke!", e);
            } else {
                throw e;
            }
        }
        return session;
    }

    // ── Oturum kapat ──────────────────────────────────────────────
    public void closeSession(Session session) {
        try {
            session.closeSession();
            AppLogger.debug("Session kapatıldı.");
        } catch (TokenException e) {
            AppLogger.error("Session kapatma hatası", e);
        }
    }

    // ── Sertifikaları oku ─────────────────────────────────────────
    public List<X509Certificate> getCertificates(Session session) throws Exception {
        List<X509Certificate> certs = new ArrayList<>();
        // A template with no attributes set matches every X.509 certificate object on the token.
        X509PublicKeyCertificate certTemplate = new X509PublicKeyCertificate();
        session.findObjectsInit(certTemplate);
        try {
            PKCS11Object[] objs;
            // Fetches one object per call until an empty array ends the search, so the result is
            // empty rather than an error when the card holds no certificates.
            while ((objs = session.findObjects(1)).length > 0) {
                X509PublicKeyCertificate pkcs11Cert = (X509PublicKeyCertificate) objs[0];
                // The CKA_VALUE attribute holds the DER encoding, which the standard X.509 factory
                // parses into a Java certificate.
                byte[] der = pkcs11Cert.getValue().getByteArrayValue();
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
                certs.add(cert);
            }
        } finally {
            // Runs even when parsing fails, so the search is closed and later searches on the same
            // session can start.
            session.findObjectsFinal();
        }
        AppLogger.info("Karttan " + certs.size() + " sertifika okundu.");
        return certs;
    }

    // ── Private key bul (RSA veya EC) ─────────────────────────────
    public PrivateKey findPrivateKey(Session session) throws Exception {
        // Önce RSA dene
        try {
            // Searches in the fixed order RSA, EC, generic and returns the first match. Any
            // failure in the RSA and EC attempts is only logged so the next type is tried, but
            // errors from the generic search propagate.
            RSAPrivateKey rsaTemplate = new RSAPrivateKey();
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

        // Generic dene
        PrivateKey genericTemplate = new PrivateKey();
        // Catches private keys of any other key type. Such a key, or an unrecognized one, later
        // signs with the RSA mechanism.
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

        // Reached only when all three searches find nothing.
        throw new Exception("Private key bulunamadı!");
    }

    // ── İmzala ────────────────────────────────────────────────────
    public byte[] sign(Session session, Key privateKey, byte[] data)
            throws TokenException {

        // Key tipine göre mekanizma seç
        Mechanism mechanism;
        // Both mechanisms sign the given bytes without hashing them, so the caller must pass a
        // digest. For RSA, that digest normally needs its DigestInfo encoding, because
        // CKM_RSA_PKCS adds only PKCS#1 v1.5 padding.
        if (privateKey instanceof ECPrivateKey) {
            // EC için CKM_ECDSA kullan (hash dışarıda alınıyor)
            mechanism = Mechanism.get(PKCS11Constants.CKM_ECDSA);
            AppLogger.info("ECDSA ile imzalanıyor.");
        } else {
            // RSA için CKM_RSA_PKCS kullan
            mechanism = Mechanism.get(PKCS11Constants.CKM_RSA_PKCS);
            AppLogger.info("RSA ile imzalanıyor.");
        }

        AppLogger.debug("Mekanizma: 0x" + Long.toHexString(mechanism.getMechanismCode()));
        // signInit must precede sign on the same session, and only one signing operation can be
        // active per session at a time.
        session.signInit(mechanism, privateKey);
        // A CKM_ECDSA signature comes back as raw r followed by s, for example 64 bytes on a
        // 256-bit curve. A CKM_RSA_PKCS signature is as long as the key modulus.
        byte[] signature = session.sign(data);
        AppLogger.debug("İmza boyutu: " + signature.length + " byte");
        return signature;
    }

    // ── Module finalize ───────────────────────────────────────────
    public void finalizeModule() {
        try {
            // After this, no session or slot from this module can be used. Failures are logged,
            // not thrown, so shutdown paths can call it unconditionally.
            this.pkcs11Module.finalize(null);
            AppLogger.info("PKCS#11 modülü finalize edildi.");
        } catch (Exception e) {
            // Modül zaten finalize edilmişse hata yalnızca loglanır
            AppLogger.warn("Modül finalize edilemedi (muhtemelen zaten uninitialized): " + e.getMessage());
        }
    }

    // ── Mekanizma listesini logla (debug) ─────────────────────────
    public void logSlotMechanisms(Slot slot) {
        try {
            Token token = slot.getToken();
            // Logs every mechanism the token reports, and any error is logged instead of thrown,
            // because this output is diagnostic only.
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

    /**
     * Names only the listed RSA, ECDSA and AES constants, and any other code prints as UNKNOWN
     * with its hex value beside it.
     */
    private String mechanismName(long code) {
        if (code == PKCS11Constants.CKM_RSA_PKCS) return "CKM_RSA_PKCS";
        if (code == PKCS11Constants.CKM_SHA1_RSA_PKCS) return "CKM_SHA1_RSA_PKCS";
        if (code == PKCS11Constants.CKM_SHA256_RSA_PKCS) return "CKM_SHA256_RSA_PKCS";
        if (code == PKCS11Constants.CKM_SHA384_RSA_PKCS) return "CKM_SHA384_RSA_PKCS";
        if (code == PKCS11Constants.CKM_SHA512_RSA_PKCS) return "CKM_SHA512_RSA_PKCS";
        if (code == PKCS11Constants.CKM_RSA_X_509) return "CKM_RSA_X_509";
        if (code == PKCS11Constants.CKM_ECDSA) return "CKM_ECDSA";
        if (code == PKCS11Constants.CKM_ECDSA_SHA1) return "CKM_ECDSA_SHA1";
        if (code == PKCS11Constants.CKM_ECDSA_SHA256) return "CKM_ECDSA_SHA256";
        if (code == PKCS11Constants.CKM_ECDSA_SHA384) return "CKM_ECDSA_SHA384";
        if (code == PKCS11Constants.CKM_ECDSA_SHA512) return "CKM_ECDSA_SHA512";
        if (code == PKCS11Constants.CKM_AES_CBC) return "CKM_AES_CBC";
        return "UNKNOWN";
    }

    // ── Main ──────────────────────────────────────────────────────
    public static void main(String[] args) throws Exception {
        // Command-line demo that walks every token slot, logs in read-only, logs each certificate
        // subject and closes the session before finalizing the module.
        String dllPath = "C:\\Windows\\System32\\akisp11.dll";
        char[] pin = "123456".toCharArray();

        SmartCardAgent agent = new SmartCardAgent(dllPath);

        Slot[] slots = agent.getSlots();
        // getSlots only returns slots that hold a token, so an empty list means no card is
        // present.
        if (slots.length == 0) throw new RuntimeException("Token takılı değil!");

        for (Slot slot : slots) {
            AppLogger.info("Slot: " + slot.getSlotID());
            Session session = agent.openSessionWithPin(slot, pin, false);

            // Sertifikaları listele
            List<X509Certificate> certs = agent.getCertificates(session);
            for (X509Certificate cert : certs) {
                AppLogger.info("Sertifika: " + cert.getSubjectDN());
            }

            agent.closeSession(session);
        }

        agent.finalizeModule();
    }
}
