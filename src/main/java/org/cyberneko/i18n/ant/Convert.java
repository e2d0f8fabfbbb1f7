/*
 * Ant task that re-encodes every file matched by its nested file sets from one character encoding
 * to another. The attribute setters fill the fields, then execute() checks them and scans each
 * file set's base directory. Each selected file goes to the shared conversion routine in the util
 * package, written either under the output directory with the same relative path or over the
 * source itself. A file is converted only when its target is missing, or when overwrite is set and
 * the target is the source itself or older than it.
 */
package org.cyberneko.i18n.ant;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

public class Convert extends Task {

    protected String fToDir;
    protected String fInputEncoding;
    protected String fOutputEncoding;
    protected Vector fFileSets = new Vector(); // <FileSet>
    protected boolean fOverwrite;
    protected boolean fQuiet;

    public void setToDir(String toDir) {
        fToDir = toDir;
    }

    public void setInputEncoding(String input) {
        fInputEncoding = input;
    }

    public void setOutputEncoding(String output) {
        fOutputEncoding = output;
    }

    public void addFileSet(FileSet fileset) {
        fFileSets.addElement(fileset);
    }

    public void setOverwrite(boolean overwrite) {
        fOverwrite = overwrite;
    }

    public void setQuiet(boolean quiet) {
        fQuiet = quiet;
    }

    //
    // Task methods
    //

    public void execute() throws BuildException {

        // check attributes for required values
        if (fToDir == null && !fOverwrite) {
            // With no toDir the target is the source file itself, so that case is accepted only
            // with overwrite.
            throw new BuildException("must specify output directory or set overwrite to true");
        }
        if (fInputEncoding == null) {
            throw new BuildException("missing input encoding");
        }
        if (fOutputEncoding == null) {
            throw new BuildException("missing output encoding");
        }

        // enumerate filesets
        File toDir = fToDir != null ? new File(fToDir) : null;
        int fileset_size = fFileSets.size();
        for (int i = 0; i < fileset_size; i++) {
            FileSet fileset = (FileSet)fFileSets.elementAt(i);
            DirectoryScanner scanner = fileset.getDirectoryScanner(this.project);
            File basedir = scanner.getBasedir();
            String[] files = scanner.getIncludedFiles();
            for (int j = 0; j < files.length; j++) {

                File infile = new File(basedir, files[j]);
                // Relative names keep their subdirectories, so a match a/b.txt under the base
                // directory becomes toDir/a/b.txt.
                File outfile = new File(toDir != null ? toDir : basedir, files[j]);

                // is converting in-place?
                boolean inPlace = false;
                try {
                    // If either canonical path cannot be resolved, the pair is treated as not in
                    // place.
                    inPlace = (infile.getCanonicalPath().equals(outfile.getCanonicalPath()));
                }
                catch (IOException e) {
                    // ignore
                }

                // need to convert? (missing target, or overwrite of in-place/out-of-date target)
                if (!outfile.exists() ||
                    (inPlace || outfile.lastModified() < infile.lastModified()) && fOverwrite) {

                    // In the test above, && binds tighter than ||, so a missing target is always
                    // written and an existing one only with overwrite. With overwrite false an
                    // older target is kept; with overwrite true a target dated 10 against a source
                    // dated 20 is rewritten. Only a separate output tree needs its parent
                    // directories created.
                    if (!inPlace && toDir != null) {
                        File outfile_dir = new File(outfile.getParent());
                        outfile_dir.mkdirs();
                    }

                    // convert file
                    try {
                        if (!fQuiet) log(fInputEncoding + " -> " + 
                                         fOutputEncoding + ", "+ outfile.toString());
                        org.cyberneko.i18n.util.Convert.convert(infile, fInputEncoding,
                                                                outfile, fOutputEncoding);
                    }
                    catch (IOException e) {
                        // One failed file stops the whole task; files already converted stay as
                        // written.
                        throw new BuildException("error converting file, "+infile+" - "+e.getMessage(), e);
                    }
                }
            }
        }

    } // execute()

    //
    // Protected methods
    //

    protected static File file(String dir, String file) {
        // A null directory leaves the name to resolve against the process working directory.
        return dir != null ? new File(dir, file) : new File(file);
    }

} // class Convert
