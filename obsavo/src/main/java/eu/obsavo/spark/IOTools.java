package eu.obsavo.spark;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

public final class IOTools {

    private IOTools() {
    }

    /** Copies to the end of the input; a stop or an interrupt ends the copy with InterruptedIOException. */
    public static void copyStreamSynchronously(InputStream in, OutputStream out, BooleanSupplier stopped) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
            if (stopped.getAsBoolean() || Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("The copy was stopped");
            }
            out.write(buffer, 0, read);
        }
    }

    /**
     * Writes the input into the file (which lies below the base folder), creating its folders and
     * replacing a file there.
     */
    public static void forceWriteFile(InputStream in, Path base, Path file, BooleanSupplier stopped) throws IOException {
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            copyStreamSynchronously(in, out, stopped);
        }
    }
}
