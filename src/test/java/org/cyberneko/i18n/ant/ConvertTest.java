package org.cyberneko.i18n.ant;

import static org.cyberneko.i18n.util.ConvertTest.TEXT;
import static org.cyberneko.i18n.util.ConvertTest.assertText;
import static org.cyberneko.i18n.util.ConvertTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConvertTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reset by setUp before every test, so changes one test makes to the task never reach another.
     */
    private File src;
    private File a;
    private File b;
    private Convert task;

    @Before
    public void setUp() throws IOException {
        src = tmp.newFolder("src");
        a = write(new File(src, "a.txt"), TEXT, "ISO-8859-1");
        new File(src, "sub").mkdir();
        b = write(new File(src, "sub/b.txt"), TEXT, "ISO-8859-1");
        write(new File(src, "c.dat"), TEXT, "ISO-8859-1");

        Project project = new Project();
        project.init();
        // Roots the project in the temporary folder, so any path the project resolves against its
        // base directory stays inside it.
        project.setBaseDir(tmp.getRoot());
        task = new Convert();
        task.setProject(project);
        // These are Java's own names for the charsets the helpers call ISO-8859-1 and UTF-8.
        task.setInputEncoding("ISO8859_1");
        task.setOutputEncoding("UTF8");
        FileSet fileset = new FileSet();
        fileset.setDir(src);
        fileset.setIncludes("**/*.txt");
        task.addFileSet(fileset);
    }

    @Test
    public void convertsIntoToDir() throws IOException {
        File out = new File(tmp.getRoot(), "out");
        task.setToDir(out.getPath());
        task.execute();
        assertText(new File(out, "a.txt"), TEXT, "UTF-8");
        assertText(new File(out, "sub/b.txt"), TEXT, "UTF-8");
        // Two entries, a.txt and the sub directory: c.dat must not be copied.
        assertEquals(2, out.list().length);
    }

    @Test
    public void overwritesOnlyOlderTargets() throws IOException {
        File out = tmp.newFolder("out");
        File target = write(new File(out, "a.txt"), "newer", "UTF-8");
        // The target is made 10 seconds newer than its source, so without overwrite the task must
        // leave it alone.
        target.setLastModified(a.lastModified() + 10000);
        task.setToDir(out.getPath());
        task.setQuiet(true);
        task.execute();
        assertText(target, "newer", "UTF-8");

        // Even with overwrite on, a target newer than its source is kept.
        task.setOverwrite(true);
        task.execute();
        assertText(target, "newer", "UTF-8");
        // Once the target is 10 seconds older than the source, the next run replaces it with the
        // converted text.
        target.setLastModified(a.lastModified() - 10000);
        task.execute();
        assertText(target, TEXT, "UTF-8");
    }

    @Test
    public void convertsInPlaceWithoutToDir() throws IOException {
        // With no toDir, overwrite is the only way to write, and each matched source is converted
        // in place.
        task.setOverwrite(true);
        task.execute();
        assertText(a, TEXT, "UTF-8");
        assertText(b, TEXT, "UTF-8");
        assertText(new File(src, "c.dat"), TEXT, "ISO-8859-1");
    }

    @Test
    public void missingAttributesFail() {
        // All encodings are set here and only the destination is missing. Each later step fixes
        // the earlier fault and clears one encoding.
        expectFailure("must specify output directory or set overwrite to true");
        task.setToDir(tmp.getRoot().getPath());
        task.setInputEncoding(null);
        expectFailure("missing input encoding");
        task.setInputEncoding("ISO8859_1");
        task.setOutputEncoding(null);
        expectFailure("missing output encoding");
    }

    /**
     * The message must match exactly. fail() throws an AssertionError, which is not a
     * BuildException, so it escapes the catch.
     */
    private void expectFailure(String message) {
        try {
            task.execute();
            fail("no failure for " + message);
        } catch (BuildException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
