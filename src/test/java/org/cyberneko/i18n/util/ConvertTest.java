/*
 * Tests the core Convert utility and provides the shared fixtures the ant and ui tests import:
 * TEXT, write, assertText and run. It checks byte-exact conversion, progress reports from 0 to 99,
 * in-place conversion that leaves no .tmp files behind, failure cases and the command line run in
 * a child JVM. Every check compares raw file bytes, so a wrong charset or any extra bytes fail the
 * test.
 */
package org.cyberneko.i18n.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConvertTest {

    /** Non-ASCII text longer than one 2048-char buffer. */
    public static final String TEXT = repeat("Grüße aus Köln, ça va? ", 200);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns an empty string when n is 0 or negative.
     */
    public static String repeat(String s, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(s);
        }
        return b.toString();
    }

    /**
     * Encodes with a standard charset name and replaces any existing content. It returns the file
     * so a call can be passed on directly.
     */
    public static File write(File file, String text, String encoding) throws IOException {
        Files.write(file.toPath(), text.getBytes(encoding));
        return file;
    }

    /**
     * A byte-for-byte comparison, so even a byte order mark or a trailing newline counts as a
     * mismatch.
     */
    public static void assertText(File file, String text, String encoding) throws IOException {
        assertArrayEquals(text.getBytes(encoding), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void convertsAndReportsProgress() throws IOException {
        File in = write(tmp.newFile("in.txt"), TEXT, "ISO-8859-1");
        File out = new File(tmp.getRoot(), "out.txt");
        final List<Integer> values = new ArrayList<Integer>();
        Convert.convert(in.getPath(), "ISO8859_1", out.getPath(), "UTF8",
            new Convert.ProgressHandler() {
                public void valueChanged(int min, int max, int value) {
                    // Every report must use the fixed range 0 to 99.
                    assertEquals(0, min);
                    assertEquals(99, max);
                    values.add(value);
                }
            });
        assertText(out, TEXT, "UTF-8");
        assertTrue(values.toString(), values.size() >= 4);
        // The sequence must start and end at 0, with the values in between rising strictly and
        // staying below 100. For example, 0, 44, 89, 0 passes and 0, 44, 44, 0 fails.
        assertEquals(0, (int) values.get(0));
        assertEquals(0, (int) values.get(values.size() - 1));
        for (int i = 1; i < values.size() - 1; i++) {
            assertTrue(values.toString(), values.get(i) > values.get(i - 1) && values.get(i) < 100);
        }
    }

    @Test
    public void convertsFileOntoItself() throws IOException {
        // /dev/shm, where it can be written, is another file system than the working directory
        for (String dir : new String[] {"target", "/dev/shm"}) {
            // Skips a directory that is missing or read-only, such as /dev/shm on systems without
            // it. target is relative to the working directory.
            if (!new File(dir).canWrite()) {
                continue;
            }
            // The file ends in .txt, so it never counts among the .tmp names compared below.
            File in = write(File.createTempFile("in-place", ".txt", new File(dir)), TEXT, "ISO-8859-1");
            // Any scratch file the conversion makes must be gone afterwards, so the .tmp names
            // before and after must match.
            List<String> before = tmpFiles(dir);
            try {
                // The input is given as its relative path and the output as its absolute path, so
                // both are the same file even though the path strings differ.
                Convert.convert(in, "ISO8859_1", in.getAbsoluteFile(), "UTF8");
                assertText(in, TEXT, "UTF-8");
                assertEquals(before, tmpFiles(dir));
            } finally {
                in.delete();
            }
        }
    }

    /**
     * Collects the names in dir that end in .tmp.
     */
    private static List<String> tmpFiles(String dir) {
        List<String> names = new ArrayList<String>();
        for (String name : new File(dir).list()) {
            if (name.endsWith(".tmp")) {
                names.add(name);
            }
        }
        return names;
    }

    @Test
    public void failuresThrowAndLeaveInput() throws IOException {
        File in = write(tmp.newFile("in.txt"), TEXT, "ISO-8859-1");
        File out = new File(tmp.getRoot(), "out.txt");
        try {
            // A missing input must not leave an output file behind.
            Convert.convert(new File(tmp.getRoot(), "missing.txt"), "ISO8859_1", out, "UTF8");
            fail("missing input converted");
        } catch (IOException e) {
            assertFalse(out.exists());
        }
        try {
            // An unknown output encoding must fail without touching the input's bytes.
            Convert.convert(in, "ISO8859_1", out, "NoSuchEncoding");
            fail("unknown encoding accepted");
        } catch (IOException e) {
            assertText(in, TEXT, "ISO-8859-1");
        }
    }

    /** Runs the command line in a child JVM and returns what it prints. */
    public static String run(String... args) throws Exception {
        // Starts the JVM of the running Java home with target/classes as class path, resolved
        // against the working directory.
        List<String> command = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", "target/classes", Convert.class.getName()));
        command.addAll(Arrays.asList(args));
        // Error output is merged into standard output, so error messages are returned too.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        InputStream in = process.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads to end of stream before waitFor, so the child never blocks on a full pipe.
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        process.waitFor();
        // Decodes the output with the platform default charset.
        return bytes.toString();
    }

    @Test
    public void commandLineConverts() throws Exception {
        File in = write(tmp.newFile("in.txt"), TEXT, "ISO-8859-1");
        File out = new File(tmp.getRoot(), "out.txt");
        // A successful run prints nothing. The second run uses the long option names and writes
        // the converted file back over the input as UTF-16BE.
        assertEquals("", run("-i", in.getPath(), "-ie", "ISO8859_1", "-o", out.getPath(), "-oe", "UTF8"));
        assertText(out, TEXT, "UTF-8");
        assertEquals("", run("--input", out.getPath(), "--inputenc", "UTF8",
                             "--output", in.getPath(), "--outputenc", "UTF-16BE"));
        assertText(in, TEXT, "UTF-16BE");
    }

    @Test
    public void commandLineHelpAndErrors() throws Exception {
        String help = run("-h");
        // Help lists input encodings and then output encodings. The two offsets split the text
        // into those sections.
        int input = help.indexOf("input encodings:");
        int output = help.indexOf("output encodings:");
        assertTrue(help, input > 0 && output > input);
        assertTrue(help, help.substring(input, output).contains("JISAutoDetect"));
        assertFalse(help, help.substring(output).contains("JISAutoDetect"));
        assertTrue(help, help.substring(output).contains("UTF8"));
        // Running with no arguments prints the same help.
        assertEquals(help, run());

        // trim removes the line ending, so only the message text is compared.
        assertEquals("error: missing option -oe", run("-i", "a", "-ie", "UTF8", "-o", "b").trim());
        assertEquals("error: unknown option -x", run("-x").trim());
    }
}
