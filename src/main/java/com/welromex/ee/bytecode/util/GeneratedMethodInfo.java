/*
 * Tracks the state of one method while bytecode is generated for it. Constructors push and pop
 * entries on the context-variable and outputter stacks in nested order, and the getters read the
 * innermost entry. Labels come from newLabel so they can be recorded, are marked at most once
 * through placeLabel, and checkLabels then confirms that every used label was placed. Local
 * variable slots are recycled per Java class through allocateLocal and releaseLocal.
 * currentGenerator must be set before placing labels or allocating locals, because both write
 * through it.
 */
package com.welromex.ee.bytecode.util;

import com.welromex.objectweb.asm.Type;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * This class is created for each compiled method, and contains information about the
 * current state of the compiler. This includes:
 *  - the stack of variables holding the context item of each constructor
 *  - the stack of variables holding the outputter of each constructor
 *  - the labels and local variable slots allocated in the method
 */


public class GeneratedMethodInfo {
    /**
     * The current generator
     */

    /*@Nullable*/ public Generator currentGenerator;
    /**
     * Allow debug information to be generated.
     */

    public boolean debug;

    /**
     * contextVariablePosition is the local slot holding the context item; contextIsArgument
     * records whether that slot is a method parameter.
     */
    private static class ContextVariableInfo {
        int contextVariablePosition;
        boolean contextIsArgument;
    }

    private static class OutputterInfo {
        int outputterPosition;
    }

    /**
     * A slot whose inUse is false can be handed out again by allocateLocal, but only for the
     * identical class.
     */
    public static class LocalSlotInfo {
        public int slotNumber;
        public Class theClass;
        boolean inUse;
    }

    private LabelInfo tailCallLabel = null;
    private Stack<ContextVariableInfo> contextVariableStack = new Stack<ContextVariableInfo>();

    private Stack<OutputterInfo> outputterStack = new Stack<OutputterInfo>();

    public Set<LabelInfo> createdLabels = new HashSet<LabelInfo>();

    /**
     * Entries are never removed; releasing only clears inUse, so the list grows only when no free
     * slot of the requested class exists.
     */
    public List<LocalSlotInfo> slotList = new ArrayList<LocalSlotInfo>(20);

    // The stack holds a LabelInfo for the top of the xsl:iterate-loop
    private Stack<LabelInfo> xslIterateLoopLabelStack = new Stack<LabelInfo>();

    // The stack holds a LabelInfo for the end of the xsl:iterate-loop
    private Stack<LabelInfo> xslIterateBreakLabelStack = new Stack<LabelInfo>();

    public void pushContextVariableInfo(int position, boolean isArgument) {
        ContextVariableInfo info = new ContextVariableInfo();
        info.contextVariablePosition = position;
        info.contextIsArgument = isArgument;
        contextVariableStack.push(info);
    }

    public void pushOutputterInfo(int position) {
        OutputterInfo info = new OutputterInfo();
        info.outputterPosition = position;
        outputterStack.push(info);
    }

    public void popContextVariableInfo() {
        contextVariableStack.pop();
    }

    public void popOutputterInfo() {
        outputterStack.pop();
    }

    /**
     * peek throws EmptyStackException if nothing has been pushed, so a context variable must be
     * pushed before this is called.
     */
    public int getContextVariablePosition() {
        return contextVariableStack.peek().contextVariablePosition;
    }

    public int getOutputterPosition() {
        return outputterStack.peek().outputterPosition;
    }

    /**
     * Reads the bottom entry, not the top: it reports whether the outermost outputter has a real
     * slot, with -1 meaning none. An empty stack makes get(0) throw.
     */
    public boolean isOutputterInitialized() {
        return outputterStack.get(0).outputterPosition != -1;
    }

    public boolean isContextVariableAnArgument() {
        return contextVariableStack.peek().contextIsArgument;
    }

    /*@Nullable*/
    public Generator getCurrentGenerator() {
        return currentGenerator;
    }

    public LabelInfo newLabel(String name) {
        LabelInfo labelInfo = new LabelInfo();
        labelInfo.name = name;
        labelInfo.theLabel = new NamedLabel();
        labelInfo.theLabel.setName(name);
        createdLabels.add(labelInfo);
        return labelInfo;
    }

    /**
     * Marking the same label twice raises AssertionError. With debug on, each placement also emits
     * a trace call.
     */
    public void placeLabel(LabelInfo labelInfo) {
        if (labelInfo.isMarked) {
            throw new AssertionError("The Label: " + labelInfo.name + " has already been marked");
        } else {
            labelInfo.isMarked = true;
            currentGenerator.mark(labelInfo.theLabel);
            generateTracePoint(labelInfo.name);
        }
    }

    public LabelInfo placeNewLabel(String name) {
        LabelInfo label = newLabel(name);
        placeLabel(label);
        return label;
    }

    /**
     * Labels that were created but never used may stay unmarked without error.
     */
    public void checkLabels() {
        for (LabelInfo labelInfo : createdLabels) {
            if (labelInfo.isUsed() && !labelInfo.isMarked) {
                throw new AssertionError("The Label: " + labelInfo.name + " has been used but not marked");
            }
        }
    }

    public Stack<LabelInfo> getXslIterateLoopLabelStack() {
        return xslIterateLoopLabelStack;
    }

    public Stack<LabelInfo> getXslIterateBreakLabelStack() {
        return xslIterateBreakLabelStack;
    }

    /**
     * First-fit reuse by exact class identity. For example, allocating String gets a new slot t;
     * after releaseLocal(t), the next String request returns t without calling newLocal. An Object
     * request would still create a new slot.
     */
    public int allocateLocal(Class theClass) {
        for (LocalSlotInfo slot : slotList) {
            if (slot.theClass == theClass && !slot.inUse) {
                slot.inUse = true;
                return slot.slotNumber;
            }
        }
        int t = currentGenerator.newLocal(Type.getType(theClass));
        LocalSlotInfo slot = new LocalSlotInfo();
        slot.theClass = theClass;
        slot.inUse = true;
        slot.slotNumber = t;
        slotList.add(slot);
        return t;
    }

    /**
     * An unknown slot number is ignored, and releasing an already free slot has no effect.
     */
    public void releaseLocal(int slotNumber) {
        for (LocalSlotInfo slot : slotList) {
            if (slot.slotNumber == slotNumber) {
                slot.inUse = false;
                return;
            }
        }
    }

    /**
     * Each call takes the next value of the static CompilerService.tracePoint counter. The number
     * is embedded as a constant passed to ByteCodeTrace.trace, so every trace point gets its own
     * id.
     */
    private void generateTracePoint(String labelName) {
        if (debug) {
            currentGenerator.push(CompilerService.tracePoint++);
            currentGenerator.invokeStaticMethod(ByteCodeTrace.class, "trace", int.class);
        }
    }

    /**
     * Holds a single label rather than a stack, so setting a new one replaces the previous label.
     */
    public void setTailCallLabel(LabelInfo label) {
        tailCallLabel = label;
    }

    public LabelInfo getTailCallLabel() {
        return tailCallLabel;
    }
}
