package de.drasaza.st.jmt;

import de.drasaza.st.jmt.agent.MonitorEventTracingAgent;
import de.drasaza.st.jmt.commons.jvmti.JvmtiFrameInfo;
import de.drasaza.st.jmt.commons.jvmti.JvmtiThreadInfo;

import java.net.Socket;

/**
 * Target program of the end-to-end tests, started in its own JVM with JDWP and the agent. With the
 * argument "contention" it makes the agent's contention and wait calls instead; with "drop" it first
 * opens and closes two bare connections to the server's tracer port.
 */
public class TestMain {

    interface ISynchronized {
        void interfaceMethod();
    }

    static class SynchronizedImpl implements ISynchronized {
        @Override
        public synchronized void interfaceMethod() {
        }
    }

    private static final Object lock = new Object();

    synchronized void instanceMethod() {
    }

    static synchronized void staticMethod() {
    }

    void plainMethod() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && "contention".equals(args[0])) {
            contention();
        } else {
            if (args.length > 0 && "drop".equals(args[0])) {
                for (int i = 0; i < 2; i++) new Socket("localhost", 4712).close();
            }
            synchronized (lock) {
                System.out.println("in synchronized block");
            }
            TestMain testMain = new TestMain();
            // the receiver comes from either branch
            (args.length > 0 ? new TestMain() : testMain).instanceMethod();
            staticMethod();
            ISynchronized iSynchronized = new SynchronizedImpl();
            iSynchronized.interfaceMethod();
            testMain.plainMethod();
            Thread secondThread = new Thread(() -> {
                Thread.currentThread().interrupt();
                staticMethod();
            }, "second-thread");
            secondThread.start();
            secondThread.join();
        }
        // the server drops a thread's connection still waiting in its backlog when the VM dies
        Thread.sleep(1000);
    }

    private static void contention() {
        JvmtiThreadInfo threadInfo = new JvmtiThreadInfo(Thread.currentThread().getId(), Thread.currentThread().getName(),
                Thread.class.getName(), 2, Thread.NORM_PRIORITY, false);
        JvmtiFrameInfo[] frames = {
                new JvmtiFrameInfo("contention", "()V", "Lde/drasaza/st/jmt/TestMain;", 3, 182, 42,
                        new int[]{42, 182}, 70, new int[]{69, 70}, new int[]{0, 3}, 0),
                new JvmtiFrameInfo("main", "([Ljava/lang/String;)V", "Lde/drasaza/st/jmt/TestMain;", 38, 1)};
        MonitorEventTracingAgent agent = MonitorEventTracingAgent.getInstance();
        agent.traceMonitorContendedEnter(1, lock, 0, threadInfo, frames);
        agent.traceMonitorContendedEntered(2, lock, 1, threadInfo, frames);
        agent.traceMonitorWait(3, lock, 2, threadInfo, frames);
        agent.traceMonitorWaited(4, lock, 3, threadInfo, frames);
    }
}
