/*
 * Event for monitor contention and waits. Beyond the common attributes, it carries a mapping
 * number, an optional JVMTI thread info and an optional array of stack frames. streamContentTo
 * adds the mapping attribute to the element that streamEventTo opened, then writes the thread info
 * and each frame as empty child elements, each on its own line and indented four deeper. Finally
 * it positions the event's end tag back at the event's own indent.
 */
package de.drasaza.st.jmt.commons.events;

import de.drasaza.st.jmt.commons.jvmti.JvmtiFrameInfo;
import de.drasaza.st.jmt.commons.jvmti.JvmtiThreadInfo;
import de.drasaza.st.jmt.commons.util.Util;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Contention and wait events. The thread info and the frames are written as child elements.
 */
public class MonitorContentionEvent extends MonitorEvent {

    private final JvmtiThreadInfo jvmtiThreadInfo;
    private final JvmtiFrameInfo[] jvmtiFrameInfo;
    private final long mapping;

    public MonitorContentionEvent(MonitorEventType type,
                                  Object monitorObject,
                                  long tracingCount,
                                  JvmtiThreadInfo jvmtiThreadInfo,
                                  JvmtiFrameInfo[] jvmtiFrameInfo,
                                  long mapping) {
        super(type, monitorObject, tracingCount);
        this.jvmtiThreadInfo = jvmtiThreadInfo;
        this.jvmtiFrameInfo = jvmtiFrameInfo;
        this.mapping = mapping;
    }

    @Override
    void streamContentTo(XMLStreamWriter xmlStreamWriter, int indent) throws XMLStreamException {
        // Attributes must be written before any child or text, because XMLStreamWriter accepts
        // them only while the start tag is still open.
        writeAttribute(xmlStreamWriter, "mapping", mapping);
        String childIndentation = Util.getIndentationString(indent + 4);
        // A null thread info or frame array just leaves those children out; the closing newline
        // below is written either way.
        if (jvmtiThreadInfo != null) {
            // Newline and indentation are written as character data, so they become part of the
            // document text before each child.
            xmlStreamWriter.writeCharacters(System.getProperty("line.separator") + childIndentation);
            xmlStreamWriter.writeEmptyElement("jvmti-thread-info");
            writeAttribute(xmlStreamWriter, "thread-id", jvmtiThreadInfo.getThreadId());
            writeAttribute(xmlStreamWriter, "thread-name", jvmtiThreadInfo.getThreadName());
            writeAttribute(xmlStreamWriter, "thread-class-name", jvmtiThreadInfo.getThreadClassName());
            writeAttribute(xmlStreamWriter, "state", jvmtiThreadInfo.getState());
            writeAttribute(xmlStreamWriter, "priority", jvmtiThreadInfo.getPriority());
            writeAttribute(xmlStreamWriter, "daemon", jvmtiThreadInfo.isDaemon());
        }
        if (jvmtiFrameInfo != null) {
            // Frames are written in array order, so the first frame in the file is the array's
            // first.
            for (JvmtiFrameInfo frame : jvmtiFrameInfo) {
                xmlStreamWriter.writeCharacters(System.getProperty("line.separator") + childIndentation);
                xmlStreamWriter.writeEmptyElement("jvmti-frame-info");
                writeAttribute(xmlStreamWriter, "method-name", frame.getMethodName());
                writeAttribute(xmlStreamWriter, "method-signature", frame.getMethodSignature());
                writeAttribute(xmlStreamWriter, "method-class", frame.getMethodClass());
                writeAttribute(xmlStreamWriter, "line-number", frame.getLineNumber());
                writeAttribute(xmlStreamWriter, "frame-depth", frame.getFrameDepth());
                // a frame from the line-only constructor has no bytecodes and no line number table
                if (frame.getBytecodes() != null) {
                    writeAttribute(xmlStreamWriter, "bytecode-index", frame.getBytecodeIndex());
                    writeAttribute(xmlStreamWriter, "bytecode", frame.getBytecode());
                    writeAttribute(xmlStreamWriter, "previous-bytecode", frame.getPreviousBytecode());
                    writeAttribute(xmlStreamWriter, "bytecodes", frame.getBytecodesString());
                }
                if (frame.getLineNumbers() != null) {
                    writeAttribute(xmlStreamWriter, "line-number-table", frame.getLineNumberTableString());
                }
            }
        }
        // Puts the end tag, written next by streamEventTo, at the event's indent. Because this
        // text is always written, the event never collapses into an empty element.
        xmlStreamWriter.writeCharacters(System.getProperty("line.separator") + Util.getIndentationString(indent));
    }
}
