/*
 * Starts a CardMonitor for the fixed library path and expects an inserted callback within ten
 * seconds. It then expects a removed callback after the agent's module is finalized, which the
 * test name says leaves the slots unlistable. Latches carry the callbacks to the test thread, and
 * stop runs in finally even when an assertion fails.
 */
package tr.com.ixravia.esign_client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class CardMonitorTest {

    @Test
    void reportsCardInsertedThenRemovedWhenSlotsCannotBeListed() throws Exception {
        SmartCardAgent agent = new SmartCardAgent("/usr/lib/libakisp11.so");
        CountDownLatch inserted = new CountDownLatch(1);
        CountDownLatch removed = new CountDownLatch(1);
        CardMonitor monitor = new CardMonitor(agent, new CardMonitor.CardListener() {
            @Override
            public void onCardInserted() {
                inserted.countDown();
            }

            @Override
            public void onCardRemoved() {
                removed.countDown();
            }
        });
        monitor.start();
        try {
            assertTrue(inserted.await(10, TimeUnit.SECONDS), "Kart takılı görülmedi.");
            agent.finalizeModule();
            assertTrue(removed.await(10, TimeUnit.SECONDS), "Kart çıkarıldı görülmedi.");
        } finally {
            monitor.stop();
        }
    }
}
