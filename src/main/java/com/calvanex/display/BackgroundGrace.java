package com.calvanex.display;

/** One-shot 60-second background ownership window. */
public final class BackgroundGrace {

    public static final long DURATION_MS = 60_000L;

    private boolean pending;
    private long deadline;
    private long generation;

    /**
     * Pausing again restarts the window and bumps generation, so earlier timers cannot expire. For
     * example, now 1,000 gives a deadline of 61,000.
     */
    public synchronized long pause(long now) {
        pending = true;
        deadline = now + DURATION_MS;
        generation++;
        return generation;
    }

    /** Consumes the grace and reports whether the session may resume. */
    public synchronized boolean resume(
            long now, boolean activityForeground, boolean streamStillOwned) {
        // Resume fails at exactly now == deadline, while expired already reports true at that
        // instant.
        boolean resumable = pending && now < deadline
                && activityForeground && streamStillOwned;
        cancel();
        return resumable;
    }

    /** Only the newest armed timer for the current background epoch may expire. */
    public synchronized boolean expired(long armedGeneration, long now) {
        return pending && generation == armedGeneration && now >= deadline;
    }

    /** Invalidates every outstanding timer/resume opportunity. */
    public synchronized void cancel() {
        pending = false;
        generation++;
    }
}
