package com.elnoza.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.mat.SnapshotException;
import org.eclipse.mat.snapshot.ISnapshot;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class EATApplicationTest {

    @TempDir
    static Path dir;

    static String console(Executable run) throws Throwable {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            run.execute();
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    void startPrintsTheSnapshotInfoAndTopConsumersAndFailsOnAMissingFile() throws Throwable {
        File dump = HeapDumpFixture.make(dir);
        assertTrue(console(() -> EATApplication.main(new String[] { dump.getPath() })).contains(dump.getPath()));

        ISnapshot snapshot = new EATApplication().getSnapshot(dump.getPath(), null, false);
        String topConsumers = console(() -> EATApplication.getTopConsumer(snapshot));
        assertTrue(topConsumers.contains("Biggest Objects (Overview)"), topConsumers);
        assertTrue(topConsumers.contains("Retained Heap - "), topConsumers);

        String missing = console(() -> assertThrows(SnapshotException.class,
                () -> EATApplication.main(new String[] { dir.resolve("missing.hprof").toString() })));
        assertTrue(missing.contains("Sorry! Failed to parse your heap dump"));
    }

    @Test
    void asyncDisposalRunsOncePerSnapshot() throws Exception {
        AtomicInteger disposals = new AtomicInteger();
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
        EATApplication.snapshotDisposer.submit(() -> {
        }).get();
        assertEquals(1, disposals.get());
    }
}
