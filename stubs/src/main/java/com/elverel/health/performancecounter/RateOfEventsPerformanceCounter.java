// Stand-in for the maker's performance counter library, which no registry serves.
package com.elverel.health.performancecounter;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Counts the events of the last second.
 */
public final class RateOfEventsPerformanceCounter extends PerformanceCounter {

    private static final long WINDOW_IN_NANOSECONDS = 1000000000L;

    private final Deque<Long> m_eventTimes = new ConcurrentLinkedDeque<Long>();

    public RateOfEventsPerformanceCounter(String name, String description) {
        super(name, description);
    }

    public void addEvent() {
        m_eventTimes.addLast(System.nanoTime());
        dropOldEvents();
    }

    @Override
    public long getValue() {
        dropOldEvents();
        return m_eventTimes.size();
    }

    private void dropOldEvents() {
        long windowStart = System.nanoTime() - WINDOW_IN_NANOSECONDS;
        Long eventTime;
        while ((eventTime = m_eventTimes.peekFirst()) != null && eventTime - windowStart < 0) {
            m_eventTimes.pollFirst();
        }
    }
}
