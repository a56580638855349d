package de.drasaza.st.jmt.server;

import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.ListeningConnector;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.VMDeathRequest;

import de.drasaza.st.jmt.commons.events.MonitorEvent;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Map;

/**
 * Singleton thread with a fixed order: open the tracer socket, wait for the target VM over JDWP,
 * accept clients until that socket closes, wait for every client to finish, then stop the writer.
 */
public final class MonitorEventTracingServer extends Thread implements IVmEventListenerTerminationObserver {

    private static MonitorEventTracingServer instance;

    public static MonitorEventTracingServer getInstance() {
        // double checked locking
        if (instance == null) {
            synchronized (MonitorEventTracingServer.class) {
                if (instance == null)
                    instance = new MonitorEventTracingServer();
            }
        }
        return instance;
    }

    private MonitorEventTracingServer() {
        setName(getClass().getSimpleName() + "-Thread");
    }

    private ServerSocket serverSocket;
    private XMLWriter xmlWriter;

    /**
     * Tracer clients connect on this port, which is separate from the JDWP port.
     */
    private static final int TRACER_CLIENT_PORT = 4712;

    private String traceFile = null;

    /**
     * Read when the writer is created in run(), so it must be set before start().
     */
    void setTraceFile(String traceFile) {
        this.traceFile = traceFile;
    }

    private int jdwpPort = 4711;

    /**
     * Read in connectToTargetVM, so it must be set before start().
     */
    void setJdwpPort(int jdwpPort) {
        this.jdwpPort = jdwpPort;
    }

    /*
     * hands a monitor event received from a MonitorEventTracingClient over to the xml writer queue
     */
    public final void traceMonitorEvent(MonitorEvent event) {
        xmlWriter.addToMonitorEvents(event);
    }

    /**
     * Guarded by clientsConnectedLock. clientDone notifies waiters when the count reaches zero.
     */
    private int clientsConnected = 0;
    private final Object clientsConnectedLock = new Object();

    void clientConnected() {
        synchronized (clientsConnectedLock) {
            clientsConnected++;
        }
    }

    void clientDone() {
        synchronized (clientsConnectedLock) {
            clientsConnected--;
            if (clientsConnected == 0) clientsConnectedLock.notifyAll();
        }
    }

    /**
     * May run twice, from the death callback and from the observer; the isClosed check turns the
     * second call into a no-op. Closing the socket makes a blocked accept() throw SocketException,
     * which ends the accept loop.
     */
    void closeServerSocket() {
        if (serverSocket != null && !serverSocket.isClosed()) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void run() {

        // this will cause the server thread to wait for a target VM to connect
        try {
            connectToTargetVM();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // we are connected to the target VM, now the xml monitor event tracing proxy can
        // connect

        // Now start the main loop
        while (!Thread.currentThread().isInterrupted()) {
            try {

                // wait for tracer clients to connect...
                System.out.printf("%s: Waiting for tracer clients to connect on port %d.\n", getName(), TRACER_CLIENT_PORT);
                // Blocks until a client connects or another thread closes the socket.
                Socket socket = serverSocket.accept();
                MonitorEventTracingClient monitorEventTracingClient = new MonitorEventTracingClient(this, socket);
                monitorEventTracingClient.start();

            } catch (SocketException e) {
                // accept socket may have been closed...
                Thread.currentThread().interrupt();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // wait for all clients to be done
        System.out.printf("%s: Waiting for all tracer clients to be done.\n", getName());
        // The interrupt flag that ended the accept loop makes the first wait() throw at once.
        // Catching it clears the flag, so the next wait() blocks until clientDone notifies, and
        // the loop rechecks the count after every wakeup.
        synchronized (clientsConnectedLock) {
            while (clientsConnected > 0) {
                try {
                    clientsConnectedLock.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }

        System.out.printf("%s: Sending termination signal to xml-writer thread.\n", getName());
        // The writer drains any events still queued before it closes the file.
        xmlWriter.signalTerminate(); // this will terminate the writer loop inside the xmlWriter.run() method
    }

    /**
     * Attempts to create a new JDI connection for {@link #jdwpPort} to the target VM.
     * Aborts the execution by throwing an {@link Exception} if JDI socket listening
     * connector is not available or a port cannot be opened.
     *
     * @throws Exception if the JDI socket listening connector is unavailable or a port cannot be opened
     */
    private void connectToTargetVM() throws Exception {
        // open the socket connection between the tracer and this server first, so that a
        // target VM dying right after resume finds a socket to close
        serverSocket = new ServerSocket(TRACER_CLIENT_PORT);

        // JDI setup
        // get the preferred listening connector (JDI socket listening connector)

        final ListeningConnector connector = (ListeningConnector) JdiConnectionUtil.getPreferredConnector("com.sun.jdi.SocketListen");
        if (connector == null) {
            throw new Exception("Could not connect to target VM because the JDI socket listening connector is unavailable!");
        }

        Map<String, Connector.Argument> connectorArguments = connector.defaultArguments();
        Connector.Argument connectorPort = connectorArguments.get("port");
        // Uses jdwpPort rather than JdiConnectionUtil's fixed port, so setJdwpPort takes
        // effect.
        connectorPort.setValue(Integer.toString(jdwpPort));

        System.out.printf("%s: Waiting for target VM to connect on port %d.\n", getName(), jdwpPort);

        // wait for the target VM to connect
        VirtualMachine targetVm = connector.accept(connectorArguments);

        // suspend the target VM; otherwise, events coming too early
        // would get lost
        targetVm.suspend();

        // JDI event request to get notified of a VM death

        EventRequestManager eventRequestManager = targetVm.eventRequestManager();

        // Created and enabled while the VM is suspended, so a death occurring right after
        // resume is not missed.
        VMDeathRequest vmDeathRequest = eventRequestManager.createVMDeathRequest();
        vmDeathRequest.enable();

        // event request enabled, waiting for vmDeath now
        targetVm.resume();
        System.out.printf("%s: Target VM connected.\n", getName());

        // start event listener thread listening for VmDeathEvents
        VmDeathEventListener vmDeathEventListener = new VmDeathEventListener(targetVm, this::closeServerSocket);
        vmDeathEventListener.registerTerminationObserver(this);
        new Thread(vmDeathEventListener).start();

        // now create and start the xml writer thread
        xmlWriter = new XMLWriter(traceFile);
        xmlWriter.start();
    }

    @Override
    public void terminate(VmDeathEventListener vmDeathEventListener) {
        closeServerSocket();
    }

}
