// Stand-in for the maker's performance counter library, which no registry serves.
package com.elverel.health.performancecounter;

/**
 * A named counter whose value can be read at any time.
 */
public abstract class PerformanceCounter {

    private final String m_name;

    private final String m_description;

    protected PerformanceCounter(String name, String description) {
        m_name = name;
        m_description = description;
    }

    public String getName() {
        return m_name;
    }

    public String getDescription() {
        return m_description;
    }

    public abstract long getValue();
}
