package de.drasaza.st.jmt.server;

import de.drasaza.st.jmt.commons.events.MonitorEvent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Drains the queue into one XML file whose root is monitor-events. The file is opened in the
 * constructor and the root is closed at the end of run(), so the thread must be started for the
 * file to be complete.
 */
final class XMLWriter extends EventWriter {
    private XMLStreamWriter xmlStreamWriter;
    // closing the xmlStreamWriter leaves the stream it writes to open
    private OutputStream outputStream;

    XMLWriter(String traceFile) {
        setName(getClass().getSimpleName() + "-Thread");
        try {
            File file;
            if (traceFile == null) {
                // given traceFile is not set, using user.home as default location
                // automatically sets the filename
                traceFile = String.format("monitor-event-tracing_%d.xml", System.nanoTime());
                file = new File(traceFileDirectories + traceFile);
            } else {
                // given traceFile is not null, so check if it has a .xml extension
                // if not, add the .xml extension to the filename
                if (!traceFile.endsWith(".xml")) {
                    traceFile += ".xml";
                }
                file = new File(traceFile);
                // for a given absolute traceFile we still may have to create the corresponding directory
                File parentFile = file.getParentFile();
                // A path with a parent, e.g. "out/trace.xml", is resolved against the working
                // directory, and its directories are created. A bare name goes into the default
                // directory.
                if (parentFile != null) {
                    Files.createDirectories(parentFile.toPath());
                } else {
                    // get the path for the new file and append it to the default directories location
                    file = new File(traceFileDirectories + traceFile);
                }
                // Returns false if the file already exists; the FileOutputStream below truncates
                // it either way.
                file.createNewFile();
            }
            System.out.printf("%s: Data will be stored to file: %s.\n", getClass().getSimpleName(), file.getAbsolutePath());
            XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newDefaultFactory();
            // If any step fails, xmlStreamWriter may stay null; the closing code in run() checks
            // for that.
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            xmlStreamWriter = xmlOutputFactory.createXMLStreamWriter(outputStream, "UTF-8");
            xmlStreamWriter.writeStartDocument("UTF-8", "1.0");
            xmlStreamWriter.writeCharacters(System.getProperty("line.separator"));
            xmlStreamWriter.writeStartElement("monitor-events");
        } catch (IOException | XMLStreamException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        System.out.printf("%s: Started.\n", getClass().getSimpleName());

        // this variant implements a very simple termination mechanism:
        // once terminate is set to true and the monitorEventQueue is empty, the loop will exit
        int indent = 4;
        // After terminate is set, the loop keeps running until the queue is empty. An interrupt
        // stops it at once, and queued events are left unwritten.
        while (!Thread.currentThread().isInterrupted() && (!terminate || !monitorEvents.isEmpty())) {
            try {
                // writing to file only possible if there are elements in the monitorEvents queue,
                // otherwise we have to wait until some element is added from one of the
                // MonitorEventTracingClients.
                while (!monitorEvents.isEmpty()) {
                    // remove() cannot throw here as long as this thread is the only consumer of
                    // the queue.
                    MonitorEvent monitorEvent = monitorEvents.remove();
                    // stream element to xml stream
                    monitorEvent.streamEventTo(xmlStreamWriter, indent);
                }
                // The queue is polled, so newly added events wait at most about 5 ms.
                Thread.sleep(5); // wait 5ms for the next arriving monitor events
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // A failing event is logged and skipped. The rest of the batch is handled on the
                // next pass.
                e.printStackTrace();
            }
        }

        System.out.printf("%s: Closing XML file.\n", getClass().getSimpleName());

        // close xml file
        try {
            if (xmlStreamWriter != null) {
                xmlStreamWriter.writeCharacters(System.getProperty("line.separator"));
                xmlStreamWriter.writeEndElement(); // monitor-events
                // Pushes the buffered output through before close().
                xmlStreamWriter.flush();
                xmlStreamWriter.close();
                outputStream.close();
            }
        } catch (XMLStreamException | IOException e) {
            e.printStackTrace();
        }
        System.out.printf("%s: Done.\n", getClass().getSimpleName());
    }

}
