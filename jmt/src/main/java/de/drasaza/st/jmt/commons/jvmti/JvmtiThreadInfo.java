/*
 * Immutable, serializable snapshot of one thread's id, name, class name, state, priority and
 * daemon flag. All values are set once in the constructor and read back through the getters or
 * printed by toString.
 */
package de.drasaza.st.jmt.commons.jvmti;

import java.io.Serializable;

public final class JvmtiThreadInfo implements Serializable {
    private final long threadId;
    private final String threadName;
    private final String threadClassName;
    /**
     * The state is kept as a plain int and toString prints it as a number; this class gives its
     * values no meaning.
     */
    private final int state;
    private final int priority;
    private final boolean isDaemon;

    public JvmtiThreadInfo(long threadId,
                           String threadName,
                           String threadClassName,
                           int state,
                           int priority,
                           boolean isDaemon) {
        this.threadId = threadId;
        this.threadName = threadName;
        this.threadClassName = threadClassName;
        this.state = state;
        this.priority = priority;
        this.isDaemon = isDaemon;
    }

    @Override
    public String toString() {
        return "JvmtiThreadInfo{" +
                "threadId=" + threadId +
                ", threadName='" + threadName + '\'' +
                ", threadClassName='" + threadClassName + '\'' +
                ", state=" + state +
                ", priority=" + priority +
                ", isDaemon=" + isDaemon +
                '}';
    }

    public long getThreadId() {
        return threadId;
    }

    public String getThreadName() {
        return threadName;
    }

    public String getThreadClassName() {
        return threadClassName;
    }

    public int getState() {
        return state;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isDaemon() {
        return isDaemon;
    }

}
