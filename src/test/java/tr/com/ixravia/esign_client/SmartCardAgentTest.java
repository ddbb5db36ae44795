/*
 * JUnit 5 integration tests run the agent against a real PKCS#11 library and card rather than
 * mocks. @BeforeAll loads one agent and its slot list into static fields shared by every test, and
 * @AfterAll finalizes the module. Assumptions skip the tests when the library file or a card is
 * absent, and @Order fixes the run sequence. Tests 4 and 5 each open and close their own session
 * with the configured PIN.
 */
package tr.com.ixravia.esign_client;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * SmartCardAgent için birim testleri.
 * Gerçek akıllı kart ve AKİS sürücüsü gerektirdiğinden
 * kart takılı değilse ilgili testler atlanır (assume*).
 *
 * AKİS DLL yolu (sistemde buraya bakılıyor):
 *   /usr/lib/libakisp11.so  
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class SmartCardAgentTest {

    // AKİS'in sistemde bulunduğu yol — gerekirse güncelle
    private static final String DLL_PATH = "/usr/lib/libakisp11.so";

    // Test kartının PIN'i — çalıştırmadan önce girin
    private static final String TEST_PIN = "123456";

    /**
     * These stay null if the setup assumption fails, which the guards in tearDown and the tests
     * rely on.
     */
    private static SmartCardAgent agent;
    private static Slot[] slots;

    // ─────────────────────────────────────────────────────────────
    @BeforeAll
    static void setUp() throws Exception {
        // DLL yoksa tüm testler atlanır (assumeTrue başarısız olunca skip)
        File dll = new File(DLL_PATH);
        // A failed assumption inside @BeforeAll aborts the whole class, so every test is reported
        // as skipped instead of failed.
        assumeTrue(dll.exists(),
            "DLL bulunamadı, tüm testler atlandı: " + DLL_PATH);

        agent = new SmartCardAgent(DLL_PATH);
        slots = agent.getSlots();
    }

    @AfterAll
    static void tearDown() {
        // Needed because tearDown still runs when setUp was skipped before the agent was created.
        if (agent != null) {
            agent.finalizeModule();
        }
    }

    // ── 1. DLL İlk Yükleme ───────────────────────────────────────
    @Test
    @Order(1)
    @DisplayName("1) DLL dosyası mevcut olmalı")
    void dllMevcut() {
        // Since setUp skips the class when the file is missing, this check can fail only if the
        // file disappears between setup and this test.
        assertTrue(new File(DLL_PATH).exists(),
            "DLL bulunamadı: " + DLL_PATH);
    }

    // ── 2. Modül Yükleme ─────────────────────────────────────────
    @Test
    @Order(2)
    @DisplayName("2) Modül başarıyla yüklenmeli")
    void modulYuklendi() {
        assertNotNull(agent, "SmartCardAgent oluşturulamadı.");
    }

    // ── 3. Slot Listeleme ─────────────────────────────────────────
    @Test
    @Order(3)
    @DisplayName("3) En az bir token içeren slot bulunmalı")
    void slotBulunabilmeli() {
        assertNotNull(slots, "Slot listesi null.");
        // With no token present, the test is skipped rather than failed, because getSlots only
        // returns slots that hold a token.
        assumeTrue(slots.length > 0, "Kart takılı değil, test atlandı.");
        System.out.println("Slot sayısı: " + slots.length);
    }

    // ── 4. PIN ile Login ──────────────────────────────────────────
    @Test
    @Order(4)
    @DisplayName("4) PIN ile login başarılı olmalı")
    void pinIleLoginOlabilmeli() throws Exception {
        // Each test repeats the guard, because @Order sets only the run sequence: a skipped
        // earlier test does not stop this one from running.
        assumeTrue(slots != null && slots.length > 0, "Slot yok, test atlandı.");

        // assertDoesNotThrow returns the lambda's result, so a successful login yields the
        // session, and a wrong or locked PIN fails with the given message.
        Session session = assertDoesNotThrow(
            () -> agent.openSessionWithPin(slots[0], TEST_PIN.toCharArray(), false),
            "Login başarısız — PIN yanlış veya kart kilitli olabilir."
        );

        assertNotNull(session);
        System.out.println("Login başarılı.");
        agent.closeSession(session);
    }

    // ── 5. Sertifikaları Karttan Oku ──────────────────────────────
    @Test
    @Order(5)
    @DisplayName("5) Sertifikalar okunabilmeli ve geçerli olmalı")
    void sertifikalarOkunabilmeli() throws Exception {
        assumeTrue(slots != null && slots.length > 0, "Slot yok, test atlandı.");

        // Opened outside the try block, because a failed login leaves no session to close.
        Session session = agent.openSessionWithPin(slots[0], TEST_PIN.toCharArray(), false);

        try {
            List<X509Certificate> certs = agent.getCertificates(session);

            assertNotNull(certs);
            assertFalse(certs.isEmpty(), "Kartta hiç sertifika bulunamadı.");

            System.out.println("✔ Sertifika sayısı: " + certs.size());
            for (X509Certificate cert : certs) {
                System.out.println("  Subject : " + cert.getSubjectDN());
                System.out.println("  Issuer  : " + cert.getIssuerDN());
                System.out.println("  Geçerli : " + cert.getNotBefore() + " ~ " + cert.getNotAfter());

                // checkValidity compares against the current time and throws if the certificate is
                // expired or not yet valid.
                assertDoesNotThrow(() -> cert.checkValidity(),
                    "Sertifika süresi dolmuş: " + cert.getSubjectDN());
            }
        } finally {
            agent.closeSession(session);
        }
    }
}
