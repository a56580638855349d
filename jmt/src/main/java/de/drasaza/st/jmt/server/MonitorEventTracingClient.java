/*
 * Thread that serves one accepted tracer socket. The constructor opens a filtered object stream,
 * reads and logs one handshake object, and then counts itself in through clientConnected. run
 * reads objects until the socket closes and passes each MonitorEvent to the server's writer queue.
 * Its finally block closes the stream and calls clientDone, so every counted client is also
 * counted out and the server's wait for clients can end.
 */
package de.drasaza.st.jmt.server;

import de.drasaza.st.jmt.commons.SerializableThread;
import de.drasaza.st.jmt.commons.events.MonitorEvent;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.Socket;
import java.net.SocketException;

public class MonitorEventTracingClient extends Thread {

    /**
     * Accepts classes in de.drasaza.st.jmt.commons and all its subpackages, and classes directly
     * in java.lang and java.util, and rejects everything else. A rejected class makes readObject
     * throw an InvalidClassException, which is an IOException, so run prints it and keeps reading.
     */
    private static final ObjectInputFilter STREAM_FILTER = ObjectInputFilter.Config.createFilter(
            "de.drasaza.st.jmt.commons.**;java.lang.*;java.util.*;!*");

    private final MonitorEventTracingServer tracerServer;

    private ObjectInputStream objectInputStream;

    MonitorEventTracingClient(MonitorEventTracingServer tracerServer, Socket socket) {
        setName(getClass().getSimpleName() + "-" + getName());
        this.tracerServer = tracerServer;
        try {
            System.out.printf("%s: Attempting to connect.\n", getName());

            objectInputStream = new ObjectInputStream(socket.getInputStream());
            // Set before the first readObject, because an ObjectInputStream refuses a new filter
            // once it has started reading.
            objectInputStream.setObjectInputFilter(STREAM_FILTER);

            try {
                Object obj = objectInputStream.readObject();
                if (obj instanceof SerializableThread) {
                    System.out.printf("%s: Connected to target VM thread = %s.\n", getName(), ((SerializableThread) obj).getName());
                }
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            }

            // Reached whenever the stream opened, even if the handshake read failed, which is why
            // run counts itself down in exactly the cases where objectInputStream is non-null.
            this.tracerServer.clientConnected();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void run() {
        // A client whose setup failed was never counted, so it must not count itself down.
        if (objectInputStream == null) {
            return;
        }
        try {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // read MonitorEvent object from stream which can be added to the tracing file
                    Object obj = objectInputStream.readObject();
                    // Objects of any other type are read and dropped.
                    if (obj instanceof MonitorEvent) {
                        tracerServer.traceMonitorEvent((MonitorEvent) obj);
                    }
                } catch (SocketException | EOFException e) {
                    // A closed or ended stream sets the interrupt flag so that the loop condition
                    // ends the reading.
                    Thread.currentThread().interrupt();
                    System.out.printf("%s: Socket closed.\n", getName());
                } catch (IOException | ClassNotFoundException | ArrayStoreException e) {
                    e.printStackTrace();
                }
            }
            System.out.printf("%s: Done.\n", getName());
        } finally {
            try {
                objectInputStream.close();
            } catch (IOException ignored) {
            }
            tracerServer.clientDone();
        }
    }
}
