// Stand-in for the maker's hosted utilities library, which no registry serves.
package com.elverel.hostedutils;

import java.util.concurrent.Callable;

/**
 * Calls a task, and calls it again after a pause while it fails, a few times at the most; the
 * last failure is thrown.
 */
public final class RetriableTask<V> implements Callable<V> {

    private static final int MAX_ATTEMPTS = 3;

    private static final long PAUSE_IN_SECONDS = 1;

    private final Callable<V> m_task;

    public RetriableTask(Callable<V> task) {
        m_task = task;
    }

    @Override
    public V call() throws Exception {
        for (int attempt = 1; ; attempt++) {
            try {
                return m_task.call();
            } catch (Exception e) {
                if (attempt == MAX_ATTEMPTS) {
                    throw e;
                }
                ThreadHelper.sleepInSeconds(PAUSE_IN_SECONDS);
            }
        }
    }
}
