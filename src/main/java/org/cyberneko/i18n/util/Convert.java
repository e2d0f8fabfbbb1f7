package org.cyberneko.i18n.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Vector;

/**
 * Converts a file from one encoding to another.
 * <p>
 * This class can be used as a utility from the command line or static
 * <em>convert</em> methods can be called from within a program.
 * <p>
 * The input and output encodings supported by this implementation
 * match the JavaIO encodings supported by this virtual machine.
 *
 */
public class Convert {

    //
    // Classes
    //

    // program progress handler
    public interface ProgressHandler {
        // methods
        public void valueChanged(int min, int max, int value);
    };

    //
    // Public static methods
    //

    /**
     * Converts the encoding of the input file and saves as the
     * output file. That input and output files may be the same file.
     *
     * @param inputName The name of the input file.
     * @param inputEncoding The encoding of the input file.
     * @param outputName The name of the output file.
     * @param outputEncoding The encoding of the output file.
     * @exception java.io.IOException Thrown if an I/O error occurs.
     */
    public static void convert(String inputName, String inputEncoding,
                               String outputName, String outputEncoding)
        throws IOException {
        convert(inputName, inputEncoding, outputName, outputEncoding, null);
    }

    /**
     * Converts the encoding of the input file and saves as the
     * output file. That input and output files may be the same file.
     *
     * @param inputFile The input file.
     * @param inputEncoding The encoding of the input file.
     * @param outputFile The output file.
     * @param outputEncoding The encoding of the output file.
     * @exception java.io.IOException Thrown if an I/O error occurs.
     */
    public static void convert(File inputFile, String inputEncoding,
                               File outputFile, String outputEncoding)
        throws IOException {
        convert(inputFile, inputEncoding, outputFile, outputEncoding, null);
    }

    /**
     * Converts the encoding of the input file and saves as the
     * output file. That input and output files may be the same file.
     *
     * @param inputName The name of the input file.
     * @param inputEncoding The encoding of the input file.
     * @param outputName The name of the output file.
     * @param outputEncoding The encoding of the output file.
     * @param handler The progress handler. May be null.
     * @exception java.io.IOException Thrown if an I/O error occurs.
     */
    public static void convert(String inputName, String inputEncoding,
                               String outputName, String outputEncoding,
                               ProgressHandler handler)
        throws IOException {
        convert(new File(inputName), inputEncoding,
                new File(outputName), outputEncoding,
                handler);
    }

