package unnamed;

/**
 * Progress counter that tracks incremental progress toward a maximum.
 * Calls BaseScreen.repaintNow() when progress crosses 10% thresholds.
 */
public final class ProgressCounter {

    public int max;
    public int current;
    public int threshold;

    private void notifyThreshold() {
        BaseScreen.repaintNow();
    }

    /**
     * Advance progress by one step.
     */
    public final void advance() {
        current++;
        if (current > max) {
            current = max;
        }

        // A zero max throws ArithmeticException. The threshold rises by only 10 per call, so a
        // large jump repaints over several calls.
        if (current * 100 / max >= threshold) {
            threshold += 10;
            notifyThreshold();
        }
    }
}
