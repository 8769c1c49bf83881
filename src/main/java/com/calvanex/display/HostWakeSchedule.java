/*
 * Paces wake rounds at fixed offsets from a start time, polling a cancellation check while waiting
 * and adding up the packet counts each round reports.
 */
package com.calvanex.display;

import java.util.function.BooleanSupplier;

final class HostWakeSchedule {
    static final long[] OFFSETS_MS = {0, 1_000, 3_000, 6_000, 10_000};

    interface Clock {
        long now();

        void sleep(long milliseconds) throws InterruptedException;
    }

    interface Round {
        int send() throws Exception;
    }

    static String[] destinations(String subnet, String host) {
        return new String[]{subnet, host};
    }

    // Sends one round at each offset; returns -1 as soon as the supplier reports cancellation.
    static int run(BooleanSupplier current, Clock clock, Round round) throws Exception {
        int submitted = 0;
        long started = clock.now();
        for (long offset : OFFSETS_MS) {
            while (clock.now() - started < offset) {
                if (!current.getAsBoolean()) return -1;
                // Sleeps at most 100 ms per step so cancellation is noticed quickly; for example,
                // at offset 3000 with 2950 ms elapsed it sleeps 50.
                clock.sleep(Math.max(0, Math.min(100, offset - (clock.now() - started))));
            }
            if (!current.getAsBoolean()) return -1;
            submitted += round.send();
        }
        // A cancellation after the last round still discards the whole count.
        return current.getAsBoolean() ? submitted : -1;
    }
}
