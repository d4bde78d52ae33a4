package ai.belmetor.apm.networkinterception.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Counts bytes passing through and reports the total to the listener once, at the first
 * end-of-stream or at close.
 */
public class CountingInputStream extends InputStream {

    public interface ByteCountListener {
        void onBytesCounted(long count);
    }

    private long bytesRead = 0;
    private int markPosition = -1; // To store mark position
    private final InputStream source;
    private final ByteCountListener listener;
    private boolean reported = false;

    public CountingInputStream(InputStream source, ByteCountListener listener) {
        this.source = source;
        this.listener = listener;
    }

    @Override
    public int read() throws IOException {
        int data = source.read();
        if (data != -1) {
            bytesRead++;
        } else if (!reported) {
            reported = true;
            listener.onBytesCounted(bytesRead);
        }
        return data;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int bytesReadInCall = source.read(b, off, len);
        if (bytesReadInCall != -1) {
            bytesRead += bytesReadInCall;
        } else if (!reported) {
            reported = true;
            listener.onBytesCounted(bytesRead);
        }
        return bytesReadInCall;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = source.skip(n);
        // Skipped bytes count toward the total, as if they had been read.
        bytesRead += skipped;
        return skipped;
    }

    @Override
    public void mark(int readLimit) {
        source.mark(readLimit); // Mark in source stream
        markPosition = (int) bytesRead; // Store current position
    }

    @Override
    public void reset() throws IOException {
        if (source.markSupported()) {
            if (markPosition != -1) {
                source.reset(); // Reset source stream
                // The count is rewound too, so re-read bytes are not counted twice: mark at 10,
                // read to 50, reset gives 10.
                bytesRead = markPosition; // Reset custom stream
            } else {
                throw new IOException("Mark not set");
            }
        } else {
            throw new IOException("Mark not supported");
        }
    }

    @Override
    public int available() throws IOException {
        return source.available();
    }

    /**
     * Closes the wrapped stream; a stream closed before its end reports what was read so far.
     */
    @Override
    public void close() throws IOException {
        source.close();
        if (!reported) {
            reported = true;
            listener.onBytesCounted(bytesRead);
        }
    }

    public String getTag() {
        return null;
    }
}
