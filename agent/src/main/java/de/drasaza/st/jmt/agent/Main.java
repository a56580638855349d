/*
 * Reads the agent option string at JVM start and configures tracing from it. Options are separated
 * by ';' and written as key=value, as in "debug=true;bci=false". The debug value is handed to
 * MonitorEventTracingAgent, and the class-file transformer is registered unless bci was set to
 * false.
 */
package de.drasaza.st.jmt.agent;

import de.drasaza.st.jmt.agent.instrumentation.MonitorEventTracingClassFileTransformer;

import java.lang.instrument.Instrumentation;
import java.util.HashMap;
import java.util.Map;

public final class Main {

    private Main() {}

    /**
     * Parsing must come first, because both reads below take their values from argsMap.
     */
    public static void premain(final String agentArgs, final Instrumentation instrumentation) {
        Main.parseArguments(agentArgs);
        // From the static block on, the map holds a Boolean for this key, so the unboxing cast
        // does not fail.
        MonitorEventTracingAgent.setDebug((boolean) Main.argsMap.get(Main.debugKey));

        if(argsMap.get(Main.bciKey).equals(true)) {
            instrumentation.addTransformer(new MonitorEventTracingClassFileTransformer());
        }
    }

    /**
     * The static block sets the defaults. parseArguments only ever moves a key to its non-default
     * value, so "debug=false" leaves debug at false.
     */
    private static final Map<String, Object> argsMap = new HashMap<>();

    private static final String debugKey = "debug";
    private static final String bciKey = "bci";

    static {
        Main.argsMap.put(Main.debugKey, false);
        Main.argsMap.put(Main.bciKey, true);
    }

    private static void parseArguments(final String agentArgs) {
        if(agentArgs == null || "".equals(agentArgs)) {
            // early return
            return;
        }

        final String[] split = agentArgs.split(";");

        // An input made only of separators ends up here, because split drops trailing empty
        // strings: ";;" gives an empty array.
        if(split.length == 0) {
            // early return
            return;
        }

        // run through array, but ignore unknown arguments
        for(final String arg: split) {
            // A part without '=' gives one element and is skipped. Parts after a second '=' are
            // dropped, so "debug=true=x" still turns debug on.
            final String[] keyValue = arg.split("=");

            if(keyValue.length > 1) {
                final String key = keyValue[0];
                final String value = keyValue[1];

                if(Main.debugKey.equals(key) && "true".equals(value)) {
                    Main.argsMap.put(Main.debugKey, true);
                } else if(Main.bciKey.equals(key) && "false".equals(value)) { // by default true
                    Main.argsMap.put(Main.bciKey, false);
                }
            }
        }
    }
}
