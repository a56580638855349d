/*
 * End-to-end tests that launch the tracing server jar and the TestMain target as separate JVMs,
 * then check the XML trace files and the server log they leave behind. Each test gets a fresh
 * temporary directory under target. runTrace starts the server with user.home pointed inside that
 * directory and polls the server log until the server says it is waiting. It then starts the
 * target with JDWP and the agent, and requires both processes to end by themselves. readEvents
 * parses a trace file into the element children of its monitor-events root, and assertPaired
 * checks enter/exit pairing on that list.
 */
package de.drasaza.st.jmt;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the server from jmt.jar and TestMain with JDWP and agent.jar, each as its own process, the
 * way the README starts them.
 */
class MonitorEventTracingIT {

    /**
     * Child JVMs use the same java binary that runs the tests, so the server and target run on the
     * test JVM's Java version.
     */
    private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    /**
     * These paths resolve against the test run's working directory, so the server jar must already
     * be built in the sibling jmt module's target directory.
     */
    private static final Path JMT_JAR = Paths.get("..", "jmt", "target", "jmt.jar").toAbsolutePath();
    private static final Path AGENT_JAR = Paths.get("target", "agent.jar").toAbsolutePath();
    /**
     * Only the compiled test classes go on the target's classpath; the agent jar is added through
     * -javaagent.
     */
    private static final Path TEST_CLASSES = Paths.get("target", "test-classes").toAbsolutePath();

    @Test
    void tracesSynchronizedBlocksAndCallsOfSynchronizedMethods() throws Exception {
        Path workDir = newWorkDir();
        Path traceFile = workDir.resolve("trace.xml");
        // -ea turns on assertions in the target. The empty agent options and target argument run
        // TestMain's default path, and the trace path is the server's only argument.
        runTrace(workDir, "-ea", "", "", traceFile.toString());

        List<Element> events = readEvents(traceFile);
        // main's enter comes from the synchronized block on lock, so it is flagged false, while
        // the three synchronized methods are flagged true.
        assertPaired(events, "main", "false");
        assertPaired(events, "instanceMethod", "true");
        assertPaired(events, "staticMethod", "true");
        assertPaired(events, "interfaceMethod", "true");
        // plainMethod is not synchronized, so no event may name it at all.
        assertTrue(events.stream().noneMatch(e -> "plainMethod".equals(e.getAttribute("method-name"))));
        // The second thread interrupts itself before calling staticMethod, yet that call must
        // still appear in the trace under the thread's name.
        assertTrue(events.stream().anyMatch(e -> "staticMethod".equals(e.getAttribute("method-name"))
                && "second-thread".equals(e.getAttribute("thread-name"))));
    }

    @Test
    void namesTheTraceFileFromTheServerArgument() throws Exception {
        Path workDir = newWorkDir();
        // With no file name, the server writes into .monitor-event-tracing under user.home, which
        // runTrace points at workDir/home.
        Path defaultDir = workDir.resolve("home").resolve(".monitor-event-tracing");

        // One run passes no argument and one passes an empty argument. Both must fall back to a
        // numbered default name, and the two names must differ, so exactly two matching files are
        // expected.
        runTrace(workDir, "", "", "");
        runTrace(workDir, "", "", "", "");
        try (Stream<Path> files = Files.list(defaultDir)) {
            assertEquals(2, files.filter(f -> f.getFileName().toString().matches("monitor-event-tracing_\\d+\\.xml")).count());
        }
        // A bare name lands in the default directory with .xml appended.
        runTrace(workDir, "", "", "", "run1");
        assertFalse(readEvents(defaultDir.resolve("run1.xml")).isEmpty());
        // A name with a directory part resolves against the server's working directory, which
        // runTrace sets to workDir.
        runTrace(workDir, "", "", "", "out/run2");
        assertFalse(readEvents(workDir.resolve("out").resolve("run2.xml")).isEmpty());
    }

