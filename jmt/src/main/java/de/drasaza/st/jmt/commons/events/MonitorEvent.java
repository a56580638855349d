package de.drasaza.st.jmt.commons.events;

import de.drasaza.st.jmt.commons.util.Util;

import java.io.Serializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Built in the traced JVM and sent to the server. The monitor object itself is not kept, because
 * the server's stream filter admits only the commons packages, java.lang and java.util; its
 * identity hash code and class name identify it instead.
 */
public abstract class MonitorEvent implements Serializable {

    private final MonitorEventType type;
    private final int monitorIdentityHashCode;
    private final String monitorClassName;
    private final long tracingCount;
    private final long threadId;
    private final String threadName;
    private final long time;

    MonitorEvent(MonitorEventType type, Object monitorObject, long tracingCount) {
        this.type = type;
        monitorIdentityHashCode = System.identityHashCode(monitorObject);
        monitorClassName = monitorObject == null ? null : monitorObject.getClass().getName();
        this.tracingCount = tracingCount;
        // the building thread is the traced one
        threadId = Thread.currentThread().getId();
        threadName = Thread.currentThread().getName();
        time = System.nanoTime();
    }

    /**
     * Writes the event as one element on its own line, e.g. MONITOR_ENTER as monitor-enter, with
     * its values as attributes.
     */
    public final void streamEventTo(XMLStreamWriter xmlStreamWriter, int indent) throws XMLStreamException {
        xmlStreamWriter.writeCharacters(System.getProperty("line.separator"));
        xmlStreamWriter.writeCharacters(Util.getIndentationString(indent));
        xmlStreamWriter.writeStartElement(type.name().toLowerCase().replace('_', '-'));
        writeAttribute(xmlStreamWriter, "monitor-identity-hash-code", monitorIdentityHashCode);
        writeAttribute(xmlStreamWriter, "monitor-class-name", monitorClassName);
        writeAttribute(xmlStreamWriter, "tracing-count", tracingCount);
        writeAttribute(xmlStreamWriter, "thread-id", threadId);
        writeAttribute(xmlStreamWriter, "thread-name", threadName);
        writeAttribute(xmlStreamWriter, "time", time);
        streamContentTo(xmlStreamWriter, indent);
        xmlStreamWriter.writeEndElement();
    }

    /**
     * Adds the subclass's attributes, and any child elements, to the element that is open.
     */
    abstract void streamContentTo(XMLStreamWriter xmlStreamWriter, int indent) throws XMLStreamException;

    static void writeAttribute(XMLStreamWriter xmlStreamWriter, String name, Object value) throws XMLStreamException {
        xmlStreamWriter.writeAttribute(name, String.valueOf(value));
    }
}
