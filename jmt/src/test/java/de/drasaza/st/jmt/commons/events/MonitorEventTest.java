/*
 * Unit tests for how enter/exit and contention events write themselves as XML. The stream helper
 * wraps one event in a monitor-events root and serialises it with the JDK's default StAX writer.
 * It then parses the text back with DOM and returns the event element, so each test checks parsed
 * attributes and children, and one also checks the raw text.
 */
package de.drasaza.st.jmt.commons.events;

import de.drasaza.st.jmt.commons.jvmti.JvmtiFrameInfo;
import de.drasaza.st.jmt.commons.jvmti.JvmtiThreadInfo;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MonitorEventTest {

    /**
     * A plain Object, so the expected monitor class name is java.lang.Object.
     */
    private final Object monitor = new Object();

    /**
     * Streams the event into a monitor-events root, as XMLWriter does, and parses the result.
     */
    private static Element stream(MonitorEvent event, StringWriter out) throws Exception {
        XMLStreamWriter xmlStreamWriter = XMLOutputFactory.newDefaultFactory().createXMLStreamWriter(out);
        xmlStreamWriter.writeStartElement("monitor-events");
        // Indent 4 is what the first enter/exit assertion expects: a line separator and four
        // spaces before the event's start tag.
        event.streamEventTo(xmlStreamWriter, 4);
        xmlStreamWriter.writeEndElement();
        xmlStreamWriter.close();
        // getElementsByTagName("*") lists descendants in document order, so item 0 is the event
        // itself, not one of its children.
        return (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(out.toString().getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement().getElementsByTagName("*").item(0);
    }

    @Test
    void enterExitEventIsOneIndentedElementThatIdentifiesMonitorAndThread() throws Exception {
        StringWriter out = new StringWriter();
        Element element = stream(new MonitorEnterExitEvent(MonitorEventType.MONITOR_EXIT, monitor, 7,
                "a/B", "run", "()V", true, 3), out);

        // The raw text is checked because parsing would drop the whitespace written before the
        // start tag.
        assertTrue(out.toString().startsWith("<monitor-events>" + System.getProperty("line.separator") + "    <monitor-exit "));
        assertEquals("monitor-exit", element.getTagName());
        // The expected hash comes from the same object, since identity hash codes differ between
        // runs.
        assertEquals(String.valueOf(System.identityHashCode(monitor)), element.getAttribute("monitor-identity-hash-code"));
        assertEquals("java.lang.Object", element.getAttribute("monitor-class-name"));
        assertEquals(Thread.currentThread().getName(), element.getAttribute("thread-name"));
        // The tracing count, mapping id and flag are written as plain decimal or true/false text.
        assertEquals("7", element.getAttribute("tracing-count"));
        assertEquals("run", element.getAttribute("method-name"));
        assertEquals("true", element.getAttribute("synchronized"));
        assertEquals("3", element.getAttribute("enter-exit-mapping-id"));
    }

    @Test
    void contentionEventWritesThreadInfoAndBothKindsOfFrames() throws Exception {
        // The first frame uses the full constructor with bytecodes and a line table; the second
        // uses the short one, with only line number and depth.
        JvmtiFrameInfo[] frames = {
                new JvmtiFrameInfo("run", "()V", "La/B;", 2, 182, 42, new int[]{42, 182}, 11, new int[]{10, 11}, new int[]{0, 2}, 0),
                new JvmtiFrameInfo("main", "()V", "La/B;", 20, 1)};
        Element element = stream(new MonitorContentionEvent(MonitorEventType.MONITOR_WAITED, monitor, 1,
                new JvmtiThreadInfo(5, "worker", "java.lang.Thread", 2, 5, true), frames, 9), new StringWriter());

        assertEquals("monitor-waited", element.getTagName());
        // Mapping 9 is the constructor's last argument, written as an attribute of the event
        // element itself.
        assertEquals("9", element.getAttribute("mapping"));
        Element threadInfo = (Element) element.getElementsByTagName("jvmti-thread-info").item(0);
        assertEquals("worker", threadInfo.getAttribute("thread-name"));
        assertEquals("true", threadInfo.getAttribute("daemon"));
        NodeList frameElements = element.getElementsByTagName("jvmti-frame-info");
        assertEquals(2, frameElements.getLength());
        Element full = (Element) frameElements.item(0);
        assertEquals("42,182", full.getAttribute("bytecodes"));
        assertEquals("10[0],11[2]", full.getAttribute("line-number-table"));
        Element lineOnly = (Element) frameElements.item(1);
        assertEquals("20", lineOnly.getAttribute("line-number"));
        assertFalse(lineOnly.hasAttribute("bytecodes"));
        assertFalse(lineOnly.hasAttribute("line-number-table"));
        // The test expects toString to show the short frame's line number table as null and its
        // depth as 1.
        assertTrue(frames[1].toString().endsWith("lineNumberTable=null, frameDepth=1}"));
    }
}
