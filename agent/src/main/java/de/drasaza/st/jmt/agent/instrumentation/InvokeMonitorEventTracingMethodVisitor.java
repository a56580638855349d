/*
 * Rewrites calls to instance methods, and to static methods when enabled, so that a call whose
 * target turns out to be synchronized is wrapped in traceMonitorEnter and traceMonitorExit calls
 * on the tracer instance. The visitor buffers the whole method in a MethodNode. It then runs a
 * SourceInterpreter analysis to find which instructions produced each receiver, and builds
 * instruction lists keyed by the instruction they attach to. Only after every call site is handled
 * are the lists spliced in, and the result is replayed into the next visitor. The lvs field must
 * be set before visitEnd, because every new local is allocated through it.
 */
package de.drasaza.st.jmt.agent.instrumentation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.LocalVariablesSorter;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.Frame;
import org.objectweb.asm.tree.analysis.SourceInterpreter;
import org.objectweb.asm.tree.analysis.SourceValue;

/**
 * Each traced call site gets a run-time branch. isSynchronized is asked with the receiver or class
 * constant, the name and the descriptor. A non-zero result runs the enter tracing, the original
 * invoke and the exit tracing; zero jumps to an untraced copy of the invoke.
 */
final class InvokeMonitorEventTracingMethodVisitor extends MethodVisitor implements Opcodes, TraceMonitorEventConstants {
    /**
     * Receives the rewritten method only once, in visitEnd; until then every event goes to the
     * buffering MethodNode.
     */
    private final MethodVisitor next;
    private final String owner;
    private final boolean traceInvokeStatic;
    /**
     * Assigned by the class visitor right after construction and must be set before visitEnd runs.
     * It wraps this visitor, so indexes from its newLocal are already in the index space of the
     * buffered code and are used without further remapping.
     */
    LocalVariablesSorter lvs;

    public InvokeMonitorEventTracingMethodVisitor(int api, int access, String owner, String methodName,
                                                  String descriptor, String signature, String[] exceptions,
                                                  MethodVisitor methodVisitor, boolean traceInvokeStatic) {
        // Every event is delegated to a fresh MethodNode, so the complete method body is available
        // for analysis in visitEnd.
        super(api, new MethodNode(api, access, methodName, descriptor, signature, exceptions));
        this.owner = owner;
        this.next = methodVisitor;
        this.traceInvokeStatic = traceInvokeStatic;
    }

    @Override
    public void visitCode() {
        super.visitCode();
    }

    /**
     * Computed once on first use and reused for every call site. This only works because nothing
     * is inserted until the loop in visitEnd ends, so indexes from indexOf still match the
     * analysed list.
     */
    private Frame<SourceValue>[] frames = null;

    private Frame<SourceValue>[] getFrames(String owner, MethodNode methodNode) throws AnalyzerException {
        if (frames == null) {
            SourceInterpreter interpreter = new SourceInterpreter();
            Analyzer<SourceValue> analyzer = new Analyzer<>(interpreter);
            frames = analyzer.analyze(owner, methodNode);
        }
        return frames;
    }

    /**
     * Returns the stack and locals state just before the instruction at index runs.
     */
    Frame<SourceValue> getFrame(MethodNode methodNode, int index) throws AnalyzerException {
        return getFrames(owner, methodNode)[index];
    }

    /**
     * Lists keyed by the instruction they go before or after; keys are nodes of the original list,
     * which remain valid anchors after other insertions.
     */
    private final Map<AbstractInsnNode, InsnList> instructionsToAddBefore = new HashMap<>();
    private final Map<AbstractInsnNode, InsnList> instructionsToAddAfter = new HashMap<>();
    /**
     * Receiver copies keyed by the instruction that produced the receiver, or by that
     * instruction's clone.
     */
    private final Map<AbstractInsnNode, InsnList> instructionsToAddOnInvokeObject = new HashMap<>();
    private int monitorEventTracerOffset = -1;
    private LabelNode endLabel;
    /**
     * Maps each processed call to its copy on the untraced path, so a later call whose receiver
     * comes from it can store the receiver on both paths.
     */
    private final Map<AbstractInsnNode, AbstractInsnNode> clones = new HashMap<>();

