/*
 * Checks Helper's rewriting of leak-report HTML and its size formatting. It also checks how Helper
 * reads class hierarchies, thread states and thread ids from a dump made by HeapDumpFixture.
 */
package com.elnoza.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.model.IObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.elnoza.api.HeapDumpFixture;

class HelperTest {

    @Test
    void textRules() {
        String sample = "The class <b>&quot;learn.clear.ClearNoDemo&quot;</b>, loaded by <b>&quot;sun.misc.Launcher$AppClassLoader @ 0x6c576d410&quot;</b>, occupies <b>28,859,032 (99.21%)</b> bytes. The memory is accumulated in one instance of <b>&quot;java.lang.Object[]&quot;</b>, loaded by <b>&quot;&lt;system class loader&gt;&quot;</b>, which occupies <b>28,858,896 (99.21%)</b> bytes.";
        // Expected: the &quot; entities become quotes, and each loaded-by clause and the trailing
        // word bytes are dropped. 28,859,032 bytes shows as 28,859,032 / 1,048,576 = 27.52 MB,
        // with its percentage kept.
        assertEquals("The class <b>\"learn.clear.ClearNoDemo\"</b>, occupies <b>27.52 MB (99.21%)</b>. The memory is "
                + "accumulated in one instance of <b>\"java.lang.Object[]\"</b>, which occupies <b>27.52 MB (99.21%)</b>.",
                Helper.simplifyMemoryLeakDescription(sample));
        // The loaded-by clause is expected to be removed. So is everything from the sentence
        // starting The instance is referenced by onward.
        assertEquals("One instance of <b>\"a.Cache\"</b> occupies 10 bytes.", Helper.transformString(
                "One instance of <b>&quot;a.Cache&quot;</b> loaded by <b>&quot;app&quot;</b> occupies 10 bytes. The instance"
                        + " is referenced by classloader/component. <b>&quot;app&quot;</b>."));

        String link = Helper.replaceHyperLink("<p>The thread <b>main</b> keeps local variables.</p><p>The stacktrace of"
                + " this Thread is available. <a href=\"mat://object/0x7f00\">See stacktrace</a>.</p>", 42);
        assertTrue(link.startsWith("<p>The thread <b>main</b> keeps local variables.</p>"), link);
        assertTrue(link.endsWith("available <a href=\"javascript:void(0);\" onclick=\"openStacktrace('42')\">"
                + "<b>here</b></a>.</p>"), link);
        assertFalse(link.contains("See stacktrace"), link);

        // 1024 stays in bytes, while 1536 / 1024 = 1.5 shows as 1.50 KB, so 1024 itself does not
        // yet switch to kilobytes.
        assertEquals("1024 B", Helper.convertSize(1024));
        assertEquals("1.50 KB", Helper.convertSize(1536));
    }

    @Test
    void classHierarchyAndThreads(@TempDir Path dir) throws Exception {
        ISnapshot snapshot = HeapDumpFixture.open(dir);
        int node = snapshot.getClassesByName(HeapDumpFixture.Node.class.getName(), false).iterator().next()
                .getObjectIds()[0];
        ClassHierarchyNode root = Helper.getClassHierarchyTree(snapshot, node);
        assertEquals("java.lang.Object", root.getName());
        // Node extends Object directly, so the tree runs from java.lang.Object straight down to
        // Node.
        assertEquals(HeapDumpFixture.Node.class.getName(), root.getSubclasses().get(0).getName());

        Map<String, String> states = new HashMap<>();
        // false leaves out Thread subclasses; the three threads checked below are plain Thread
        // objects.
        for (int id : snapshot.getClassesByName(Helper.CLASS_THREAD, false).iterator().next().getObjectIds()) {
            IObject thread = snapshot.getObject(id);
            states.put(thread.getClassSpecificName(), Helper.getThreadState(thread));
            if ("eat-idle".equals(thread.getClassSpecificName())) {
                // The id found from the thread's display name must be this same object.
                assertEquals(id, Helper.getThreadId(snapshot, thread.getDisplayName()));
            }
        }
        assertEquals("NEW", states.get("eat-idle"));
        assertEquals("TIMED_WAITING", states.get("eat-worker")); // sleeping
        assertEquals("RUNNABLE", states.get("main")); // dumping its heap
    }

    static class Parent {
        int inherited = 7;
    }

    @Test
    void parentFieldIsReadFromTheParentClass() {
        // This is an anonymous subclass, so the field is declared one class up from the object's
        // own class.
        assertEquals(7, Helper.getParentFieldValueOrNull(new Parent() {
        }, "inherited"));
    }
}
