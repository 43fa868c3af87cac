// Stand-in for the maker's hosted utilities library, which no registry serves.
package com.elverel.hostedutils;

/**
 * Thread utilities.
 */
public final class ThreadHelper {

    /**
     * Sleeps for the given number of seconds.
     * @throws IllegalStateException when the thread is interrupted; its interrupt flag stays set
     */
    public static void sleepInSeconds(long seconds) {
        try {
            Thread.sleep(seconds * 1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("The sleep was interrupted", e);
        }
    }

    private ThreadHelper() {
    }
}
