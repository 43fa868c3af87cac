// Stand-in for the maker's performance counter library, which no registry serves.
package com.elverel.health.performancecounter;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A counter that goes up and down.
 */
public final class LongPerformanceCounter extends PerformanceCounter {

    private final AtomicLong m_value = new AtomicLong();

    public LongPerformanceCounter(String name, String description) {
        super(name, description);
    }

    public void increment() {
        m_value.incrementAndGet();
    }

    public void decrement() {
        m_value.decrementAndGet();
    }

    @Override
    public long getValue() {
        return m_value.get();
    }
}
