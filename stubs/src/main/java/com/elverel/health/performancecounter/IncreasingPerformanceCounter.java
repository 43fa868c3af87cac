// Stand-in for the maker's performance counter library, which no registry serves.
package com.elverel.health.performancecounter;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A counter that only goes up.
 */
public final class IncreasingPerformanceCounter extends PerformanceCounter {

    private final AtomicLong m_value = new AtomicLong();

    public IncreasingPerformanceCounter(String name, String description) {
        super(name, description);
    }

    public void increment() {
        m_value.incrementAndGet();
    }

    @Override
    public long getValue() {
        return m_value.get();
    }
}
