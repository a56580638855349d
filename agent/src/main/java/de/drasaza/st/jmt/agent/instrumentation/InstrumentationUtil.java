/*
 * Finds, by reflection, the method that a name and an ASM method descriptor refer to on a
 * receiver, and tells whether that method is declared synchronized. getMethod turns each argument
 * type of the descriptor into a Class through getClassOfType. It then searches the receiver's
 * class and its superclasses for a matching method. isSynchronized wraps that search and reads the
 * modifier bits of the method it finds.
 */
package de.drasaza.st.jmt.agent.instrumentation;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.objectweb.asm.Type;

public final class InstrumentationUtil {

    private InstrumentationUtil() {}

    /**
     * A Class receiver is searched as the class itself, and any other receiver by its runtime
     * class. A null receiver throws at getClass, which is why isSynchronized checks for null
     * first.
     */
    public static Method getMethod(final Object receiver, final String methodName, final String methodDescriptor) {
        final Class<?> aClass;

        if(receiver instanceof Class<?>) {
            aClass = (Class<?>) receiver;
        } else {
            aClass = receiver.getClass();
        }

        // Only argument types count, and the return type is ignored: "(ILjava/lang/String;)V"
        // gives int.class and String.class.
        final Type[] argumentTypes = Type.getArgumentTypes(methodDescriptor);
        final Class<?>[] classes = new Class[argumentTypes.length];

        for(int i = 0; i < argumentTypes.length; i++) {
            // The receiver's loader also finds types that only an application's own loader defines.
            classes[i] = InstrumentationUtil.getClassOfType(argumentTypes[i], aClass.getClassLoader());
        }

        Method method = null;
        Class<?> currentClass = aClass;

        // Each class is tried first for methods it declares itself, of any access, then for public
        // methods including inherited and interface ones, and then its superclass is tried. The
        // result is null once the search passes the top of the hierarchy with no match.
        while(method == null && currentClass != null) {
            try {
                method = currentClass.getDeclaredMethod(methodName, classes);
            } catch(final NoSuchMethodException ex1) {
                try {
                    method = currentClass.getMethod(methodName, classes);
                } catch(final NoSuchMethodException ignored) {
                    currentClass = currentClass.getSuperclass();
                }
            }
        }

        return method;
    }

    /**
     * Returns false both for a null receiver and for a method that cannot be found, so false does
     * not prove the method exists.
     */
    public static boolean isSynchronized(final Object receiver, final String methodName, final String methodDescriptor) {
        if(receiver == null) {
            return false;
        }

        final Method method = InstrumentationUtil.getMethod(receiver, methodName, methodDescriptor);

        if(method == null) {
            return false;
        }

        final int modifiers = method.getModifiers();
        return Modifier.isSynchronized(modifiers);
    }

    /**
     * Only the first descriptor character decides the result. 'V' and anything unknown return
     * null, as does a class that cannot be loaded. Class and array types are loaded through
     * classLoader, where null stands for the bootstrap loader.
     */
    public static Class<?> getClassOfType(Type type, ClassLoader classLoader) {
        try {
            final String descriptor = type.getDescriptor();
            switch(descriptor.charAt(0)) {
                case 'Z':
                    return boolean.class;
                case 'B':
                    return byte.class;
                case 'C':
                    return char.class;
                case 'S':
                    return short.class;
                case 'I':
                    return int.class;
                case 'F':
                    return float.class;
                case 'J':
                    return long.class;
                case 'D':
                    return double.class;
                case 'L':
                    final String className = type.getClassName();
                    // A null loader means the bootstrap loader, so the system loader is used
                    // instead.
                    if(classLoader == null) {
                        classLoader = ClassLoader.getSystemClassLoader();
                    }
                    if(classLoader == null) {
                        return null;
                    }
                    // loadClass does not initialize the class, unlike the forName call in the
                    // array case.
                    return classLoader.loadClass(className);
                case '[':
                    // Turns an array descriptor into the name form forName expects, e.g.
                    // "[Ljava/lang/String;" becomes "[Ljava.lang.String;". A null loader here goes
                    // to forName unchanged.
                    final String dottedName = descriptor.replaceAll("/", ".");
                    return Class.forName(dottedName, true, classLoader);
                default:
                    return null;
            }
        } catch(final ClassNotFoundException e) {
            e.printStackTrace(); // TODO: handle
            return null;
        }
    }
}