    /**
     * Converts the encoding of the input file and saves as the
     * output file. That input and output files may be the same file.
     *
     * @param inputFile The input file.
     * @param inputEncoding The encoding of the input file.
     * @param outputFile The output file.
     * @param outputEncoding The encoding of the output file.
     * @param handler The progress handler. May be null.
     * @exception java.io.IOException Thrown if an I/O error occurs.
     */
    public static void convert(File inputFile, String inputEncoding,
                               File outputFile, String outputEncoding,
                               ProgressHandler handler)
        throws IOException {

        // get file objects
        File input = new File(inputFile.getAbsolutePath());
        File output = new File(outputFile.getAbsolutePath());
        // Both paths are made absolute before comparing, so a relative and an absolute name for
        // the same file count as the same and the output is sent to a temporary file instead of
        // truncating the input while it is still being read.
        boolean inputOutputSame = input.equals(output);
        // The temporary file is only needed when input and output match; otherwise it stays null
        // and is never touched below. It lies in the input's directory, so the rename below stays
        // on one file system.
        File temp = inputOutputSame ? tempFile(input.getParentFile()) : null;
        // The files, kept to be closed in finally when a failure leaves them open.
        InputStream instream = null;
        OutputStream outstream = null;
        // progress range
        final int MIN = 0;
        final int MAX = 99;

        try {
            // start conversion
            Reader reader = new BufferedReader(
                                new InputStreamReader(
                                    instream = new FileInputStream(input), inputEncoding));
            // Opening the output stream creates or truncates the target at once, which is why a
            // shared input and output must go through the temporary file.
            Writer writer = new BufferedWriter(
                                new OutputStreamWriter(
                                    outstream = new FileOutputStream(inputOutputSame ? temp : output), 
                                    outputEncoding));
            // convert characters and report progress
            final long length = input.length();
            long total = 0;
            char buffer[] = new char[2048];
            for (int count = -1; 
                (count = reader.read(buffer)) != -1; 
                total += count) {
                writer.write(buffer, 0, count);
                if (handler != null) {
                    // The percentage uses the characters written before this chunk, so the first
                    // report is always 0. For example, with a length of 4096 and 2048 characters
                    // already written, it reports 100 * 2048 / 4096 = 50. The loop body never runs
                    // for an empty file, so length is never a zero divisor here.
                    handler.valueChanged(MIN, MAX, (int)(100f * total / length));
                }
            }

            // close streams
            reader.close();
            // Both streams must be closed before the rename, so the buffered output is flushed and
            // neither file is held open while it is deleted or replaced.
            writer.close();

            // rename intermediate file
            if (inputOutputSame) {
                // The original is deleted first so that the temporary file can take its name.
                input.delete();
                if (!temp.renameTo(input)) {
                    throw new IOException("unable to rename " + temp + " to " + input);
                }
            }
        } 
        finally {
            // close files left open by a failure
            if (instream != null) {
                instream.close();
            }
            if (outstream != null) {
                outstream.close();
            }
            // delete intermediate file
            if (inputOutputSame) {
                // After a successful rename the temporary name no longer exists. On an exception
                // it removes the partial output, so a failed conversion leaves the input file as
                // it was.
                temp.delete();
            }
            // reset progress
            if (handler != null) {
                // Reporting MIN once more returns the progress display to its start, both after
                // success and after failure.
                handler.valueChanged(MIN, MAX, MIN);
            }
        }

    } // convert(File,String,File,String,ProgressHandler)

    //
    // Protected static methods
    //

    /** Creates a temporary file for intermediary storage. */
    protected static File tempFile(File dir) throws IOException {
        // Names are tried as 0.tmp, 1.tmp and so on in the given directory, and the first name
        // that does not exist is used. The file is not created here, so it only exists once the
        // writer opens it.
        for (int i = 0; i < Integer.MAX_VALUE; i++) {
            File f = new File(dir, Integer.toString(i)+".tmp");
            if (!f.exists()) {
                return f;
            }
        }
        // This is reached only if every name from 0.tmp up to the one before Integer.MAX_VALUE
        // already exists.
        throw new IOException("unable to create temp file");
    }

    /**
     * Loads a resource list. Each line represents a separate
     * item in the list.
     *
     */
    protected static String[] loadList(String resource) {
        Vector vector = new Vector();
        try {
            // The resource name is resolved relative to this class's package.
            InputStream stream = Convert.class.getResourceAsStream(resource);
            // The reader uses the platform default charset, so the list files are expected to hold
            // plain names in that encoding.
            BufferedReader in = new BufferedReader(new InputStreamReader(stream));
            String line;
            while ((line = in.readLine()) != null) {
                vector.addElement(line);
            }
            in.close();
        }
        catch (IOException e) {
            // On a read error, the lines collected so far are still returned, so callers get a
            // partial or empty list instead of an exception.
            System.err.println("error: unable to load file "+resource);
        }
        String list[] = new String[vector.size()];
        vector.copyInto(list);
        return list;
    }

    //
    // Command line entry point
    //

