/*
 * Runs a start action at most once until reset, rejecting repeats, and runs a failure action whose
 * cleanup always follows.
 */
package com.mivadex.app;

final class ConversionServiceStarts {

    private boolean requested;

    synchronized void show(Runnable start, Runnable onRejected) {
        if (requested) {
            onRejected.run();
            return;
        }
        start.run();
        // Set only after start returns, so a throwing start leaves later calls free to retry.
        requested = true;
    }

    synchronized void reset() {
        requested = false;
    }

    static void finishTimedOut(Runnable showFailure, Runnable cleanup) {
        try {
            showFailure.run();
        } finally {
            // Runs even when showFailure throws.
            cleanup.run();
        }
    }
}
