/*
 * Checks how premain parses its option string, using a reflection proxy for Instrumentation. The
 * proxy records each transformer passed to addTransformer and returns null for every call.
 */
package de.drasaza.st.jmt.agent;

import de.drasaza.st.jmt.agent.instrumentation.MonitorEventTracingClassFileTransformer;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest {

    /**
     * premain keeps its parsed options, so both cases run in this order in one test.
     */
    @Test
    void premainIgnoresUnknownKeysAndValuesButHonoursDebugAndBci() {
        List<Object> transformers = new ArrayList<>();
        Instrumentation instrumentation = (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Instrumentation.class}, (proxy, method, args) -> {
                    if ("addTransformer".equals(method.getName())) transformers.add(args[0]);
                    return null;
                });

        // Malformed values, an unknown key and keys without a value leave debug false and bci on,
        // so exactly one transformer is registered.
        Main.premain("debug=yes;bci=no;speed=fast;bci;debug=", instrumentation);
        assertFalse(MonitorEventTracingAgent.debug());
        assertEquals(1, transformers.size());
        assertTrue(transformers.get(0) instanceof MonitorEventTracingClassFileTransformer);

        // This call sets debug on and bci off, so no second transformer is added and the count
        // stays at one.
        Main.premain("debug=true;bci=false", instrumentation);
        assertTrue(MonitorEventTracingAgent.debug());
        assertEquals(1, transformers.size());
    }
}