    /**
     * The command line entry point. 
     */
    public static void main(String argv[]) {

        // check parameters
        if (argv.length == 0) {
            printUsage();
            // Every exit path in main uses status 0, including the error cases, so callers cannot
            // tell failure from success by the exit code.
            System.exit(0);
        }

        // parse parameters
        String inputName = null;
        String inputEncoding = null;
        String outputName = null;
        String outputEncoding = null;
        for (int i = 0; i < argv.length; i++) {
            String arg = argv[i];
            if (arg.startsWith("-")) {
                // Removing a single dash leaves "-input" for "--input", which is why each long
                // form below is compared with one leading dash.
                String option = arg.substring(1);
                if (option.equals("i") || option.equals("-input")) {
                    // An option given as the last argument has no value to take, so the program
                    // stops before argv[++i] would run past the end.
                    if (i+1 == argv.length) {
                        System.err.println("error: missing argument for option -i");
                        System.exit(0);
                    }
                    // The index is advanced past the value, so the value is not parsed again as an
                    // argument. If an option is repeated, the last value wins.
                    inputName = argv[++i];
                    continue;
                }
                if (option.equals("o") || option.equals("-output")) {
                    if (i+1 == argv.length) {
                        System.err.println("error: missing argument for option -o");
                        System.exit(0);
                    }
                    outputName = argv[++i];
                    continue;
                }
                if (option.equals("ie") || option.equals("-inputenc")) {
                    if (i+1 == argv.length) {
                        System.err.println("error: missing argument for option -ie");
                        System.exit(0);
                    }
                    inputEncoding = argv[++i];
                    continue;
                }
                if (option.equals("oe") || option.equals("-outputenc")) {
                    if (i+1 == argv.length) {
                        System.err.println("error: missing argument for option -oe");
                        System.exit(0);
                    }
                    outputEncoding = argv[++i];
                    continue;
                }
                if (option.equals("h") || option.equals("-help")) {
                    printUsage();
                    System.exit(0);
                }
                System.err.println("error: unknown option -"+option);
                System.exit(0);
            }
            else {
                // Only dash-prefixed options are accepted; any bare argument stops the program.
                System.err.println("error: unknown argument "+arg);
                System.exit(0);
            }
        }

        // check parameters
        if (inputName == null) {
            System.err.println("error: missing option -i");
            System.exit(0);
        }
        if (inputEncoding == null) {
            System.err.println("error: missing option -ie");
            System.exit(0);
        }
        if (outputName == null) {
            System.err.println("error: missing option -o");
            System.exit(0);
        }
        if (outputEncoding == null) {
            System.err.println("error: missing option -oe");
            System.exit(0);
        }

        // convert file
        try {
            convert(inputName, inputEncoding, outputName, outputEncoding);
        }
        catch (IOException e) {
            // The failure is only printed, and main returns normally afterwards.
            System.err.println("error: unable to convert file ("+e.getMessage()+')');
        }

    } // main(String[])

    //
    // Private methods
    //

    private static void printUsage() {
        System.err.println("usage: java "+Convert.class.getName()+" options");
        System.err.println();
        System.err.println("options:");
        System.err.println("  -i  | --input      Input file.");
        System.err.println("  -o  | --output     Output file.");
        System.err.println("  -ie | --inputenc   Input encoding.");
        System.err.println("  -oe | --outputenc  Output encoding.");
        System.err.println();
        System.err.println("  -h  | --help       Help.");
        System.err.println();
        System.err.println("input encodings:");
        printEncodings("res/Java_decoders.txt");
        System.err.println();
        System.err.println("output encodings:");
        printEncodings("res/Java_encoders.txt");
    }

    private static void printEncodings(String resourceName) {
        String list[] = loadList(resourceName);
        // print encodings, wrapping lines at 72 columns
        int column = 0;
        for (int i = 0; i < list.length; i++) {
            String encoding = list[i];
            // The "+ 1" leaves room for at least one more character on the line. A name that would
            // go past 72 columns starts a new line, so each line is about 72 columns wide at most,
            // apart from the two-space indent and the trailing comma.
            if (column + encoding.length() + 1 > 72) {
                System.err.println();
                column = 0;
            }
            if (column == 0) {
                System.err.print("  ");
            }
            System.err.print(encoding);
            column += encoding.length();
            // Only the last name has no separator after it. Its length is still added to column,
            // but the final println below ends that line anyway.
            if (i+1 < list.length) {
                System.err.print(", ");
                column += 2;
            }
        }
        // end last line of encodings
        System.err.println();
    } // printEncodings(String)

} // class Convert
