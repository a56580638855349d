package de.drasaza.st.jmt.agent.instrumentation;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.Type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InstrumentationUtilTest {

    static class Base {
        synchronized void locked(int count, String name) {
        }

        static synchronized void lockedStatic(long[] values) {
        }

        void plain() {
        }
    }

    static class Derived extends Base {
    }

    @Test
    void isSynchronizedLooksUpTheReceiversClassChainAndClassReceivers() {
        assertTrue(InstrumentationUtil.isSynchronized(new Derived(), "locked", "(ILjava/lang/String;)V"));
        assertTrue(InstrumentationUtil.isSynchronized(Base.class, "lockedStatic", "([J)V"));
        assertFalse(InstrumentationUtil.isSynchronized(new Derived(), "plain", "()V"));
        assertFalse(InstrumentationUtil.isSynchronized(new Derived(), "locked", "(I)V"));
        assertFalse(InstrumentationUtil.isSynchronized(null, "locked", "(ILjava/lang/String;)V"));
    }

    @Test
    void getClassOfTypeMapsPrimitivesObjectsAndArrays() {
        assertEquals(long.class, InstrumentationUtil.getClassOfType(Type.LONG_TYPE));
        assertEquals(boolean.class, InstrumentationUtil.getClassOfType(Type.BOOLEAN_TYPE));
        assertEquals(Derived.class, InstrumentationUtil.getClassOfType(Type.getType(Derived.class)));
        assertEquals(String[][].class, InstrumentationUtil.getClassOfType(Type.getType("[[Ljava/lang/String;")));
        assertNull(InstrumentationUtil.getClassOfType(Type.VOID_TYPE));
        assertNull(InstrumentationUtil.getClassOfType(Type.getObjectType("no/such/Clazz")));
    }
}
