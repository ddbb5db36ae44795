/*
 * Applies a sliding one-minute window per IP address, with separate logs and limits for general
 * requests and signing requests. Both logs are static, so they are shared process-wide, and the
 * synchronized static methods serialize access on the class lock.
 */
package tr.com.ixravia.esign_client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RateLimiter {

    private static final int MAX_GENERAL_PER_MINUTE = 70;
    private static final int MAX_SIGN_PER_MINUTE = 30;

    private static final Map<String, List<Long>> generalLog = new ConcurrentHashMap<>();
    private static final Map<String, List<Long>> signLog = new ConcurrentHashMap<>();

    public static boolean isAllowed(String ip) {
        return checkLimit(ip, generalLog, MAX_GENERAL_PER_MINUTE);
    }

    public static boolean isSignAllowed(String ip) {
        return checkLimit(ip, signLog, MAX_SIGN_PER_MINUTE);
    }

    public static synchronized int remainingSignAttempts(String ip) {
        long now = System.currentTimeMillis();
        long oneMinuteAgo = now - 60_000;
        List<Long> timestamps = signLog.getOrDefault(ip, new ArrayList<>());
        // Counts without pruning or recording, so asking for the remainder does not use up an
        // attempt.
        long recentCount = timestamps.stream().filter(t -> t >= oneMinuteAgo).count();
        return Math.max(0, MAX_SIGN_PER_MINUTE - (int) recentCount);
    }

    /**
     * Drops timestamps older than 60 seconds, then records this call even when it will be refused,
     * so a client that keeps retrying stays blocked.
     */
    private static synchronized boolean checkLimit(String ip, Map<String, List<Long>> log, int maxPerMinute) {
        long now = System.currentTimeMillis();
        long oneMinuteAgo = now - 60_000;

        log.compute(ip, (k, timestamps) -> {
            if (timestamps == null) timestamps = new ArrayList<>();
            timestamps.removeIf(t -> t < oneMinuteAgo);
            timestamps.add(now);
            return timestamps;
        });

        // The check runs after the current call is added: with a limit of 30, the 30th call in a
        // window gives size 30 and passes, and the 31st gives 31 and fails.
        return log.get(ip).size() <= maxPerMinute;
    }
}
