/*
 * Drives the Swing Convert frame through its package-visible fields (name fields, encoding lists,
 * overwrite box, buttons and file chooser) with simulated clicks and keystrokes. It also calls the
 * class's static main and convert entry points. Each test that builds a frame keeps it in frame so
 * that dispose() closes the window afterwards. Files come from the temporary folder and are
 * written and checked with the util ConvertTest helpers.
 */
package org.cyberneko.i18n.ui;

import static org.cyberneko.i18n.util.ConvertTest.TEXT;
import static org.cyberneko.i18n.util.ConvertTest.assertText;
import static org.cyberneko.i18n.util.ConvertTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConvertTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Stays null in tests that only use the static entry points, which is why dispose() checks for
     * null.
     */
    private Convert frame;

    @After
    public void dispose() {
        if (frame != null) {
            frame.dispose();
        }
    }

    /**
     * Casts the model, so it assumes the frame fills its lists with a DefaultListModel.
     */
    private static boolean contains(JList list, String value) {
        return ((DefaultListModel) list.getModel()).contains(value);
    }

    @Test
    public void convertButtonConverts() throws IOException {
        frame = new Convert();
        File in = write(tmp.newFile("in.txt"), TEXT, "ISO-8859-1");
        File out = new File(tmp.getRoot(), "out.txt");
        frame.fTxtInputFile.setText(in.getPath());
        frame.fTxtOutputFile.setText(out.getPath());
        frame.fLstInputEncodings.setSelectedValue("ISO8859_1", true);
        frame.fLstOutputEncodings.setSelectedValue("UTF8", true);
        // The assertion that follows expects the output to be complete already, so the conversion
        // started by this click must finish before doClick returns.
        frame.fBtnConvert.doClick();
        assertText(out, TEXT, "UTF-8");

        // isShowing is true only if the constructor put the frame on screen, so this test needs a
        // display.
        assertTrue(frame.fChkOverwrite.isShowing());
        frame.fChkOverwrite.setSelected(true);
        // Ticking overwrite disables the output name.
        assertFalse(frame.fTxtOutputFile.isEnabled());
        // The old output is deleted so the test can show that an overwrite run rewrites the input
        // in place and creates no output file.
        out.delete();
        frame.fBtnConvert.doClick();
        assertText(in, TEXT, "UTF-8");
        assertFalse(out.exists());
    }

    @Test
    public void chooserSetsNameUnlessCancelled() {
        frame = new Convert();
        // A one-element array lets the anonymous chooser read an answer that the test changes
        // later.
        final int[] answer = {JFileChooser.CANCEL_OPTION};
        // Replaces the real chooser so that showDialog returns the scripted answer and no dialog
        // opens.
        frame.fDlgFileChooser = new JFileChooser() {
            public int showDialog(Component parent, String approveButtonText) {
                return answer[0];
            }
        };
        File picked = new File(tmp.getRoot(), "picked.txt");
        frame.fDlgFileChooser.setSelectedFile(picked);
        frame.fBtnInputFile.doClick();
        frame.fBtnOutputFile.doClick();
        // After a cancel, both fields keep the names a new frame starts with.
        assertEquals("input.txt", frame.fTxtInputFile.getText());
        assertEquals("output.txt", frame.fTxtOutputFile.getText());
        // Only an approved choice copies the chooser's selected file into the field.
        answer[0] = JFileChooser.APPROVE_OPTION;
        frame.fBtnOutputFile.doClick();
        assertEquals(picked.getPath(), frame.fTxtOutputFile.getText());
    }

    @Test
    public void listsAreFilledAndTypedLetterSelectsNextEntry() {
        frame = new Convert();
        // The output list starts on its first entry and leaves out JISAutoDetect, which only the
        // input list offers.
        assertEquals(0, frame.fLstOutputEncodings.getSelectedIndex());
        assertTrue(contains(frame.fLstOutputEncodings, "UTF8"));
        assertFalse(contains(frame.fLstOutputEncodings, "JISAutoDetect"));
        JList list = frame.fLstInputEncodings;
        assertEquals(0, list.getSelectedIndex());
        assertTrue(contains(list, "JISAutoDetect"));
        // Typing a letter selects the next entry that starts with it: 'b' gives Big5, then 'B'
        // moves past it to Big5_HKSCS, so case is ignored and the search begins after the current
        // selection.
        press(list, 'b');
        assertEquals("Big5", list.getSelectedValue());
        press(list, 'B');
        assertEquals("Big5_HKSCS", list.getSelectedValue());
        press(list, 'u');
        assertEquals("UnicodeBigUnmarked", list.getSelectedValue());
        // The newly selected cell must also be scrolled into view.
        assertTrue(list.getVisibleRect().contains(list.getCellBounds(list.getSelectedIndex(),
                                                                     list.getSelectedIndex())));
    }

    /** Sends one keystroke as the keyboard does: pressed, typed, released. */
    private static void press(JComponent target, int code, char key) {
        // dispatchEvent hands each event straight to the component, so it does not need keyboard
        // focus.
        long when = System.currentTimeMillis();
        target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED, when, 0, code, key));
        // Keys without a character, such as backspace, send only pressed and released, as a real
        // keyboard does.
        if (key != KeyEvent.CHAR_UNDEFINED) {
            target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_TYPED, when, 0,
                                              KeyEvent.VK_UNDEFINED, key));
        }
        target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_RELEASED, when, 0, code, key));
    }

    private static void press(JComponent target, char key) {
        // Looks up the key code that would type this character.
        press(target, KeyEvent.getExtendedKeyCodeForChar(key), key);
    }

    @Test
    public void convertIsDisabledWhileANameIsEmpty() {
        frame = new Convert();
        frame.fTxtInputFile.setText("a");
        // With the caret after the one character, backspace removes it and leaves the field empty.
        frame.fTxtInputFile.setCaretPosition(1);
        press(frame.fTxtInputFile, KeyEvent.VK_BACK_SPACE, KeyEvent.CHAR_UNDEFINED);
        assertEquals("", frame.fTxtInputFile.getText());
        assertFalse(frame.fBtnConvert.isEnabled());
        // The output name is empty but overwrite is ticked, so the input name alone decides
        // whether Convert is enabled.
        frame.fTxtOutputFile.setText("");
        frame.fChkOverwrite.setSelected(true);
        press(frame.fTxtInputFile, 'b');
        assertEquals("b", frame.fTxtInputFile.getText());
        assertTrue(frame.fBtnConvert.isEnabled());
    }

    @Test
    public void mainWithArgumentsRunsCommandLine() throws IOException {
        File in = write(tmp.newFile("in.txt"), TEXT, "ISO-8859-1");
        File out = new File(tmp.getRoot(), "out.txt");
        // With arguments, main converts directly and opens no frame, so frame stays null.
        Convert.main(new String[] {"-i", in.getPath(), "-ie", "ISO8859_1",
                                   "-o", out.getPath(), "-oe", "UTF8"});
        assertText(out, TEXT, "UTF-8");
    }

    @Test
    public void staticConvertCopiesOnItsOwnThread() throws Exception {
        File in = write(tmp.newFile("in.txt"), TEXT, "ISO-8859-1");
        File out = new File(tmp.getRoot(), "out.txt");
        final List<Integer> values = new ArrayList<Integer>();
        // Set from the progress callback, so the test can join the thread that does the copying.
        final Thread[] worker = new Thread[1];
        // Released by the first progress report. Convert returns before the copy ends, so the test
        // has to wait for it.
        final CountDownLatch started = new CountDownLatch(1);
        Convert.convert(in.getPath(), "ISO8859_1", out.getPath(), "UTF8",
            new org.cyberneko.i18n.util.Convert.ProgressHandler() {
                public void valueChanged(int min, int max, int value) {
                    worker[0] = Thread.currentThread();
                    values.add(value);
                    started.countDown();
                }
            });
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // The callback runs on a different thread from the caller.
        assertNotSame(Thread.currentThread(), worker[0]);
        // Waits up to 10 seconds for the copy to finish. Once the thread has ended, its additions
        // to values are also visible here.
        worker[0].join(10000);
        assertText(out, TEXT, "UTF-8");
        // The test expects at least four reports with the second above 0, and a final 0 once the
        // copy is done.
        assertTrue(values.toString(), values.size() >= 4 && values.get(1) > 0);
        assertEquals(0, (int) values.get(values.size() - 1));

        try {
            // The overload without a handler gets a missing input.
            Convert.convert(new File(tmp.getRoot(), "missing.txt").getPath(), "ISO8859_1",
                            out.getPath(), "UTF8");
            fail("missing input converted");
        } catch (IOException e) {
            // thrown on the caller's thread
        }
    }
}
