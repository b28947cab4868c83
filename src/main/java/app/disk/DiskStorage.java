/*
 * Gathers the file operations used for reading, writing, inspecting, moving and deleting files
 * behind one interface, with DEFAULT as a shared implementation.
 */
package app.disk;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import app.io.DataReader;
import app.io.DataWriter;

public interface DiskStorage {

    DataWriter openOutputStream(File file) throws FileNotFoundException;

    DataReader openReader(File file)
            throws FileNotFoundException;

    boolean exists(File file);

    DataWriter openRawOutput(File file) throws FileNotFoundException;

    long sizeOf(File file);

    void mkdirs(File file) throws IOException;

    void move(File file, File target) throws IOException;

    void delete(File file) throws IOException;

    /**
     * Interface fields are implicitly public static final, so DEFAULT is a single instance created
     * when the interface is initialized.
     */
    DiskStorage DEFAULT = new DefaultDiskStorage();
}
