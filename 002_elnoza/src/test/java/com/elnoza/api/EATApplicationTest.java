/*
 * Tests of the command-line entry point and of snapshot handling. main prints the details of a
 * parsed dump and fails on a missing file. getSnapshot hands out an open snapshot only when not
 * asked to dispose it, and asynchronous disposal runs once however often it is requested for the
 * same snapshot.
 */
package com.elnoza.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.mat.SnapshotException;
import org.eclipse.mat.snapshot.ISnapshot;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renvalor.util.Console;

class EATApplicationTest {

    /**
     * One temporary directory shared by both tests; it is static so it lives for the whole class.
     */
    @TempDir
    static Path dir;

    @Test
    void startPrintsTheSnapshotInfoAndTopConsumersAndFailsOnAMissingFile() throws Throwable {
        File dump = HeapDumpFixture.make(dir);
        assertTrue(Console.capture(() -> EATApplication.main(new String[] { dump.getPath() })).contains(dump.getPath()));

        assertNull(new EATApplication().getSnapshot(dump.getPath(), null, true)); // disposed, so not handed out
        ISnapshot snapshot = new EATApplication().getSnapshot(dump.getPath(), null, false);
        String topConsumers = Console.capture(() -> EATApplication.getTopConsumer(snapshot));
        assertTrue(topConsumers.contains("Biggest Objects (Overview)"), topConsumers);
        assertTrue(topConsumers.contains("Retained Heap - "), topConsumers);

        // Console.capture wraps assertThrows, so the error text printed before the
        // SnapshotException leaves main is still captured.
        String missing = Console.capture(() -> assertThrows(SnapshotException.class,
                () -> EATApplication.main(new String[] { dir.resolve("missing.hprof").toString() })));
        assertTrue(missing.contains("Sorry! Failed to parse your heap dump"));
    }

    @Test
    void asyncDisposalRunsOncePerSnapshot() throws Exception {
        AtomicInteger disposals = new AtomicInteger();
        // The proxy answers hashCode and equals by identity, so two requests for the same proxy
        // compare equal. dispose bumps the counter, and every other method returns null, which is
        // enough here because dispose returns void.
        ISnapshot snapshot = (ISnapshot) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ISnapshot.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    case "dispose":
                        disposals.incrementAndGet();
                    }
                    return null;
                });
        EATApplication.disposeSnapshotAsync(snapshot);
        EATApplication.disposeSnapshotAsync(snapshot);
        // Submitting an empty task after both disposal requests and waiting on it lets the count
        // be read only once the disposer has reached that task.
        EATApplication.snapshotDisposer.submit(() -> {
        }).get();
        assertEquals(1, disposals.get());
    }
}