    @Override
    public void visitEnd() {
        // mv is the MethodNode given to the super constructor.
        MethodNode methodNode = (MethodNode) mv;

        // Counts traced call sites and gives the new locals unique debug names, e.g.
        // object_INVOKE_0 and enterExitMappingId_INVOKE_0 for the first site, then suffix 1 for
        // the second.
        int enterExitMappings = 0;
        try {
            Iterator<AbstractInsnNode> iterator = methodNode.instructions.iterator();
            while (iterator.hasNext()) {
                AbstractInsnNode instruction = iterator.next();
                int opcode = instruction.getOpcode();
                // INVOKESPECIAL and INVOKEDYNAMIC are never traced; INVOKESTATIC only when
                // traceInvokeStatic is set.
                if (opcode != INVOKEVIRTUAL && opcode != INVOKEINTERFACE && (!traceInvokeStatic || opcode != INVOKESTATIC)) {
                    continue;
                }
                MethodInsnNode methodInsnNode = (MethodInsnNode) instruction;

                // Stays -1 for static calls; the enter and exit builders test >= 0 to choose
                // between loading this local and a class constant.
                int invokeObjectOffset = -1;

                InsnList beforeList = new InsnList();

                if (opcode != INVOKESTATIC) {
                    // Allocates a local and schedules DUP/ASTORE after the receiver's producers,
                    // so the receiver can be loaded again here without disturbing the receiver and
                    // arguments already on the stack.
                    invokeObjectOffset = instrumentLastInvokeObjectInstruction(methodNode, methodInsnNode, enterExitMappings);

                    //Load the object synchronized on
                    beforeList.add(new VarInsnNode(ALOAD, invokeObjectOffset));
                } else {
                    //Load the class synchronized on
                    beforeList.add(new LdcInsnNode(Type.getType("L" + methodInsnNode.owner + ";")));
                }

                // With the object or class below them, name and descriptor form the three
                // arguments of isSynchronized. It is evaluated at run time with the actual
                // receiver, so one call site can take either path.
                beforeList.add(new LdcInsnNode(methodInsnNode.name));
                beforeList.add(new LdcInsnNode(methodInsnNode.desc));

                //call method isSynchronized()
                beforeList.add(new MethodInsnNode(INVOKESTATIC, instrumentationUtilInternalName,
                        isSynchronizedMethodName, isSynchronizedMethodDescriptor, false));

                // jump to label FALSE, if the invoked method is not synchronized
                LabelNode falseLabel = new LabelNode();
                LabelNode trueLabel = new LabelNode();
                // IFEQ pops the int result, and zero skips the enter tracing. The inserted code
                // only pushes and pops its own values, so both paths reach their invoke with the
                // same receiver and arguments on the stack.
                beforeList.add(new JumpInsnNode(IFEQ, falseLabel));

                // Returns the incremented counter, so the next call site gets new local names.
                InsertInstructionsResult insertInstructionsResult = addTraceMonitorEnterInstructions(methodInsnNode, beforeList, enterExitMappings, invokeObjectOffset);
                enterExitMappings = insertInstructionsResult.enterExitMappings;

                // Kept in the map and not inserted yet, so later frame lookups still index the
                // unchanged list.
                instructionsToAddBefore.put(methodInsnNode, beforeList);

                InsnList afterList = new InsnList();

                LabelNode enterExitEndLabel = insertInstructionsResult.enterExitEndLabel;
                int enterExitMappingIdOffset = insertInstructionsResult.enterExitMappingIdOffset;

                // Exit tracing follows the original invoke, so it runs only on the path where the
                // enter tracing ran, and it reads the id that path stored.
                addTraceMonitorExitInstructions(afterList, methodInsnNode, enterExitMappingIdOffset, invokeObjectOffset, enterExitEndLabel);

                // jump to label TRUE, so that the invocation is not executed again
                afterList.add(new JumpInsnNode(GOTO, trueLabel));

                //add LABEL FALSE:
                afterList.add(falseLabel);

                //add a copy of the original instruction
                AbstractInsnNode clone = methodInsnNode.clone(null);
                // The clone keeps opcode, owner, name and descriptor, so the untraced path makes
                // the same call.
                afterList.add(clone);
                clones.put(methodInsnNode, clone);

                //add LABEL TRUE:
                afterList.add(trueLabel);

                instructionsToAddAfter.put(methodInsnNode, afterList);
            }
        } catch (AnalyzerException e) {
            // An analysis failure ends the loop. Call sites handled earlier keep their complete
            // lists, the failing and later ones stay as they were, and the method is still passed
            // on.
            e.printStackTrace();
        }

        // All splicing happens here, after all analysis. Receiver stores go in last, directly
        // after their producer. When the producer is itself a traced call, the store sits between
        // that call and its exit tracing, and its clone gets its own store on the other path.
        for (Map.Entry<AbstractInsnNode, InsnList> entry : instructionsToAddBefore.entrySet()) {
            methodNode.instructions.insertBefore(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<AbstractInsnNode, InsnList> entry : instructionsToAddAfter.entrySet()) {
            methodNode.instructions.insert(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<AbstractInsnNode, InsnList> entry : instructionsToAddOnInvokeObject.entrySet()) {
            methodNode.instructions.insert(entry.getKey(), entry.getValue());
        }

        if (endLabel != null) {
            methodNode.instructions.add(endLabel);
        }

        // Replays the rewritten method, including the new local variable entries, into the next
        // visitor.
        methodNode.accept(next);
    }

    /**
     * Builds tracer.traceMonitorEnter with the object or class, the value
     * LockNumerator.getAndIncrement returns for it, owner, name, descriptor and true. The long
     * result is stored in a new local so the matching exit call can pass it back.
     */
    private InsertInstructionsResult addTraceMonitorEnterInstructions(MethodInsnNode methodInsnNode, InsnList beforeList, int enterExitMappings, int invokeObjectOffset) {
        //Load the tracer instance
        beforeList.add(new MethodInsnNode(INVOKESTATIC,
                monitorEventTracingAgentInternalName,
                getInstanceMethodName,
                getInstanceMethodDescriptor, false));

        if (invokeObjectOffset >= 0) {
            beforeList.add(new VarInsnNode(ALOAD, invokeObjectOffset));
        } else {
            beforeList.add(new LdcInsnNode(Type.getType("L" + methodInsnNode.owner + ";")));
        }

        //Call method LockNumerator.getAndIncrement():
        beforeList.add(new MethodInsnNode(INVOKESTATIC,
                lockNumeratorInternalName,
                lockNumeratorGetAndIncrementMethodName,
                lockNumeratorGetAndIncrementMethodDescriptor, false));

        //Load the owner of the invoked method
        beforeList.add(new LdcInsnNode(methodInsnNode.owner));

        //Load the name of the invoked method
        beforeList.add(new LdcInsnNode(methodInsnNode.name));

        //Load the descriptor of the invoked method
        beforeList.add(new LdcInsnNode(methodInsnNode.desc));

        //Load the boolean flag (always true here)
        beforeList.add(new InsnNode(ICONST_1));

        //Call method traceMonitorEnter:
        beforeList.add(new MethodInsnNode(INVOKEVIRTUAL,
                monitorEventTracingAgentInternalName,
                traceMonitorEnterMethodName,
                traceMonitorEnterMethodDescriptor,
                false));

        // A long takes two slots, and newLocal reserves both.
        int enterExitMappingIdOffset = lvs.newLocal(Type.LONG_TYPE);
        LabelNode enterExitStartLabel = new LabelNode();
        beforeList.add(enterExitStartLabel);
        LabelNode enterExitEndLabel = new LabelNode();
        //add enterExitMappingId local variable to method node
        LocalVariableNode enterExitMappingId = new LocalVariableNode("enterExitMappingId_INVOKE_" + enterExitMappings,
                Type.LONG_TYPE.getDescriptor(), null, enterExitStartLabel, enterExitEndLabel, enterExitMappingIdOffset);
        // Passes through this visitor, not lvs, so the already remapped index goes unchanged into
        // the MethodNode's local variable table. Its range ends at the label placed after the exit
        // call.
        enterExitMappingId.accept(this);
        //Store the result value in a local variable:
        beforeList.add(new VarInsnNode(LSTORE, enterExitMappingIdOffset));
        return new InsertInstructionsResult(enterExitMappings + 1, enterExitEndLabel, enterExitMappingIdOffset, invokeObjectOffset);
    }

    /**
     * Carries what visitEnd needs from the enter step to build the matching exit step.
     */
    private static final class InsertInstructionsResult {
        final int enterExitMappings;
        final LabelNode enterExitEndLabel;
        final int enterExitMappingIdOffset;
        final int invokeObjectOffset;

        public InsertInstructionsResult(int enterExitMappings, LabelNode enterExitEndLabel, int enterExitMappingIdOffset,
                                        int invokeObjectOffset) {
            this.enterExitMappings = enterExitMappings;
            this.enterExitEndLabel = enterExitEndLabel;
            this.enterExitMappingIdOffset = enterExitMappingIdOffset;
            this.invokeObjectOffset = invokeObjectOffset;
        }
    }

    /**
     * Places DUP/ASTORE right after each instruction that produced the receiver, so the receiver is
     * copied to a new local without disturbing the stack. A receiver from a conditional expression
     * has one producer per path, and each path needs the store.
     */
    private int instrumentLastInvokeObjectInstruction(MethodNode methodNode, MethodInsnNode methodInsnNode, int enterExitMappings) throws AnalyzerException {
        // Object type gives one reference slot for the receiver copy, whatever the receiver's
        // declared type.
        int invokeObjectIndex = lvs.newLocal(Type.getType(Object.class));

        //add object local variable to method node
        LocalVariableNode invokeObject = new LocalVariableNode("object_INVOKE_" + enterExitMappings,
                Type.getType(Object.class).getDescriptor(), null, new LabelNode(), new LabelNode(), invokeObjectIndex);
        invokeObject.accept(this);

        for (AbstractInsnNode instruction : getLastInstructionsOfTheInvokeObject(methodNode, methodInsnNode)) {
            // duplicate the receiver and store it in the new local variable
            InsnList list = new InsnList();
            list.add(new InsnNode(DUP));
            list.add(new VarInsnNode(ASTORE, invokeObjectIndex));

            instructionsToAddOnInvokeObject.put(instruction, list);
            // If the producer is a call processed earlier, it exists twice after splicing, once on
            // each branch, so both copies need the store.
            AbstractInsnNode clone = clones.get(instruction);
            if (clone != null) {
                InsnList cloneList = new InsnList();
                cloneList.add(new InsnNode(DUP));
                cloneList.add(new VarInsnNode(ASTORE, invokeObjectIndex));
                instructionsToAddOnInvokeObject.put(clone, cloneList);
            }
        }

        return invokeObjectIndex;
    }

    /**
     * Mirrors the enter call with the same object or class, a fresh LockNumerator value, owner,
     * name, descriptor and true, plus the id stored by the enter step. It then closes that id's
     * local variable range.
     */
    private void addTraceMonitorExitInstructions(InsnList afterList,
                                                 MethodInsnNode methodInsnNode,
                                                 int enterExitMappingIdOffset,
                                                 int invokeObjectOffset,
                                                 LabelNode enterExitEndLabel) {

        //Get the tracer instance
        afterList.add(new MethodInsnNode(INVOKESTATIC, monitorEventTracingAgentInternalName,
                getInstanceMethodName,
                getInstanceMethodDescriptor, false));
        // The asserts tie the offset to the opcode: -1 for static calls and a real local for all
        // others.
        if (invokeObjectOffset >= 0) {
            assert (methodInsnNode.getOpcode() != INVOKESTATIC);
            afterList.add(new VarInsnNode(ALOAD, invokeObjectOffset));
        } else {
            assert (methodInsnNode.getOpcode() == INVOKESTATIC);
            afterList.add(new LdcInsnNode(Type.getType("L" + methodInsnNode.owner + ";")));
        }

        //Call method LockNumerator.getAndIncrement()
        afterList.add(new MethodInsnNode(INVOKESTATIC, lockNumeratorInternalName, lockNumeratorGetAndIncrementMethodName, lockNumeratorGetAndIncrementMethodDescriptor, false));

        //Load the owner of the invoked method
        afterList.add(new LdcInsnNode(methodInsnNode.owner));

        //Load the name of the invoked method
        afterList.add(new LdcInsnNode(methodInsnNode.name));

        //Load the descriptor of the invoked method
        afterList.add(new LdcInsnNode(methodInsnNode.desc));

        //Load the boolean flag (always true here)
        afterList.add(new InsnNode(ICONST_1));

        //Load the Id for matching enter/exit mappings
        afterList.add(new VarInsnNode(LLOAD, enterExitMappingIdOffset));

        //Call method traceMonitorExit:
        afterList.add(new MethodInsnNode(INVOKEVIRTUAL, monitorEventTracingAgentInternalName, traceMonitorExitMethodName,
                traceMonitorExitMethodDescriptor, false));

        // Ends the debug range of the enterExitMappingId local right after the exit call.
        afterList.add(enterExitEndLabel);
    }

    /**
     * paramAt counts down from the top of the stack. For obj.m(int, String) the stack ends with
     * obj, int, String, so paramAt 2 selects obj. A value with no producer, such as a caught
     * exception still on the stack, fails the analysis.
     */
    private Set<AbstractInsnNode> getLastInstructionsOfParam(MethodNode methodNode, MethodInsnNode methodInsnNode, int paramAt) throws AnalyzerException {
        // The index comes from the unmodified list, matching the cached frames array.
        int index = methodNode.instructions.indexOf(methodInsnNode);
        Frame<SourceValue> frame = getFrame(methodNode, index);
        int stackSize = frame.getStackSize();
        int lastIndex = stackSize - 1;
        SourceValue objectOnWhichToCallTheMethod = frame.getStack(lastIndex - paramAt);

        if (objectOnWhichToCallTheMethod.insns.isEmpty()) {
            throw new AnalyzerException(methodInsnNode, "No instruction produces the receiver");
        }
        return objectOnWhichToCallTheMethod.insns;
    }

    private Set<AbstractInsnNode> getLastInstructionsOfTheInvokeObject(MethodNode methodNode, MethodInsnNode methodInsnNode) throws AnalyzerException {
        // Frame keeps one entry per value, so a long or double argument counts once. For m(long,
        // int) the stack ends with obj, long, int; size 3 gives lastIndex 2, paramAt 2, and
        // getStack(0) is obj.
        int numberOfArguments = Type.getArgumentTypes(methodInsnNode.desc).length;
        return getLastInstructionsOfParam(methodNode, methodInsnNode, numberOfArguments);
    }
}