    @Test
    void agentOptionsTurnInstrumentationOffAndExportModifiedClasses() throws Exception {
        Path workDir = newWorkDir();
        // bci=false turns instrumentation off. The trace file is still written and closed but
        // holds no events, and no modified-classes directory is created.
        runTrace(workDir, "", "=bci=false", "", "plain");
        assertTrue(readEvents(workDir.resolve("home").resolve(".monitor-event-tracing").resolve("plain.xml")).isEmpty());
        assertFalse(Files.exists(workDir.resolve("modified-classes")));

        // debug=true keeps instrumentation on and dumps each modified class into modified-classes
        // in the target's working directory. The file name is the class name with dots turned into
        // underscores and _mod appended.
        runTrace(workDir, "", "=debug=true", "", "debug");
        assertFalse(readEvents(workDir.resolve("home").resolve(".monitor-event-tracing").resolve("debug.xml")).isEmpty());
        ClassNode modified = new ClassNode();
        new ClassReader(Files.readAllBytes(workDir.resolve("modified-classes").resolve("de_drasaza_st_jmt_TestMain_mod.class"))).accept(modified, 0);
        MethodNode main = modified.methods.stream().filter(m -> "main".equals(m.name)).findFirst().orElseThrow();
        // The slot named by the block's enterExitMappingId_BLOCK_ local variable entry must be the
        // one used by the instruction right before the first MONITORENTER. The cast fails if that
        // instruction is not a variable instruction.
        int blockIdSlot = main.localVariables.stream().filter(v -> v.name.startsWith("enterExitMappingId_BLOCK_")).findFirst().orElseThrow().index;
        AbstractInsnNode monitorenter = Arrays.stream(main.instructions.toArray())
                .filter(insn -> insn.getOpcode() == Opcodes.MONITORENTER).findFirst().orElseThrow();
        assertEquals(blockIdSlot, ((VarInsnNode) monitorenter.getPrevious()).var, "the debug entry names another slot than the enter id");
    }

    @Test
    void serverClosesTheFileOnlyAfterEveryConnectedTracerClient() throws Exception {
        Path workDir = newWorkDir();
        // With drop, two connections are opened and closed without sending anything, and the trace
        // still has to be complete.
        runTrace(workDir, "", "", "drop", workDir.resolve("drop.xml").toString());

        String serverLog = Files.readString(workDir.resolve("server.log"));
        // The termination message must come after the last MonitorEventTracingClient line, so the
        // file is closed only once every real client is done. The whole log is the failure
        // message.
        assertTrue(serverLog.indexOf("Sending termination signal") > serverLog.lastIndexOf("MonitorEventTracingClient"), serverLog);
        assertPaired(readEvents(workDir.resolve("drop.xml")), "instanceMethod", "true");
    }

    @Test
    void serverEndsWhenTheTracerPortIsTaken() throws Exception {
        // Holding port 4712 here makes the server's bind fail. The server must then exit by itself
        // and name the BindException instead of hanging.
        try (ServerSocket taken = new ServerSocket(4712)) {
            // Errors are merged into standard output so the exception text can be searched in one
            // stream.
            Process server = new ProcessBuilder(JAVA, "-jar", JMT_JAR.toString()).redirectErrorStream(true).start();
            try {
                assertTrue(server.waitFor(30, TimeUnit.SECONDS), "server did not end");
                assertTrue(new String(server.getInputStream().readAllBytes()).contains("BindException"));
            } finally {
                // Kills the server only if the wait timed out; a process that has already ended is
                // unaffected.
                server.destroyForcibly();
            }
        }
    }

    @Test
    void tracesContentionAndWaitEventsWithThreadInfoAndFrames() throws Exception {
        Path workDir = newWorkDir();
        Path traceFile = workDir.resolve("contention.xml");
        // With contention, TestMain calls the agent's four contention and wait trace methods
        // directly with fixed thread info and frames, and the values below come from that call.
        runTrace(workDir, "", "", "contention", traceFile.toString());

        List<Element> events = readEvents(traceFile);
        // Events must appear in call order: contended enter, contended entered, wait, waited.
        assertEquals(List.of("monitor-contended-enter", "monitor-contended-entered", "monitor-wait", "monitor-waited"),
                events.stream().map(Element::getTagName).collect(Collectors.toList()));
        for (int i = 0; i < events.size(); i++) {
            Element event = events.get(i);
            // The mapping attribute must count up from 1 in file order, giving 1, 2, 3, 4 for the
            // four events.
            assertEquals(String.valueOf(i + 1), event.getAttribute("mapping"));
            assertEquals("main", ((Element) event.getElementsByTagName("jvmti-thread-info").item(0)).getAttribute("thread-name"));
            NodeList frames = event.getElementsByTagName("jvmti-frame-info");
            // Each event carries two frames: the first built with bytecodes and a line number
            // table, the second with only a line number and depth.
            assertEquals(2, frames.getLength());
            Element full = (Element) frames.item(0);
            assertEquals("42,182", full.getAttribute("bytecodes"));
            assertEquals("69[0],70[3]", full.getAttribute("line-number-table"));
            Element lineOnly = (Element) frames.item(1);
            assertEquals("38", lineOnly.getAttribute("line-number"));
            // A line-only frame must not get bytecode attributes.
            assertFalse(lineOnly.hasAttribute("bytecodes"));
        }
    }

