/*
 * Holds, for one monitor event, the local slot of the monitor object, plus the local slot and ASM
 * label range of the enter/exit mapping id. The start label and both offsets are fixed at
 * construction. The end label is the only mutable field; it stays null until
 * setEnterExitMappingIdEndLabel is called, and toString shows null before that.
 */
package de.drasaza.st.jmt.agent.instrumentation;

import org.objectweb.asm.Label;

public final class MonitorEventOffsets {
    private final int monitorObjectOffset;
    private final Label enterExitMappingIdStartLabel;
    private Label enterExitMappingIdEndLabel;
    private final int enterExitMappingIdOffset;

    public MonitorEventOffsets(int monitorObjectOffset, Label enterExitMappingIdStartLabel, int enterExitMappingIdOffset) {
        this.monitorObjectOffset = monitorObjectOffset;
        this.enterExitMappingIdStartLabel = enterExitMappingIdStartLabel;
        this.enterExitMappingIdOffset = enterExitMappingIdOffset;
    }

    public Label getEnterExitMappingIdStartLabel() {
        return enterExitMappingIdStartLabel;
    }

    public Label getEnterExitMappingIdEndLabel() {
        return enterExitMappingIdEndLabel;
    }

    public void setEnterExitMappingIdEndLabel(Label enterExitMappingIdEndLabel) {
        this.enterExitMappingIdEndLabel = enterExitMappingIdEndLabel;
    }

    public int getMonitorObjectOffset() {
        return monitorObjectOffset;
    }

    public int getEnterExitMappingIdOffset() {
        return enterExitMappingIdOffset;
    }

    @Override
    public String toString() {
        return "MonitorEventOffsets{" +
                "monitorObjectOffset=" + monitorObjectOffset +
                ", enterExitMappingIdStartLabel=" + enterExitMappingIdStartLabel +
                ", enterExitMappingIdEndLabel=" + enterExitMappingIdEndLabel +
                ", enterExitMappingIdOffset=" + enterExitMappingIdOffset +
                '}';
    }
}
