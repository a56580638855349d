/*
 * Kinds of monitor event; streamEventTo lowercases each name and hyphenates it, e.g.
 * monitor-waited.
 */
package de.drasaza.st.jmt.commons.events;

public enum MonitorEventType {
    MONITOR_ENTER,
    MONITOR_EXIT,
    MONITOR_CONTENDED_ENTER,
    MONITOR_CONTENDED_ENTERED,
    MONITOR_WAIT,
    MONITOR_WAITED
}
