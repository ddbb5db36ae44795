/*
 * Wraps a PKCS#11 module loaded from a native library path to reach smart-card tokens. The
 * constructor initializes the module once; callers then list slots that hold a token, open a
 * logged-in session on one, and pass that session to the certificate, key-lookup and signing
 * methods. Each object search on a session is started and ended inside a single method, so a
 * session is never left with an open search. Sessions are closed by the caller through
 * closeSession, and finalizeModule releases the module at the end.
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

    public SmartCardAgent(String pkcs11LibPath) throws Exception {
        // The module is loaded before initialization; if initialization fails for any other
        // reason, the exception leaves the constructor.
        pkcs11Module = iaik.pkcs.pkcs11.Module.getInstance(pkcs11LibPath);
        try {
            pkcs11Module.initialize(null);
        } catch (TokenException e) {
            // Another user of the same library in this process may have initialized it already;
            // that one error is matched by message text and ignored.
            if (!e.getMessage().contains("CKR_CRYPTOKI_ALREADY_INITIALIZED")) {
                throw e;
            }
        }
    }

    public synchronized Slot[] getSlots() throws TokenException {
        // Passing true asks for only the slots that currently hold a token, so an empty array
        // means no card is inserted.
        return pkcs11Module.getSlotList(true);
    }

    public Session openSessionWithPin(Slot slot, char[] pin, boolean readWrite) throws TokenException {
        Token token = slot.getToken();
        // The first flag requests a serial session; readWrite selects a read-only or read-write
        // session.
        Session session = token.openSession(true, readWrite, null, null);

        try {
            // The true argument logs in as the normal user rather than the security officer.
            session.login(true, pin);
        } catch (TokenException e) {
            // On any failure other than an existing login, the session is closed here, so the
            // caller never receives a session that is not logged in.
            if (!e.getMessage().contains("CKR_USER_ALREADY_LOGGED_IN")) closeSession(session);
            if (e.getMessage().contains("CKR_USER_ALREADY_LOGGED_IN")) {
                // Zaten giriş yapılmış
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

    public void closeSession(Session session) {
        try {
            session.closeSession();
        } catch (TokenException e) {
            e.printStackTrace();
        }
    }

    public List<X509Certificate> getCertificates(Session session) throws Exception {
        List<X509Certificate> certs = new ArrayList<>();
        X509PublicKeyCertificate certTemplate = new X509PublicKeyCertificate();
        // The template sets no attributes, so the search matches every X.509 certificate object
        // the session can see.
        session.findObjectsInit(certTemplate);
        try {
            PKCS11Object[] objs;
            // Objects are fetched one at a time until the token returns an empty array; with no
            // certificates the loop never runs and an empty list is returned.
            while ((objs = session.findObjects(1)).length > 0) {
                X509PublicKeyCertificate pkcs11Cert = (X509PublicKeyCertificate) objs[0];
                byte[] der = pkcs11Cert.getValue().getByteArrayValue();
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
                certs.add(cert);
            }
        } finally {
            // Ending the search in finally keeps the session usable even when a certificate fails
            // to parse, since a new search cannot start while one is still active.
            session.findObjectsFinal();
        }
        return certs;
    }

    /**
     * Tercihen RSA private key bulur, yoksa EC key döner.
     * Eğer hiçbiri yoksa genel bir private key arar, o da yoksa hata fırlatır.
     */
    public PrivateKey findPrivateKey(Session session) throws Exception {
        // 1. RSA Private Key ara
        try {
            RSAPrivateKey rsaTemplate = new RSAPrivateKey();
            session.findObjectsInit(rsaTemplate);
            try {
                PKCS11Object[] objs = session.findObjects(1);
                if (objs.length > 0) {
                    System.out.println("RSA private key bulundu.");
                    return (RSAPrivateKey) objs[0];
                }
            } finally {
                // Each search is ended before the next kind of key is tried, because only one
                // search may run on a session at a time.
                session.findObjectsFinal();
            }
        } catch (Exception e) {
            // Failures in the RSA and EC steps are only printed, and the lookup moves on; an error
            // in the generic step below does propagate.
            System.out.println("RSA key arama başarısız: " + e.getMessage());
        }

        // 2. EC Private Key ara
        try {
            ECPrivateKey ecTemplate = new ECPrivateKey();
            session.findObjectsInit(ecTemplate);
            try {
                PKCS11Object[] objs = session.findObjects(1);
                if (objs.length > 0) {
                    System.out.println("EC private key bulundu.");
                    return (ECPrivateKey) objs[0];
                }
            } finally {
                session.findObjectsFinal();
            }
        } catch (Exception e) {
            System.out.println("EC key arama başarısız: " + e.getMessage());
        }

        // 3. Generic PrivateKey ara (RSA veya EC değilse)
        PrivateKey genericTemplate = new PrivateKey();
        session.findObjectsInit(genericTemplate);
        try {
            PKCS11Object[] objs = session.findObjects(1);
            if (objs.length > 0) {
                System.out.println("Generic private key bulundu: " + objs[0].getClass().getName());
                return (PrivateKey) objs[0];
            }
        } finally {
            session.findObjectsFinal();
        }

        throw new Exception("Private key bulunamadı!");
    }

    public byte[] sign(Session session, Key privateKey, byte[] data) throws TokenException {
        Mechanism mechanism;

        // Any key that is not an EC key, including a generic private key, is signed with RSA
        // PKCS#1 v1.5.
        if (privateKey instanceof ECPrivateKey) {
            mechanism = Mechanism.get(PKCS11Constants.CKM_ECDSA); // 0x1041
            System.out.println("ECDSA ile imzalanıyor.");
        } else {
            mechanism = Mechanism.get(PKCS11Constants.CKM_RSA_PKCS); // 0x0001
            System.out.println("RSA ile imzalanıyor.");
        }

        // Neither mechanism hashes its input, so data must already be the value to sign, such as a
        // digest for ECDSA.
        session.signInit(mechanism, privateKey);
        // signInit must come right before this single-part sign call.
        return session.sign(data);
    }

    public void finalizeModule() {
        try {
            pkcs11Module.finalize(null);
        } catch (Exception e) {
            // Any error here is printed rather than thrown, so shutdown never fails.
            System.out.println("Modül finalize edilemedi (muhtemelen zaten uninitialized): " + e.getMessage());
        }
    }

    // Test için main
    public static void main(String[] args) throws Exception {
        String dllPath = "C:\\Windows\\System32\\akisp11.dll";
        char[] pin = "123456".toCharArray();

        SmartCardAgent agent = new SmartCardAgent(dllPath);

        Slot[] slots = agent.getSlots();
        if (slots.length == 0) {
            throw new RuntimeException("Token takılı değil!");
        }

        for (Slot slot : slots) {
            System.out.println("Slot: " + slot.getSlotID());

            // A read-only session is enough to list certificates.
            Session session = agent.openSessionWithPin(slot, pin, false);

            List<X509Certificate> certs = agent.getCertificates(session);
            for (X509Certificate cert : certs) {
                System.out.println("Sertifika: " + cert.getSubjectDN());
            }

            agent.closeSession(session);
        }

        agent.finalizeModule();
    }
}
