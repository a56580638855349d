/*
 * Wraps each monitorenter and monitorexit instruction in calls to the tracing agent. Before each
 * monitorenter it calls traceMonitorEnter with the monitor object, a LockNumerator number, the
 * class name, method name, descriptor and false, and stores the returned long in a new local.
 * After each monitorexit it calls traceMonitorExit with the same kind of arguments plus that
 * stored long. visitVarInsn tracks the local slots that monitorenter and monitorexit use to find
 * the monitor object, and visitMaxs turns the per-block records into debug variable entries.
 */
package de.drasaza.st.jmt.agent.instrumentation;

import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.InstructionAdapter;
import org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * The monitor slot is taken to be the last ASTORE before monitorenter and the last ALOAD before
 * monitorexit, which is the pattern javac emits for synchronized blocks.
 */
final class SynchronizedBlockMonitorEventTracingMethodVisitor extends InstructionAdapter implements Opcodes,
                                                                                                    TraceMonitorEventConstants {
    private final String className;
    private final String methodName;
    private final String descriptor;

    /**
     * monitorenter allocates the mapping-id local through this, so it must be set before the first
     * monitorenter is visited.
     */
    LocalVariablesSorter lvs;

    protected SynchronizedBlockMonitorEventTracingMethodVisitor(int api,
                                                                MethodVisitor mv,
                                                                String className,
                                                                String methodName,
                                                                String descriptor) {
        super(api, mv);
        this.className = className;
        this.methodName = methodName;
        this.descriptor = descriptor;
    }

    @Override
    public void visitCode() {
        super.visitCode();
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // Emits one debug entry per recorded block. The numeric suffix keeps the names distinct,
        // but numbering follows HashMap order, not bytecode order. The slots come from lvs.newLocal
        // and are final already, so the entries bypass lvs, which would map them once more.
        int enterExitMappingIdCnt = 0;
        for (MonitorEventOffsets value : monitorEventOffsetsMap.values()) {
            int enterExitMappingIdOffset = value.getEnterExitMappingIdOffset();
            Label startLabel = value.getEnterExitMappingIdStartLabel();
            Label endLabel = value.getEnterExitMappingIdEndLabel();
            super.visitLocalVariable("enterExitMappingId_BLOCK_" + enterExitMappingIdCnt++,
                                   Type.LONG_TYPE.getDescriptor(),
                                   null,
                                   startLabel,
                                   endLabel,
                                   enterExitMappingIdOffset);
        }
        // TODO: check if correct / possible / debug info available
        super.visitMaxs(maxStack, maxLocals);
    }

    /**
     * Stays -1 until an ASTORE is seen, so a monitorenter with no earlier store records its block
     * under key -1.
     */
    private int monitorObjectOffsetBeforeMonitorenter = -1;
    private int monitorObjectOffsetBeforeMonitorexit = -1;

    @Override
    public void visitVarInsn(int opcode, int var) {
        // TODO: check nesting!!! / marker (<relative_line_nr>?)

        // remember the local slot last stored (before monitorenter) and last loaded (before monitorexit)
        if (opcode == ASTORE) {
            monitorObjectOffsetBeforeMonitorenter = var;
        }

        if (opcode == ALOAD) {
            monitorObjectOffsetBeforeMonitorexit = var;
        }
        super.visitVarInsn(opcode, var);
    }

    /**
     * Keyed by monitor slot. A later monitorenter on the same slot replaces the earlier record, so
     * visitMaxs emits only one debug entry per slot.
     */
    private final Map<Integer, MonitorEventOffsets> monitorEventOffsetsMap = new HashMap<>();

    private int monitorEventTracerOffset = -1;

    @Override
    public void monitorenter() {
        Label enterExitMappingIdStartLabel = new Label();
        super.visitLabel(enterExitMappingIdStartLabel);

        // Allocates a long local, which takes two slots, that the original code never uses.
        int enterExitMappingIdOffset = lvs.newLocal(Type.LONG_TYPE);

        MonitorEventOffsets monitorEventOffsets = new MonitorEventOffsets(monitorObjectOffsetBeforeMonitorenter,
                                                                          enterExitMappingIdStartLabel,
                                                                          enterExitMappingIdOffset);
        monitorEventOffsetsMap.put(monitorObjectOffsetBeforeMonitorenter, monitorEventOffsets);

        // Stack built for traceMonitorEnter: agent instance, monitor object, lock number, class,
        // method name, descriptor, false. The call and the LSTORE below consume all of these, so
        // the stack that monitorenter expects is left unchanged.
        super.visitMethodInsn(INVOKESTATIC,
                              monitorEventTracingAgentInternalName,
                              getInstanceMethodName,
                              getInstanceMethodDescriptor,
                              false);

        super.visitVarInsn(ALOAD, monitorObjectOffsetBeforeMonitorenter); // redundant?
        // getAndIncrement takes no arguments ("()J"), so it pushes a long above the monitor object
        // without consuming it.
        super.visitMethodInsn(INVOKESTATIC,
                              lockNumeratorInternalName,
                              lockNumeratorGetAndIncrementMethodName,
                              lockNumeratorGetAndIncrementMethodDescriptor,
                              false);

        super.visitLdcInsn(className);
        super.visitLdcInsn(methodName);
        super.visitLdcInsn(descriptor);
        super.visitInsn(ICONST_0);

        super.visitMethodInsn(INVOKEVIRTUAL,
                              monitorEventTracingAgentInternalName,
                              traceMonitorEnterMethodName,
                              traceMonitorEnterMethodDescriptor,
                              false);

        super.visitVarInsn(Opcodes.LSTORE, enterExitMappingIdOffset);

        // The original instruction runs only after the trace call, so the enter event is recorded
        // before the thread can block on the lock.
        super.monitorenter();
    }

    @Override
    public void monitorexit() {
        // Emitted first, so the exit event is traced after the lock has been released.
        super.monitorexit();

        super.visitMethodInsn(INVOKESTATIC,
                              monitorEventTracingAgentInternalName,
                              getInstanceMethodName,
                              getInstanceMethodDescriptor,
                              false);

        // Looked up by the slot last loaded. If no monitorenter recorded that slot, get returns
        // null and the next line throws NullPointerException during instrumentation.
        MonitorEventOffsets monitorEventOffsets = monitorEventOffsetsMap.get(monitorObjectOffsetBeforeMonitorexit);
        int monitorObjectOffset = monitorEventOffsets.getMonitorObjectOffset();

        super.visitVarInsn(ALOAD, monitorObjectOffset);
        super.visitMethodInsn(INVOKESTATIC,
                              lockNumeratorInternalName,
                              lockNumeratorGetAndIncrementMethodName,
                              lockNumeratorGetAndIncrementMethodDescriptor,
                              false);
        super.visitLdcInsn(className);
        super.visitLdcInsn(methodName);
        super.visitLdcInsn(descriptor);
        super.visitInsn(ICONST_0);

        int enterExitMappingOffset = monitorEventOffsets.getEnterExitMappingIdOffset();
        // The id stored at monitorenter becomes the final long argument, which links this exit to
        // its enter.
        super.visitVarInsn(Opcodes.LLOAD, enterExitMappingOffset);

        super.visitMethodInsn(INVOKEVIRTUAL,
                              monitorEventTracingAgentInternalName,
                              traceMonitorExitMethodName,
                              traceMonitorExitMethodDescriptor,
                              false);

        // Every monitorexit for the block, including one on an exception path, sets a new end
        // label, so the last one visited fixes the end of the debug range.
        Label enterExitMappingIdEndLabel = new Label();
        super.visitLabel(enterExitMappingIdEndLabel);
        // set end label (later required in visitMaxs)
        monitorEventOffsets.setEnterExitMappingIdEndLabel(enterExitMappingIdEndLabel);
    }
}
