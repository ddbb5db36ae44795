/*
 * Expects 70 requests per minute to pass for one address and the 71st to fail. It expects 30 sign
 * attempts to pass, with the remaining count going 30, 29, ... 1 before each and 0 after. A second
 * address keeps its own counts.
 */
package tr.com.ixravia.esign_client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class RateLimiterTest {

    @Test
    void limitsRequestsAndSignaturesPerMinutePerAddress() {
        String ip = "127.0.0.3";
        for (int i = 0; i < 70; i++) {
            assertTrue(RateLimiter.isAllowed(ip), "İstek " + (i + 1));
        }
        assertFalse(RateLimiter.isAllowed(ip));

        for (int i = 0; i < 30; i++) {
            assertEquals(30 - i, RateLimiter.remainingSignAttempts(ip));
            assertTrue(RateLimiter.isSignAllowed(ip), "İmza " + (i + 1));
        }
        assertFalse(RateLimiter.isSignAllowed(ip));
        assertEquals(0, RateLimiter.remainingSignAttempts(ip));

        assertTrue(RateLimiter.isAllowed("127.0.0.4"));
        assertTrue(RateLimiter.isSignAllowed("127.0.0.4"));
    }
}
