/*
 * Holds the type names, member names and descriptors that injected bytecode uses to call the
 * tracing agent, LockNumerator and an isSynchronized helper. The JVM resolves these calls by exact
 * name and descriptor when the instrumented code runs, so each string must match the real
 * signature of its target.
 */
package de.drasaza.st.jmt.agent.instrumentation;

import de.drasaza.st.jmt.agent.MonitorEventTracingAgent;
import de.drasaza.st.jmt.commons.LockNumerator;

import org.objectweb.asm.Type;

public interface TraceMonitorEventConstants {
    Type   monitorEventTracingAgentType              = Type.getType(MonitorEventTracingAgent.class);
    String monitorEventTracingAgentInternalName      = Type.getType(MonitorEventTracingAgent.class).getInternalName();
    String monitorEventTracingAgentDescriptor        = Type.getType(MonitorEventTracingAgent.class).getDescriptor();
    String traceMonitorEnterMethodName               = "traceMonitorEnter";
    /**
     * Takes an Object, a long, three Strings and a boolean, and returns the long id that the exit
     * call later receives.
     */
    String traceMonitorEnterMethodDescriptor         = "(Ljava/lang/Object;JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)J";
    String traceMonitorExitMethodName                = "traceMonitorExit";
    /**
     * Takes the same parameters as the enter call plus a trailing long for that id, and returns
     * nothing.
     */
    String traceMonitorExitMethodDescriptor          = "(Ljava/lang/Object;JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;ZJ)V";
    String getInstanceMethodName                     = "getInstance";
    String getInstanceMethodDescriptor               = "()Lde/drasaza/st/jmt/agent/MonitorEventTracingAgent;";

    String lockNumeratorInternalName                 = Type.getType(LockNumerator.class).getInternalName();
    String lockNumeratorDescriptor                   = Type.getType(LockNumerator.class).getDescriptor();
    String lockNumeratorGetAndIncrementMethodName    = "getAndIncrement";
    String lockNumeratorGetAndIncrementMethodDescriptor = "()J";

    String instrumentationUtilInternalName           = "de/drasaza/st/jmt/agent/instrumentation/InstrumentationUtil";
    String isSynchronizedMethodName                  = "isSynchronized";
    String isSynchronizedMethodDescriptor            = "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)Z";
}
