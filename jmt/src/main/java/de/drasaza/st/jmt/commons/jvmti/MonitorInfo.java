/*
 * Serializable copy of the values of a java.lang.management.MonitorInfo, taken once in the
 * constructor so that the object holds no reference to the management object itself.
 */
package de.drasaza.st.jmt.commons.jvmti;

import java.io.Serializable;

public class MonitorInfo implements Serializable {

    private final int identityHashCode;
    /**
     * The identity hash code and the locked stack depth are turned into strings once here, e.g.
     * depth 3 becomes "3" and a negative depth keeps its minus sign.
     */
    private final String identityHashCodeAsString;
    private final StackTraceElement lockedStackFrame;
    private final String lockedStackDepth;
    private final String className;

    public MonitorInfo(java.lang.management.MonitorInfo monitorInfo) {
        identityHashCode = monitorInfo.getIdentityHashCode();
        identityHashCodeAsString = String.valueOf(identityHashCode);
        lockedStackFrame = monitorInfo.getLockedStackFrame();
        lockedStackDepth = String.valueOf(monitorInfo.getLockedStackDepth());
        className = monitorInfo.getClassName();
    }

    public int getIdentityHashCode() {
        return identityHashCode;
    }

    public StackTraceElement getLockedStackFrame() {
        return lockedStackFrame;
    }

    public String getLockedStackDepth() {
        return lockedStackDepth;
    }

    public String getClassName() {
        return className;
    }

    public String getIdentityHashCodeAsString() {
        return identityHashCodeAsString;
    }
}
