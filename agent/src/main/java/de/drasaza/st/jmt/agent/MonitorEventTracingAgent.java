/*
 * Sends the running program's monitor events over a socket, with one connection and one agent per
 * thread. On a thread's first getInstance call, the thread-local builds that thread's agent. The
 * constructor connects to localhost port 4712 and writes the thread's name as the first object on
 * the stream. Each trace method then builds an event object and writes it with Java serialization.
 * Enter events draw an id from a counter shared by all threads and return it, and exit events take
 * such an id as a parameter, so an enter event and an exit event can carry the same id.
 */
package de.drasaza.st.jmt.agent;

import de.drasaza.st.jmt.commons.SerializableThread;
import de.drasaza.st.jmt.commons.events.MonitorContentionEvent;
import de.drasaza.st.jmt.commons.events.MonitorEnterExitEvent;
import de.drasaza.st.jmt.commons.events.MonitorEventType;
import de.drasaza.st.jmt.commons.jvmti.JvmtiFrameInfo;
import de.drasaza.st.jmt.commons.jvmti.JvmtiThreadInfo;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

public final class MonitorEventTracingAgent {

    /**
     * Runs inside initialValue, so it runs on the thread the agent will serve. The connect attempt
     * waits at most 500 ms.
     */
    private MonitorEventTracingAgent() {
        try {
            final Socket socket = new Socket();
            socket.connect(new InetSocketAddress("localhost", 4712), 500);
            objectOutputStream = new ObjectOutputStream(socket.getOutputStream());
            // Written before any event, so the receiving side learns which thread the events that
            // follow on this connection come from.
            objectOutputStream.writeObject(new SerializableThread(Thread.currentThread().getName()));
        } catch(final IOException e) {
            e.printStackTrace();   // TODO: handle
        }
    }

    /**
     * Reset after each event, so that neither this stream nor the server's keeps every event it has
     * handled.
     */
    private ObjectOutputStream objectOutputStream;

    /**
     * The first call on a thread builds that thread's agent, including its connection. Later calls
     * on the same thread return that same agent.
     */
    public static MonitorEventTracingAgent getInstance() {
        return instance.get();
    }

    /**
     * An anonymous subclass. set and remove are no-ops, so a thread's agent, once built, stays for
     * the rest of the thread's life.
     */
    private final static ThreadLocal<MonitorEventTracingAgent> instance = new ThreadLocal<MonitorEventTracingAgent>() {

        // There is one semaphore for this single thread-local object, so agents on different
        // threads are built, and connect, one at a time.
        private final Semaphore mutex = new Semaphore(1);

        @Override
        protected MonitorEventTracingAgent initialValue() {
            try {
                // Uninterruptibly, as a null agent would fail every traced call of an interrupted
                // thread; the thread keeps its interrupt status.
                mutex.acquireUninterruptibly();
                return new MonitorEventTracingAgent();
            } finally {
                mutex.release();
            }
        }

        // Only delegates to the superclass; the override exists to carry the annotation.
        @SuppressWarnings("NullableProblems")
        @Override
        public MonitorEventTracingAgent get() {
            return super.get();
        }

        @Override
        public void set(final MonitorEventTracingAgent value) {
            // intentionally ignored: the per-thread agent cannot be replaced
        }

        @Override
        public void remove() {
            // intentionally ignored: the per-thread agent cannot be removed
        }
    };

    /**
     * Read by traceMonitorEnter to choose between its timed and untimed branch. Main.premain sets
     * it at startup.
     */
    public static boolean debug() {
        return MonitorEventTracingAgent.debug;
    }

    public static void setDebug(final boolean debug) {
        MonitorEventTracingAgent.debug = debug;
    }

    private static boolean debug = false;

    /**
     * Per-agent totals of nanoseconds spent in traceMonitorEnter and of its calls. Both are
     * updated only while debug is on.
     */
    private final AtomicLong sumTraceMonitorEnterElapsed = new AtomicLong(0);
    private final AtomicLong traceMonitorEnterCalls = new AtomicLong(0);
    /**
     * Static and atomic, so ids are unique across all threads' agents. The first id handed out is
     * 0.
     */
    private static final AtomicLong enterExitMappingCounter = new AtomicLong(0);

    public final long traceMonitorEnter(final Object monitorenterObject,
                                        final long tracingCount,
                                        final String className,
                                        final String methodName,
                                        final String methodDescriptor,
                                        final boolean isSynchronizedMethod) {
        if(MonitorEventTracingAgent.debug) {
            this.traceMonitorEnterCalls.incrementAndGet();
            final long start = System.nanoTime();

            try {
                // The id is drawn before the write, so a write that fails still uses up an id.
                final long enterExitMappingId = MonitorEventTracingAgent.enterExitMappingCounter.getAndIncrement();

                final MonitorEnterExitEvent monitorenterEvent =
                    new MonitorEnterExitEvent(MonitorEventType.MONITOR_ENTER, monitorenterObject, tracingCount,
                                              className, methodName, methodDescriptor, isSynchronizedMethod,
                                              enterExitMappingId);

                if(objectOutputStream != null) {
                    objectOutputStream.writeObject(monitorenterEvent);
                    objectOutputStream.reset();
                }

                // The finally block still runs after this return, so the time of successful calls
                // is added to the sum too.
                return enterExitMappingId;
            } catch(final IOException e) {
                e.printStackTrace(); // TODO: handle
            } finally {
                final long elapsed = System.nanoTime() - start;
                this.sumTraceMonitorEnterElapsed.addAndGet(elapsed);
            }

            // Reached only when writing threw an IOException. In debug mode the caller then gets
            // -1, while the non-debug branch returns the id whether or not the write worked.
            return -1;
        } else {
            // Same id and event as the debug branch, but with no counting or timing.
            final long enterExitMappingId = MonitorEventTracingAgent.enterExitMappingCounter.getAndIncrement();

            final MonitorEnterExitEvent monitorenterEvent =
                new MonitorEnterExitEvent(MonitorEventType.MONITOR_ENTER, monitorenterObject, tracingCount,
                                          className, methodName, methodDescriptor, isSynchronizedMethod,
                                          enterExitMappingId);

            try {
                if(objectOutputStream != null) {
                    objectOutputStream.writeObject(monitorenterEvent);
                    objectOutputStream.reset();
                }
            } catch(final IOException e) {
                e.printStackTrace(); // TODO: handle
            }

            return enterExitMappingId;
        }
    }

