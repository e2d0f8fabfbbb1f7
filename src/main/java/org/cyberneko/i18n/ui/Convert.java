/*
 * Swing window for converting one text file between two character encodings, also usable as a
 * command-line entry point. The constructor localizes texts from a resource bundle, fills two
 * encoding lists from resource text files, lays out the panels, wires listeners and shows the
 * frame. The shared ConvertAction, fired by the button or by Enter in either name field, calls
 * convert(). That method passes the chosen names and encodings to the util package's converter
 * with this frame as progress handler, and valueChanged() then moves the bar on the event thread.
 * The static convert methods copy a file on a background thread and report progress the same way.
 */
package org.cyberneko.i18n.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.Position;

/**
 * Text file conversion tool.
 */
public class Convert
    extends JFrame
    implements org.cyberneko.i18n.util.Convert.ProgressHandler {

    //
    // Data
    //

    protected JPanel fPanFiles = new JPanel(new BorderLayout(3, 3));
    protected JLabel fLblInputFile = new JLabel();
    protected JLabel fLblOutputFile = new JLabel();
    protected JTextField fTxtInputFile = new JTextField("input.txt");
    protected JTextField fTxtOutputFile = new JTextField("output.txt");
    protected JButton fBtnInputFile = new JButton();
    protected JButton fBtnOutputFile = new JButton();
    protected JCheckBox fChkOverwrite = new JCheckBox();
    protected JPanel fPanEncodings = new JPanel(new BorderLayout(3, 3));
    protected JLabel fLblInputEncodings = new JLabel();
    protected JLabel fLblOutputEncodings = new JLabel();
    protected JList fLstInputEncodings = new EncodingList();
    protected JList fLstOutputEncodings = new EncodingList();
    protected JLabel fLblMethod = new JLabel();
    protected JComboBox fCmbMethod = new JComboBox();
    protected JProgressBar fPrgConvert = new JProgressBar();
    protected JButton fBtnConvert = new JButton();

    /**
     * One chooser serves both browse buttons, so each button resets its directory, hidden-file
     * setting and selection mode before showing it.
     */
    protected JFileChooser fDlgFileChooser = new JFileChooser();
    /**
     * Approve-button texts for the chooser, filled by localize().
     */
    protected String fStrChooseFile;
    protected String fStrChooseDirectory;

    /**
     * The action is created during field initialization, before the constructor body calls
     * localize(), which sets its NAME; the button and both name fields share this one instance.
     */
    protected Action fActConvert = new ConvertAction(this);

    //
    // Constructors
    //

    public Convert() {

        // localize default panel
        localize(Locale.getDefault());

        // create models
        DefaultListModel input = new DefaultListModel();
        // Each resource holds one encoding name per line.
        loadList(input, "/org/cyberneko/i18n/util/res/Java_decoders.txt");
        fLstInputEncodings.setModel(input);
        // The first entry is preselected so getSelectedValue() has a value from the start; an
        // empty list is left with no selection.
        if (input.size() > 0) {
            fLstInputEncodings.setSelectedIndex(0);
        }
        DefaultListModel output = new DefaultListModel();
        loadList(output, "/org/cyberneko/i18n/util/res/Java_encoders.txt");
        fLstOutputEncodings.setModel(output);
        if (output.size() > 0) {
            fLstOutputEncodings.setSelectedIndex(0);
        }
        fCmbMethod.addItem("Java");
        fCmbMethod.addItem("Edit methods...");

        // layout components
        JPanel lblpanel = new JPanel(new GridLayout(2, 1, 3, 3));
        lblpanel.add(fLblInputFile);
        lblpanel.add(fLblOutputFile);
        JPanel txtpanel = new JPanel(new GridLayout(2, 1, 3, 3));
        txtpanel.add(fTxtInputFile);
        txtpanel.add(fTxtOutputFile);
        JPanel btnpanel = new JPanel(new GridLayout(2, 1, 3, 3));
        btnpanel.add(fBtnInputFile);
        btnpanel.add(fBtnOutputFile);
        // String constraints name BorderLayout regions: labels, fields and browse buttons form
        // three aligned two-row columns, with the overwrite box below them.
        fPanFiles.add("West", lblpanel);
        fPanFiles.add("Center", txtpanel);
        fPanFiles.add("East", btnpanel);
        fPanFiles.add("South", fChkOverwrite);
        JPanel genlblpanel = new JPanel(new GridLayout(1, 2, 3, 3));
        genlblpanel.add(fLblInputEncodings);
        genlblpanel.add(fLblOutputEncodings);
        JPanel genpanel = new JPanel(new GridLayout(1, 2, 3, 3));
        JScrollPane inputpane = new JScrollPane(fLstInputEncodings);
        JScrollPane outputpane = new JScrollPane(fLstOutputEncodings);
        genpanel.add(inputpane);
        genpanel.add(outputpane);
        JPanel methodpanel = new JPanel(new BorderLayout(3, 3));
        methodpanel.add("West", fLblMethod);
        methodpanel.add("Center", fCmbMethod);
        fPanEncodings.add("North", genlblpanel);
        fPanEncodings.add("Center", genpanel);
        JPanel botpanel = new JPanel(new BorderLayout(3, 3));
        botpanel.add("Center", fPrgConvert);
        botpanel.add("East", fBtnConvert);
        // Final layout puts the file names on top, the encoding lists in the stretching centre,
        // and the progress bar with the convert button at the bottom.
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout(3, 3));
        contentPane.add("North", fPanFiles);
        contentPane.add("Center", fPanEncodings);
        contentPane.add("South", botpanel);

        // register listeners
        fTxtInputFile.addKeyListener(
            new KeyAdapter() {
                // An empty input name disables the button; a non-empty one re-enables it only if
                // overwrite is checked or an output name exists, otherwise the state is left as it
                // was.
                public void keyReleased(KeyEvent event) {
                    if (fTxtInputFile.getText().length() == 0) {
                        fBtnConvert.setEnabled(false);
                    } else if (
                        fChkOverwrite.isSelected()
                            || fTxtOutputFile.getText().length() > 0) {
                        fBtnConvert.setEnabled(true);
                    }
                }
            });
        // Enter in the input field fires the same convert action as the button.
        fTxtInputFile.setAction(fActConvert);
        fBtnInputFile.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // A name that does not exist opens the chooser at the working directory
                    // instead.
                    File file = new File(fTxtInputFile.getText());
                    if (!file.exists()) {
                        file = new File(".");
                    }
                    fDlgFileChooser.setCurrentDirectory(file);
                    fDlgFileChooser.setFileHidingEnabled(false);
                    fDlgFileChooser.setFileSelectionMode(
                        JFileChooser.FILES_AND_DIRECTORIES);
                    // A cancelled chooser leaves the name as it is.
                    int result = fDlgFileChooser.showDialog(Convert.this, fStrChooseFile);
                    file = fDlgFileChooser.getSelectedFile();
                    if (result == JFileChooser.APPROVE_OPTION && file != null) {
                        fTxtInputFile.setText(file.toString());
                    }
                }
            });
        fTxtOutputFile.addKeyListener(
            new KeyAdapter() {
                public void keyReleased(KeyEvent event) {
                    // This check looks only at the two name fields, not at the overwrite box.
                    if (fTxtOutputFile.getText().length() == 0) {
                        fBtnConvert.setEnabled(false);
                    } else if (fTxtInputFile.getText().length() > 0) {
                        fBtnConvert.setEnabled(true);
                    }
                }
            });
        fTxtOutputFile.setAction(fActConvert);
        fBtnOutputFile.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    File file = new File(fTxtOutputFile.getText());
                    if (!file.exists()) {
                        file = new File(".");
                    }
                    fDlgFileChooser.setCurrentDirectory(file);
                    // Unlike the input chooser, hidden files are hidden here, and the approve
                    // button carries the directory text although files can be picked too.
                    fDlgFileChooser.setFileHidingEnabled(true);
                    fDlgFileChooser.setFileSelectionMode(
                        JFileChooser.FILES_AND_DIRECTORIES);
                    int result = fDlgFileChooser.showDialog(
                        Convert.this,
                        fStrChooseDirectory);
                    file = fDlgFileChooser.getSelectedFile();
                    if (result == JFileChooser.APPROVE_OPTION && file != null) {
                        fTxtOutputFile.setText(file.toString());
                    }
                }
            });
        fChkOverwrite.addChangeListener(
            new ChangeListener() {
                public void stateChanged(ChangeEvent event) {
                    // With overwrite checked, convert() uses the input name as output, so the
                    // output field and its button are disabled while it stays checked.
                    boolean state = fChkOverwrite.isSelected();
                    fTxtOutputFile.setEnabled(!state);
                    fBtnOutputFile.setEnabled(!state);
                }
            });
        fLstInputEncodings.addKeyListener(
            new KeyAdapter() {
                public void keyPressed(KeyEvent event) {
                    // Typing a letter in an encoding list jumps to the next entry with that
                    // initial; see select().
                    select(fLstInputEncodings, inputpane, event.getKeyChar());
                }
            });
        fLstOutputEncodings.addKeyListener(
            new KeyAdapter() {
                public void keyPressed(KeyEvent event) {
                    select(
                        fLstOutputEncodings,
                        outputpane,
                        event.getKeyChar());
                }
            });
        fBtnConvert.setAction(fActConvert);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                // Closing the window exits the JVM with status 1.
                System.exit(1);
            }
        });

        // set frame size and make visible
        setSize(400, 500);
        setVisible(true);

    } // <init>()

    //
    // Public static methods
    //

    /**
     * Converts the contents of a file from the specified input encoding to the
     * given output encoding.
     *
     * @param infilename     Input file name.
     * @param ienc           Input file encoding.
     * @param outfilename    Output file name.
     * @param oenc           Output file encoding.
     *
     * @throws IOException   Thrown on I/O error.
     */
    public static void convert(
        String infilename,
        String ienc,
        String outfilename,
        String oenc)
        throws IOException {
        // A null handler turns progress reports off.
        convert(infilename, ienc, outfilename, oenc, null);
    }

    /**
     * Converts the contents of a file from the specified input encoding to the
     * given output encoding.
     *
     * @param infilename     Input file name.
     * @param ienc           Input file encoding.
     * @param outfilename    Output file name.
     * @param oenc           Output file encoding.
     * @param handler        Progress handler.
     *
     * @throws IOException   Thrown on I/O error.
     */
    public static void convert(
        String infilename,
        String ienc,
        String outfilename,
        String oenc,
        org.cyberneko.i18n.util.Convert.ProgressHandler handler)
        throws IOException {

        // reader and writer
        final File file = new File(infilename);
        // The input is opened first, so a missing input file throws before the output file is
        // created or truncated.
        final Reader in =
            new BufferedReader(new InputStreamReader(new FileInputStream(infilename), ienc));
        final Writer out;
        try {
            out =
                new BufferedWriter(
                    new OutputStreamWriter(
                        new FileOutputStream(outfilename),
                        oenc));
        } catch (IOException e) {
            // the input is closed when the output cannot be opened
            in.close();
            throw e;
        }

        // start conversion thread
        new Thread(new Runnable() {
            // The method returns as soon as this thread starts, so only opening errors reach the
            // caller; copy errors are printed by the thread, which owns and closes both streams.
            // Progress is reported on a 0 to 99 scale.
            final int min = 0;
            final int max = 99;
            public void run() {
                try {
                    // Progress compares characters read with the file's byte length and is
                    // reported before the current chunk is counted. Example: a 4096-byte
                    // single-byte file reports 0 for the first 2048 characters and 50 for the
                    // second.
                    long size = file.length();
                    long read = 0L;
                    char[] array = new char[2048];
                    int length;
                    // Each chunk of up to 2048 characters is decoded by the reader and re-encoded
                    // by the writer.
                    while ((length = in.read(array)) != -1) {
                        out.write(array, 0, length);
                        if (handler != null) {
                            handler.valueChanged(min, max, (int) (read * 100.0F / size));
                        }
                        read += length;
                    }
                    in.close();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace(System.err);
                    try {
                        // The files are closed after a failure too, writing out what was
                        // converted.
                        in.close();
                        out.close();
                    } catch (IOException ex) {
                        // ignore
                    }
                } finally {
                    try {
                        // Runs after success or failure alike: the bar keeps its last value for
                        // 250 ms, then is reset to 0.
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    if (handler != null) {
                        handler.valueChanged(min, max, 0);
                    }
                }
            }
        }).start();

    } // convert(String,String,String,String,ProgressHandler)

    //
    // ProgressHandler methods
    //

    public void valueChanged(final int min, final int max, final int value) {
        // Called with range 0 to 99, from a conversion thread too, so the bar is set on the
        // event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                fPrgConvert.setMinimum(min);
                fPrgConvert.setMaximum(max);
                fPrgConvert.setValue(value);
            }
        });
    }

    //
    // Protected methods
    //

    /** Localizes the panel. */
    protected void localize(Locale locale) {

        // getBundle with one argument uses the JVM default locale; a missing key makes getString
        // throw MissingResourceException.
        ResourceBundle bundle =
            ResourceBundle.getBundle("org/cyberneko/i18n/ui/res/Convert");

        setTitle(bundle.getString("app.title"));

        fPanFiles.setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(
                    bundle.getString("filenames.title")),
                BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        fLblInputFile.setText(bundle.getString("filenames.input"));
        fLblOutputFile.setText(bundle.getString("filenames.output"));
        // Browse buttons show look-and-feel icons rather than text.
        fBtnInputFile.setIcon(UIManager.getIcon("FileView.fileIcon"));
        fBtnOutputFile.setIcon(UIManager.getIcon("FileView.directoryIcon"));
        fChkOverwrite.setText(bundle.getString("filenames.overwrite"));

        fPanEncodings.setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(
                    bundle.getString("encodings.title")),
                BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        fLblInputEncodings.setText(bundle.getString("encodings.input"));
        fLblOutputEncodings.setText(bundle.getString("encodings.output"));
        fLblMethod.setText(bundle.getString("encodings.method"));
        // Setting NAME on the shared action gives the convert button its label.
        fActConvert.putValue(Action.NAME, bundle.getString("convert"));

        // Kept for the approve buttons of the chooser dialogs.
        fStrChooseFile = bundle.getString("choose.file");
        fStrChooseDirectory = bundle.getString("choose.dir");

    } // localize(Locale)

    /** Selects the next list element starting with the given character. */
    protected void select(JList list, JScrollPane pane, char key) {
        ListModel model = list.getModel();
        int size = model.getSize();
        int index = list.getSelectedIndex();
        // Case is ignored by upper-casing both the key and each initial.
        key = Character.toUpperCase(key);
        // With nothing selected the search starts at the first entry.
        char selch = index < 0 ? 0 :
            Character.toUpperCase(
                String.valueOf(model.getElementAt(index)).charAt(0));
        // If the key matches the selected entry's initial, the search continues after it,
        // otherwise from the top, and it never wraps. Example: with Big5, Cp1250, Cp1251 and
        // Cp1250 selected, c selects Cp1251, b selects Big5, and c again on Cp1251 finds nothing
        // and keeps the selection.
        int startidx = key == selch ? index + 1 : 0;
        for (int i = startidx; i < size; i++) {
            char ch = String.valueOf(model.getElementAt(i)).charAt(0);
            if (key == Character.toUpperCase(ch)) {
                // Selecting through the selection model and scrolling the index into view keeps
                // the match visible in its scroll pane.
                list.getSelectionModel().setSelectionInterval(i, i);
                list.ensureIndexIsVisible(i);
                break;
            }
        }
    } // select(JList,JScrollPane,char)

    /** Does the actual conversion. */
    protected void convert() {
        try {
            // With overwrite checked, the input name is passed as the output name too.
            org.cyberneko.i18n.util.Convert.convert(
                fTxtInputFile.getText(),
                String.valueOf(fLstInputEncodings.getSelectedValue()),
                fChkOverwrite.isSelected()
                    ? fTxtInputFile.getText()
                    : fTxtOutputFile.getText(),
                String.valueOf(fLstOutputEncodings.getSelectedValue()),
                this);
        } catch (IOException e) {
            // Failures are only reported on the error stream; the window stays open.
            System.err.println(
                "error: unable to convert file (" + e.getMessage() + ')');
            e.printStackTrace(System.err);
        }
    } // convert()

    /** Loads a list. */
    protected void loadList(DefaultListModel model, String file) {
        // Entries are appended in file order.
        String[] encodings = loadList(file);
        for (int i = 0; i < encodings.length; i++) {
            model.addElement(encodings[i]);
        }
    } // loadList(DefaultListModel, String)

    /** Loads a list. */
    protected static String[] loadList(String file) {
        Vector list = new Vector();
        try {
            // The leading slash makes the path absolute on the class path, independent of this
            // class's package.
            InputStream in = Convert.class.getResourceAsStream(file);
            // The resource is read with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                list.addElement(line);
            }
            reader.close();
        } catch (IOException e) {
            // On a read error the lines read so far are still returned.
            System.err.println(
                "error: unable to load file " + file);
        }
        // An empty or unreadable resource yields an empty array, which leaves its list without a
        // selection.
        String[] array = new String[list.size()];
        list.copyInto(array);
        return array;
    } // loadList(String):String[]

    //
    // MAIN
    //

    public static void main(String[] argv) {
        // No arguments opens the window; any argument passes the whole array to the command-line
        // converter in the util package.
        if (argv.length == 0) {
            new Convert();
        } else {
            org.cyberneko.i18n.util.Convert.main(argv);
        }
    } // void main(String[])

    //
    // Protected classes
    //

    /**
     * Convert action class.
     */
    protected static class ConvertAction extends AbstractAction {

        private final Convert owner;

        /**
         * The action keeps its frame to reach the convert button and convert().
         */
        protected ConvertAction(Convert owner) {
            this.owner = owner;
        } // ConvertAction()

        public void actionPerformed(ActionEvent event) {
            // The button is disabled for the length of the owner's convert() call and re-enabled
            // afterwards, also when the action is fired from a text field.
            owner.fBtnConvert.setEnabled(false);
            owner.convert();
            owner.fBtnConvert.setEnabled(true);
        } // actionPerformed(ActionEvent)

    } // class ConvertAction

    /**
     * Encoding list. The letter search is done by select(), so the list's
     * own search is turned off; otherwise each typed letter moves twice.
     */
    protected static class EncodingList extends JList {

        public int getNextMatch(String prefix, int startIndex, Position.Bias bias) {
            return -1;
        } // getNextMatch(String,int,Position.Bias):int

    } // class EncodingList

} // class Convert
