/*
 * Event for entering or leaving a monitor from instrumented code. It names the class, method and
 * descriptor, whether it was recorded as a synchronized method, and the id that links an enter to
 * its exit. streamContentTo writes only attributes, with no children or text, onto the element
 * that streamEventTo opened.
 */
package de.drasaza.st.jmt.commons.events;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * An enter and its exit carry the same enterExitMappingId.
 */
public class MonitorEnterExitEvent extends MonitorEvent {

    private final String className;
    private final String methodName;
    private final String methodDescriptor;
    private final boolean isSynchronized;
    private final long enterExitMappingId;

    public MonitorEnterExitEvent(MonitorEventType type,
                                 Object monitorObject,
                                 long tracingCount,
                                 String className,
                                 String methodName,
                                 String methodDescriptor,
                                 boolean isSynchronized,
                                 long enterExitMappingId) {
        super(type, monitorObject, tracingCount);
        this.className = className;
        this.methodName = methodName;
        this.methodDescriptor = methodDescriptor;
        this.isSynchronized = isSynchronized;
        this.enterExitMappingId = enterExitMappingId;
    }

    @Override
    void streamContentTo(XMLStreamWriter xmlStreamWriter, int indent) throws XMLStreamException {
        writeAttribute(xmlStreamWriter, "class-name", className);
        writeAttribute(xmlStreamWriter, "method-name", methodName);
        writeAttribute(xmlStreamWriter, "method-descriptor", methodDescriptor);
        // Values go through String.valueOf, so the flag appears as true or false and the id in
        // plain decimal.
        writeAttribute(xmlStreamWriter, "synchronized", isSynchronized);
        writeAttribute(xmlStreamWriter, "enter-exit-mapping-id", enterExitMappingId);
    }
}