    /**
     * Draws no id of its own. It carries the enterExitMappingId given by the caller, which lets
     * the exit event share the id that traceMonitorEnter returned for the enter event.
     */
    public final void traceMonitorExit(final Object monitorObject,
                                       final long tracingCount,
                                       final String className,
                                       final String methodName,
                                       final String methodDescriptor,
                                       final boolean isSynchronized,
                                       final long enterExitMappingId) {
        final MonitorEnterExitEvent monitorExitEvent =
            new MonitorEnterExitEvent(MonitorEventType.MONITOR_EXIT, monitorObject, tracingCount, className, methodName,
                                      methodDescriptor, isSynchronized, enterExitMappingId);

        try {
            if(objectOutputStream != null) {
                objectOutputStream.writeObject(monitorExitEvent);
                objectOutputStream.reset();
            }
        } catch(final IOException e) {
            e.printStackTrace(); // TODO: handle
        }
    }

    /**
     * The contention methods here and below carry JVMTI thread and frame info plus a
     * caller-supplied mapping value. They differ only in the event type they send.
     */
    public final void traceMonitorContendedEnter(final long mapping,
                                                 final Object monitorObject,
                                                 final long tracingCount,
                                                 final JvmtiThreadInfo jvmtiThreadInfo,
                                                 final JvmtiFrameInfo[] jvmtiFrameInfo) {
        final MonitorContentionEvent monitorContentionEvent =
            new MonitorContentionEvent(MonitorEventType.MONITOR_CONTENDED_ENTER, monitorObject, tracingCount,
                                       jvmtiThreadInfo, jvmtiFrameInfo, mapping);

        try {
            if(objectOutputStream != null) {
                objectOutputStream.writeObject(monitorContentionEvent);
                objectOutputStream.reset();
            }
        } catch(final IOException e) {
            e.printStackTrace(); // TODO: handle
        }
    }

    /**
     * Same as traceMonitorContendedEnter, with MONITOR_CONTENDED_ENTERED as the type.
     */
    public final void traceMonitorContendedEntered(final long mapping,
                                                   final Object monitorObject,
                                                   final long tracingCount,
                                                   final JvmtiThreadInfo jvmtiThreadInfo,
                                                   final JvmtiFrameInfo[] jvmtiFrameInfo) {
        final MonitorContentionEvent monitorContentionEvent =
            new MonitorContentionEvent(MonitorEventType.MONITOR_CONTENDED_ENTERED, monitorObject, tracingCount,
                                       jvmtiThreadInfo, jvmtiFrameInfo, mapping);

        try {
            if(objectOutputStream != null) {
                objectOutputStream.writeObject(monitorContentionEvent);
                objectOutputStream.reset();
            }
        } catch(final IOException e) {
            e.printStackTrace(); // TODO: handle
        }
    }

    /**
     * Same pattern, with MONITOR_WAIT as the type.
     */
    public final void traceMonitorWait(final long mapping,
                                       final Object monitorObject,
                                       final long tracingCount,
                                       final JvmtiThreadInfo jvmtiThreadInfo,
                                       final JvmtiFrameInfo[] jvmtiFrameInfo) {
        final MonitorContentionEvent monitorContentionEvent =
            new MonitorContentionEvent(MonitorEventType.MONITOR_WAIT, monitorObject, tracingCount, jvmtiThreadInfo,
                                       jvmtiFrameInfo, mapping);

        try {
            if(objectOutputStream != null) {
                objectOutputStream.writeObject(monitorContentionEvent);
                objectOutputStream.reset();
            }
        } catch(final IOException e) {
            e.printStackTrace(); // TODO: handle
        }
    }

    /**
     * Same pattern, with MONITOR_WAITED as the type.
     */
    public final void traceMonitorWaited(final long mapping,
                                         final Object monitorObject,
                                         final long tracingCount,
                                         final JvmtiThreadInfo jvmtiThreadInfo,
                                         final JvmtiFrameInfo[] jvmtiFrameInfo) {
        final MonitorContentionEvent monitorContentionEvent =
            new MonitorContentionEvent(MonitorEventType.MONITOR_WAITED, monitorObject, tracingCount, jvmtiThreadInfo,
                                       jvmtiFrameInfo, mapping);

        try {
            if(objectOutputStream != null) {
                objectOutputStream.writeObject(monitorContentionEvent);
                objectOutputStream.reset();
            }
        } catch(final IOException e) {
            e.printStackTrace(); // TODO: handle
        }
    }
}