    /**
     * Each call makes a new it- prefixed directory, so tests and repeated runs never share trace
     * files or logs. createDirectories first makes sure target exists.
     */
    private static Path newWorkDir() throws IOException {
        Files.createDirectories(Paths.get("target"));
        return Files.createTempDirectory(Paths.get("target").toAbsolutePath(), "it-");
    }

    /**
     * Starts the server with the given arguments and user.home under workDir, then the target; the
     * server must end by itself after the target.
     */
    private static void runTrace(Path workDir, String targetJvmOption, String agentOptions, String targetArgument,
                                 String... serverArguments) throws Exception {
        // Server output and errors both go to server.log, which the loop below polls and some
        // tests read afterwards.
        File serverLog = workDir.resolve("server.log").toFile();
        // Overriding user.home keeps default-named trace files inside workDir/home instead of the
        // real home directory.
        List<String> serverCommand = new ArrayList<>(List.of(JAVA, "-Duser.home=" + workDir.resolve("home"), "-jar", JMT_JAR.toString()));
        serverCommand.addAll(List.of(serverArguments));
        Process server = new ProcessBuilder(serverCommand).directory(workDir.toFile())
                .redirectErrorStream(true).redirectOutput(serverLog).start();
        Process target = null;
        try {
            // Polls every 50 ms for up to 30 seconds. It fails at once if the server exits before
            // printing its ready line.
            long deadline = System.currentTimeMillis() + 30_000;
            while (!Files.readString(serverLog.toPath()).contains("Waiting for target VM to connect")) {
                assertTrue(server.isAlive() && System.currentTimeMillis() < deadline, "server did not start");
                Thread.sleep(50);
            }
            // With server=n, the target's JDWP attaches to a debugger already listening on
            // localhost:4711, so the server has to be ready first. agentOptions is appended
            // verbatim to the -javaagent value, so a non-empty value must start with =.
            List<String> targetCommand = new ArrayList<>(List.of(JAVA,
                    "-agentlib:jdwp=transport=dt_socket,server=n,address=localhost:4711",
                    "-javaagent:" + AGENT_JAR + agentOptions, "-cp", TEST_CLASSES.toString()));
            // A JVM option goes at index 1, right after the java binary and before the classpath
            // and main class.
            if (!targetJvmOption.isEmpty()) targetCommand.add(1, targetJvmOption);
            targetCommand.add(TestMain.class.getName());
            // The target argument, if any, goes after the main class so it reaches TestMain's
            // args.
            if (!targetArgument.isEmpty()) targetCommand.add(targetArgument);
            target = new ProcessBuilder(targetCommand).directory(workDir.toFile())
                    .redirectErrorStream(true).redirectOutput(workDir.resolve("target.log").toFile()).start();
            // The target must exit with status 0 within 60 seconds, and only then does the server
            // get 30 seconds to end by itself.
            assertTrue(target.waitFor(60, TimeUnit.SECONDS), "target did not end");
            assertEquals(0, target.exitValue());
            assertTrue(server.waitFor(30, TimeUnit.SECONDS), "server did not end after the target");
        } finally {
            // Forcible kills in finally stop a failed assertion from leaving the child JVMs
            // running.
            server.destroyForcibly();
            if (target != null) target.destroyForcibly();
        }
    }

    /**
     * Parsing fails unless the file is well-formed and closed.
     */
    private static List<Element> readEvents(Path traceFile) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(traceFile.toFile()).getDocumentElement();
        // The root must be monitor-events. Only element children are kept, which drops the
        // whitespace text the writer puts between events.
        assertEquals("monitor-events", root.getTagName());
        List<Element> events = new ArrayList<>();
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) events.add((Element) node);
        }
        return events;
    }

    /**
     * Every enter of the method has an exit with the same mapping id and monitor.
     */
    private static void assertPaired(List<Element> events, String methodName, String isSynchronized) {
        // Exits are not consumed, so one exit may satisfy several enters. The synchronized flag is
        // compared as the text true or false.
        List<Element> enters = events.stream().filter(e -> "monitor-enter".equals(e.getTagName())
                && methodName.equals(e.getAttribute("method-name"))).collect(Collectors.toList());
        assertFalse(enters.isEmpty(), "no enter for " + methodName);
        for (Element enter : enters) {
            assertEquals(isSynchronized, enter.getAttribute("synchronized"));
            assertTrue(events.stream().anyMatch(exit -> "monitor-exit".equals(exit.getTagName())
                    && enter.getAttribute("enter-exit-mapping-id").equals(exit.getAttribute("enter-exit-mapping-id"))
                    && enter.getAttribute("monitor-identity-hash-code").equals(exit.getAttribute("monitor-identity-hash-code"))
                    && methodName.equals(exit.getAttribute("method-name"))), "no exit for " + methodName);
        }
    }
}
