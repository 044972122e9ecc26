/*
 * Counts the bytes written through a wrapped stream and reports totals to a listener, limited to
 * about one report per 100 bytes plus one when the expected length is reached. FileUpInPacket
 * supplies the listener and turns the counts into an upload percentage.
 */
package cn.pelledor.network.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends FilterOutputStream {
    private long totalLength;
    private FileCountListener fileCountListener = null;
    private long oldTotalLength = 0;
    private long transferred = 0;
    public CountingOutputStream(OutputStream outstream,long contentLength,
                                FileCountListener fileCountListener) {
        super(outstream);
        this.totalLength = contentLength;
        this.fileCountListener = fileCountListener;
    }

    /**
     * Writes to the wrapped stream directly, because FilterOutputStream's array write calls the
     * other write methods, which are overridden here and would count the same bytes twice.
     */
    public void write(byte[] buffer) throws IOException {
        out.write(buffer);
        transferred += buffer.length;
        notifyFileCountChange();
    }

    public void write(byte[] buffer, int offset, int length)
            throws IOException {
        out.write(buffer, offset, length);
        transferred += length;
        notifyFileCountChange();
    }

    public void write(int oneByte) throws IOException {
        // FilterOutputStream forwards the single byte to the wrapped stream, so each byte is
        // counted once.
        super.write(oneByte);
        transferred++;
        notifyFileCountChange();
    }

    /**
     * Fires when the total is reached exactly or more than 100 bytes have passed since the last
     * report. With total 1000 and 60-byte writes, reports come at 120, 240, 360 and so on, and at
     * 1000; with an unknown length such as -1, only the 100-byte rule applies. The listener must
     * not be null.
     */
    public void notifyFileCountChange() {
        if (totalLength == transferred
                || transferred - oldTotalLength > 100) {
            fileCountListener.onFileCountChange(totalLength, transferred);
            oldTotalLength = transferred;
        }

    }

    public interface FileCountListener {
        public void onFileCountChange(long totalLength, long transferred);
    }
}
