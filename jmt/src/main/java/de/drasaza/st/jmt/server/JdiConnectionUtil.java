/*
 * Static JDI helpers: look up a connector by name, set a connector's port argument, and stop a
 * listening connector.
 */
package de.drasaza.st.jmt.server;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.IllegalConnectorArgumentsException;
import com.sun.jdi.connect.ListeningConnector;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public final class JdiConnectionUtil {

    private JdiConnectionUtil() {
    }

    /**
     * Returns the first connector whose name equals the description exactly; a null description or
     * no match gives null.
     */
    static Connector getPreferredConnector(String description) {
        if (description == null) return null;
        List<Connector> connectors = Bootstrap.virtualMachineManager().allConnectors();
        for (Connector connector : connectors) {
            if (connector.name().equals(description)) {
                return connector;
            }
        }
        return null;
    }

    /**
     * Sets the port of the connector's default arguments to 4711 and returns that map. A connector
     * without a "port" argument makes get return null, so setValue throws a NullPointerException.
     */
    static Map<String, Connector.Argument> setupConnectorArguments(Connector connector) {
        // set the port argument of the connector
        Map<String, Connector.Argument> argumentMap = connector.defaultArguments();
        Connector.Argument connectorPort = argumentMap.get("port");
        connectorPort.setValue(Integer.toString(4711));
        return argumentMap;
    }

    /**
     * Does nothing when either argument is null, so callers may pass a connector that was never
     * set up.
     */
    static void stopJdiConnectorListening(ListeningConnector connector, Map<String, Connector.Argument> connectorArguments)
            throws IOException, IllegalConnectorArgumentsException {
        if ((connector != null) && (connectorArguments != null)) {
            connector.stopListening(connectorArguments);
        }
    }
}
