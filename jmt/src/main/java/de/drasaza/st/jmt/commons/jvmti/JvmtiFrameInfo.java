/*
 * Holds what a JVMTI-style sampler reports about one stack frame: the method's name, signature and
 * class, its bytecode position, its line number table and the frame's depth. The full constructor
 * fills every field, while the line-only constructor marks the bytecode fields as -1 and leaves
 * the three arrays null. toString, getLineNumberTableString and getBytecodesString turn those
 * fields into text, and the getters give callers read access.
 */
package de.drasaza.st.jmt.commons.jvmti;

import java.io.Serializable;
import java.util.Arrays;

public class JvmtiFrameInfo implements Serializable {

    private final String methodName;
    private final String methodSignature;
    private final String methodClass;

    /**
     * These three hold -1 when the line-only constructor built the object, so -1 means no bytecode
     * position was recorded.
     */
    private final int bytecodeIndex;
    private final int bytecode;
    private final int previousBytecode;
    private final int[] bytecodes;

    private final int lineNumber;
    /**
     * lineNumbers and startLocations are parallel arrays: entry i of one belongs to entry i of the
     * other, as getLineNumberTableString pairs them.
     */
    private final int[] lineNumbers;
    private final int[] startLocations;

    private final int frameDepth;

    /**
     * The arrays are stored by reference, and the getters hand back those same arrays, so a change
     * made by the caller or by a reader shows through in this object.
     */
    public JvmtiFrameInfo(String methodName,
                          String methodSignature,
                          String methodClass,
                          int bytecodeIndex,
                          int bytecode,
                          int previousBytecode,
                          int[] bytecodes,
                          int lineNumber,
                          int[] lineNumbers,
                          int[] startLocations,
                          int frameDepth) {
        this.methodName = methodName;
        this.methodSignature = methodSignature;
        this.methodClass = methodClass;
        this.bytecodeIndex = bytecodeIndex;
        this.bytecode = bytecode;
        this.previousBytecode = previousBytecode;
        this.bytecodes = bytecodes;
        this.lineNumber = lineNumber;
        this.lineNumbers = lineNumbers;
        this.startLocations = startLocations;
        this.frameDepth = frameDepth;
    }

    /**
     * Used when only a line number and depth are known; toString still works because it checks
     * lineNumbers for null before formatting the table.
     */
    public JvmtiFrameInfo(String methodName,
                          String methodSignature,
                          String methodClass,
                          int lineNumber,
                          int frameDepth) {
        this.methodName = methodName;
        this.methodSignature = methodSignature;
        this.methodClass = methodClass;
        this.bytecodeIndex = -1;
        this.bytecode = -1;
        this.previousBytecode = -1;
        this.bytecodes = null;
        this.lineNumber = lineNumber;
        this.lineNumbers = null;
        this.startLocations = null;
        this.frameDepth = frameDepth;
    }

    @Override
    public String toString() {
        String result = "";
        result += "JvmtiFrameInfo{" +
                "methodName='" + methodName + '\'' +
                ", methodSignature='" + methodSignature + '\'' +
                ", methodClass='" + methodClass + '\'' +
                ", bytecodeIndex=" + bytecodeIndex +
                ", bytecode=" + bytecode +
                ", previousBytecode=" + previousBytecode +
                ", bytecodes=" + Arrays.toString(bytecodes) +
                ", lineNumber=" + lineNumber +
                ", lineNumberTable=";
        // the line-only constructor leaves the table null, which Arrays.toString also prints as null
        result += lineNumbers != null ? getLineNumberTableString() : "null";
        result += ", frameDepth=" + frameDepth + "}";
        return result;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMethodSignature() {
        return methodSignature;
    }

    public String getMethodClass() {
        return methodClass;
    }

    public int getBytecodeIndex() {
        return bytecodeIndex;
    }

    public int getBytecode() {
        return bytecode;
    }

    public int getPreviousBytecode() {
        return previousBytecode;
    }

    public int[] getBytecodes() {
        return bytecodes;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int[] getLineNumbers() {
        return lineNumbers;
    }

    public int[] getStartLocations() {
        return startLocations;
    }

    public int getFrameDepth() {
        return frameDepth;
    }

    /**
     * Pairs each line number with its start location, e.g. lineNumbers {10,12} and startLocations
     * {0,5} give "10[0],12[5]", and empty arrays give "". The asserts only run with -ea; without
     * it a null table fails with a NullPointerException at lineNumbers.length, and a shorter
     * startLocations array fails with an index error.
     */
    public String getLineNumberTableString() {
        StringBuilder result = new StringBuilder();
        assert lineNumbers != null;
        for (int i = 0; i < lineNumbers.length; i++) {
            assert startLocations != null;
            result.append(lineNumbers[i]).append("[").append(startLocations[i]).append("]");
            if (i < lineNumbers.length - 1) result.append(",");
        }
        return result.toString();
    }

    /**
     * Joins the values with commas, e.g. {1,2,3} gives "1,2,3"; the same null rule as for the line
     * table applies.
     */
    public String getBytecodesString() {
        StringBuilder result = new StringBuilder();
        assert bytecodes != null;
        for (int i = 0; i < bytecodes.length; i++) {
            result.append(bytecodes[i]);
            if (i < bytecodes.length - 1) result.append(",");
        }
        return result.toString();
    }

}
