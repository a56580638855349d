/*
 * Agent transformer that sends each class passing the name filter through
 * MonitorEventTracingClassVisitor, with a ClassWriter that recomputes frames, and returns the new
 * bytes. Classes that fail the filter, and any class whose rewrite throws, are returned as the
 * original bytes. When the agent's debug flag is on, each rewritten class is also written to a
 * file under ./modified-classes.
 */
package de.drasaza.st.jmt.agent.instrumentation;

import de.drasaza.st.jmt.agent.MonitorEventTracingAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

public class MonitorEventTracingClassFileTransformer implements ClassFileTransformer {
    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {

        // skip JDK, agent and tool classes, but instrument the listed test classes of this project
        if (!className.startsWith("java/") && !className.startsWith("jdk/") &&
                !className.startsWith("sun/") && !className.startsWith("javax/") &&
                !className.startsWith("sunw/") && !className.startsWith("com/sun/") &&
                !className.startsWith("de/drasaza/st/jmt") &&
                !className.startsWith("org/jetbrains/capture/org/objectweb/asm") &&
                !className.startsWith("com/intellij/rt") &&
                !className.startsWith("org/mockito") &&
                !className.startsWith("org/objenesis") &&
                !className.contains("EnhancerByMockitoWithCGLIB")
                || className.startsWith("de/drasaza/st/jmt/TestMain") || className.startsWith("de/drasaza/st/jmt/Calling") || className.startsWith("de/drasaza/st/jmt/ISynchronized")
                || className.startsWith("de/drasaza/st/jmt/ISecond") || className.startsWith("de/drasaza/st/jmt/CaseDistinction")
                || className.startsWith("de/drasaza/st/jmt/SynchronizedInvokeStaticCalls")) {
            // Bytes 6 and 7 of a class file hold the major version, high byte first. For a class
            // built for Java 8 they are 0 and 52, giving 52, so static calls are traced.
            int major = classfileBuffer[6] + classfileBuffer[7];
            // loading a class constant with ldc requires class file version 49 or later
            boolean traceInvokeStatic = major >= 49;
            // Because && binds tighter than ||, the listed test classes are instrumented even
            // though they fall under the excluded de/drasaza/st/jmt prefix.
            try {
                ClassReader classReader = new ClassReader(classfileBuffer);
                // Passing the reader lets the writer reuse its constant pool. COMPUTE_FRAMES
                // rebuilds the stack map frames that the inserted branches and locals change,
                // which is why the input frames are skipped on read.
                ClassWriter classWriter = new ClassWriter(classReader, ClassWriter.COMPUTE_FRAMES);
                MonitorEventTracingClassVisitor monitorEventTracingClassVisitor = new MonitorEventTracingClassVisitor(classWriter,
                        className, traceInvokeStatic);
                // Drives the whole visitor chain; every method has been rewritten by the time
                // accept returns.
                classReader.accept(monitorEventTracingClassVisitor, ClassReader.SKIP_FRAMES);
                byte[] bytes = classWriter.toByteArray();
                if (MonitorEventTracingAgent.debug()) exportModifiedClass(bytes, className);
                return bytes;
            } catch (Exception e) {
                String message = e.getMessage();
                // A message containing JSR/RET gets a one-line warning, and any other failure
                // prints its stack trace; either way the class loads unmodified.
                if (message != null && message.contains("JSR/RET")) {
                    System.err.println("WARNING: exception on instrumenting the class '" + className + "': " + message);
                } else {
                    e.printStackTrace();
                }
                return classfileBuffer;
            }
        }
        return classfileBuffer;
    }

    private void exportModifiedClass(byte[] bytes, String className) {
        // Flattens the internal name into one file name, e.g. a/b/C$D becomes a_b_C_D_mod.class.
        String classNameToExport = className.replace("/", "_");
        classNameToExport = classNameToExport.replace("\\", "_");
        classNameToExport = classNameToExport.replace("$", "_");
        classNameToExport = classNameToExport + "_mod.class";
        File dir = new File(".".concat(File.separator).
                concat("modified-classes").
                concat(File.separator));
        // The mkdirs result is not checked; if the directory is missing, opening the stream throws
        // an IOException, which is caught and printed.
        dir.mkdirs();
        File file = new File(dir.getAbsolutePath().concat(File.separator).concat(classNameToExport));

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    // Flush and close run even when write failed, and a failing close is only
                    // printed.
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
