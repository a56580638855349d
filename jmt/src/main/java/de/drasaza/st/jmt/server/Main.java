/*
 * Gets the singleton server, passes a non-empty first argument on as the trace file, starts the
 * server thread, and prints any exception thrown during this setup.
 */
package de.drasaza.st.jmt.server;

public class Main {

    private Main() {
    }

    public static void main(String[] args) {
        try {

            MonitorEventTracingServer mets = MonitorEventTracingServer.getInstance();

            if (args.length > 0) {
                String traceFile = args[0];
                if (traceFile != null && !traceFile.isEmpty()) {
                    mets.setTraceFile(traceFile);
                }
            }
            mets.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
