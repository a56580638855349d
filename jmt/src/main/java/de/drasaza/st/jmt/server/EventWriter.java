/*
 * Base writer thread that owns the queue of monitor events and the stop flag. The constructor
 * creates the .monitor-event-tracing directory under user.home when it is missing, and only prints
 * a failure. Subclasses drain monitorEvents in run and stop once signalTerminate has set
 * terminate.
 */
package de.drasaza.st.jmt.server;

import de.drasaza.st.jmt.commons.events.MonitorEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base for writer threads. Producers call addToMonitorEvents from their own threads, so the queue
 * has to be a concurrent one.
 */
public abstract class EventWriter extends Thread {

    final ConcurrentLinkedQueue<MonitorEvent> monitorEvents;
    /**
     * Ends with the file separator, so subclasses can append a file name directly.
     */
    final String traceFileDirectories;

    EventWriter() {
        monitorEvents = new ConcurrentLinkedQueue<>();
        traceFileDirectories = System.getProperty("user.home").concat(File.separator).concat(".monitor-event-tracing").concat(File.separator);
        Path traceFileDirectoriesPath = Paths.get(traceFileDirectories);
        if (Files.notExists(traceFileDirectoriesPath)) {
            try {
                Files.createDirectories(traceFileDirectoriesPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * volatile so that the writer thread sees a value set by signalTerminate from another thread.
     */
    volatile boolean terminate = false;

    void signalTerminate() {
        terminate = true;
    }

    void addToMonitorEvents(MonitorEvent event) {
        monitorEvents.add(event);
    }
}
