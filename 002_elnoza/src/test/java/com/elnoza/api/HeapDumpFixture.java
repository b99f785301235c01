/*
 * Tests call make or open to get a heap dump: make starts Dumper in a second JVM from the same
 * JDK, with this class's code location as its whole classpath, waits for it, asserts exit code 0
 * and returns the file. open parses that same file into an ISnapshot through EATApplication.
 */
package com.elnoza.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.HashMap;

import org.eclipse.mat.snapshot.ISnapshot;

import com.sun.management.HotSpotDiagnosticMXBean;

/**
 * A small heap dump with a known object graph: a child JVM builds Holder.ROOT -> three Nodes and
 * a sleeping thread "eat-worker", and a thread "eat-idle" never started, then dumps its heap.
 */
public class HeapDumpFixture {

    public static class Node {
        Node next;
        /**
         * The 1000-byte array gives each Node a size of its own in the dump.
         */
        byte[] payload = new byte[1000];
    }

    public static class Holder {
        static Holder ROOT;
        String name = "holder";
        int count = 3;
        Node first;
        /**
         * This thread is never started, so the dump shows it in state NEW.
         */
        Thread idle = new Thread("eat-idle");
    }

    /** The child JVM's program: it needs nothing but the JDK. */
    public static class Dumper {
        public static void main(String[] args) throws Exception {
            Holder.ROOT = new Holder();
            Holder.ROOT.first = new Node();
            Holder.ROOT.first.next = new Node();
            Holder.ROOT.first.next.next = new Node();
            Thread worker = new Thread(() -> {
                try {
                    Thread.sleep(600_000);
                } catch (InterruptedException e) {
                }
            }, "eat-worker");
            // As a daemon, the ten-minute sleep cannot keep the child JVM alive once main returns.
            worker.setDaemon(true);
            worker.start();
            // Gives the worker time to reach its sleep before the dump is written.
            Thread.sleep(200);
            // true dumps only live objects. HotSpot will not overwrite an existing file, so a
            // second make into the same directory fails here and the child exits non-zero.
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(args[0], true);
        }
    }

    public static File make(Path dir) throws Exception {
        File dump = dir.resolve("small.hprof").toFile();
        String classes = Path.of(HeapDumpFixture.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .toString();
        Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                classes, Dumper.class.getName(), dump.getPath()).inheritIO().start();
        assertEquals(0, child.waitFor());
        return dump;
    }

    public static ISnapshot open(Path dir) throws Exception {
        return new EATApplication().getSnapshot(make(dir).getPath(), new HashMap<>(), false);
    }
}
