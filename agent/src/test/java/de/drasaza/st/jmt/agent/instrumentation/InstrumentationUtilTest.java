/*
 * Tests InstrumentationUtil's check of whether a method is synchronized, given a receiver object
 * or Class plus a method name and descriptor. It also tests how ASM Types are mapped to Class
 * objects through a class loader. Base and Derived supply synchronized instance and static
 * methods, an inherited lookup, and parameter types that only this test's classes define.
 */
package de.drasaza.st.jmt.agent.instrumentation;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.Type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InstrumentationUtilTest {

    private static final ClassLoader LOADER = InstrumentationUtilTest.class.getClassLoader();

    static class Base {
        synchronized void locked(int count, String name) {
        }

        static synchronized void lockedStatic(long[] values) {
        }

        /**
         * Its parameter types are this test's own classes, so resolving the descriptor needs the
         * loader that defined Base.
         */
        static synchronized void lockedOn(Derived derived, Derived[] all) {
        }

        void plain() {
        }
    }

    static class Derived extends Base {
    }

    @Test
    void isSynchronizedLooksUpTheReceiversClassChainAndClassReceivers() throws Exception {
        // locked is declared on Base, so a Derived receiver only matches if the superclass chain
        // is searched.
        assertTrue(InstrumentationUtil.isSynchronized(new Derived(), "locked", "(ILjava/lang/String;)V"));
        // A Class receiver is searched as the class itself, which is how static methods are found.
        assertTrue(InstrumentationUtil.isSynchronized(Base.class, "lockedStatic", "([J)V"));
        assertFalse(InstrumentationUtil.isSynchronized(new Derived(), "plain", "()V"));
        // The same name with another descriptor does not match. A null receiver gives false rather
        // than an exception.
        assertFalse(InstrumentationUtil.isSynchronized(new Derived(), "locked", "(I)V"));
        assertFalse(InstrumentationUtil.isSynchronized(null, "locked", "(ILjava/lang/String;)V"));

        // a class of an application's own loader, whose parameter types only that loader defines
        try (URLClassLoader appLoader = new URLClassLoader(
                new URL[]{Base.class.getProtectionDomain().getCodeSource().getLocation()}, ClassLoader.getPlatformClassLoader())) {
            String derived = Type.getDescriptor(Derived.class);
            assertTrue(InstrumentationUtil.isSynchronized(appLoader.loadClass(Base.class.getName()), "lockedOn",
                    "(" + derived + "[" + derived + ")V"));
        }
    }

    @Test
    void getClassOfTypeMapsPrimitivesObjectsAndArrays() {
        assertEquals(long.class, InstrumentationUtil.getClassOfType(Type.LONG_TYPE, LOADER));
        assertEquals(boolean.class, InstrumentationUtil.getClassOfType(Type.BOOLEAN_TYPE, LOADER));
        assertEquals(Derived.class, InstrumentationUtil.getClassOfType(Type.getType(Derived.class), LOADER));
        assertEquals(String[][].class, InstrumentationUtil.getClassOfType(Type.getType("[[Ljava/lang/String;"), LOADER));
        // void has no class here, and a name that cannot be loaded gives null instead of throwing.
        assertNull(InstrumentationUtil.getClassOfType(Type.VOID_TYPE, LOADER));
        assertNull(InstrumentationUtil.getClassOfType(Type.getObjectType("no/such/Clazz"), LOADER));
    }
}
