/*
 * Wraps every method in a two-stage chain. The returned LocalVariablesSorter feeds
 * InvokeMonitorEventTracingMethodVisitor, which buffers the method. At its end, that visitor
 * replays the rewritten code into a second sorter feeding
 * SynchronizedBlockMonitorEventTracingMethodVisitor, which writes to the next class visitor's
 * method visitor. Each stage has its own sorter, so each allocates new locals above the ones it
 * receives.
 */
package de.drasaza.st.jmt.agent.instrumentation;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.LocalVariablesSorter;

public final class MonitorEventTracingClassVisitor extends ClassVisitor implements Opcodes {

    private static final int API_VERSION = Opcodes.ASM7;

    private final String className;
    private final boolean traceInvokeStatic;

    public MonitorEventTracingClassVisitor(ClassVisitor cv, String className, boolean traceInvokeStatic) {
        super(API_VERSION, cv);
        this.className = className;
        this.traceInvokeStatic = traceInvokeStatic;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                                     String[] exceptions) {
        // Obtained first, so the chain ends at the downstream class visitor's method visitor.
        MethodVisitor methodVisitor = cv.visitMethod(access, name, descriptor, signature, exceptions);
        SynchronizedBlockMonitorEventTracingMethodVisitor synchronizedBlockMonitorEventTracingMethodVisitor = new SynchronizedBlockMonitorEventTracingMethodVisitor(API_VERSION, methodVisitor, className, name, descriptor);
        // The sorter is built around the visitor and then stored in its field, so the visitor's
        // newLocal calls and its incoming events share one numbering.
        synchronizedBlockMonitorEventTracingMethodVisitor.lvs = new LocalVariablesSorter(access, descriptor, synchronizedBlockMonitorEventTracingMethodVisitor);

        // Its next visitor is the second stage's sorter, which remaps the replayed code again.
        InvokeMonitorEventTracingMethodVisitor invokeMonitorEventTracingMethodVisitor = new InvokeMonitorEventTracingMethodVisitor(API_VERSION, access, className, name, descriptor, signature, exceptions, synchronizedBlockMonitorEventTracingMethodVisitor.lvs, traceInvokeStatic);
        invokeMonitorEventTracingMethodVisitor.lvs = new LocalVariablesSorter(access, descriptor, invokeMonitorEventTracingMethodVisitor);
        // Returning the sorter rather than the visitor sends the reader's events through remapping
        // before they are buffered.
        return invokeMonitorEventTracingMethodVisitor.lvs;
    }
}
