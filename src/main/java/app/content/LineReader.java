package app.content;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream over a byte array that reads CR/LF terminated lines.
 */
class LineReader extends InputStream {

    final private ByteArrayInputStream stream;

    /**
     * A line longer than 1024 bytes comes back in 1024-byte pieces.
     */
    byte[] buffer = new byte[1024];

    public LineReader(final byte[] data) {
        this.stream = new ByteArrayInputStream(data);
    }

    public LineReader(final String data) {
        this.stream = new ByteArrayInputStream(data.getBytes());
    }

    @Override
    public int read() {
        return stream.read();
    }

    @Override
    public int read(final byte[] b) throws IOException {
        return stream.read(b);
    }

    @Override
    public int read(final byte[] b, final int off, final int len) {
        return stream.read(b, off, len);
    }

    /**
     * Reads one line without its line terminator.
     * Throws an IOException at the end of the stream and on an empty line.
     */
    public String readLine(final String charset) throws IOException {
        // A lone CR, a lone LF, or CRLF counts as an empty line and throws instead of returning
        // "". Callers rely on this to end their header loops.
        final int length = readLineBytes(buffer, 0, buffer.length);
        if (length == -1) {
            throw new IOException("found eof of this stream.");
        } else if (length == 1 && (buffer[0] == '\r' || buffer[0] == '\n')) {
            throw new IOException("found invalid separator of message.");
        } else if (length == 2 && (buffer[0] == '\r' && buffer[1] == '\n')) {
            throw new IOException("found separator of message.");
        } else {
            // Strips a trailing LF or CRLF, and a lone trailing CR is kept. Length is at least 2
            // here, because a single LF already threw.
            if (buffer[length - 1] == '\n') {
                if (buffer[length - 2] == '\r') {
                    return new String(buffer, 0, length - 2, charset);
                }

                return new String(buffer, 0, length - 1, charset);
            }

            return new String(buffer, 0, length, charset);
        }
    }

    /**
     * method to read all data of this stream
     * 
     * @return All data read from this stream
     */
    public byte[] readAll() {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        final byte[] buf = new byte[256];

        while (true) {
            final int length = read(buf, 0, 256);
            if (length == -1) {
                break;
            }

            stream.write(buf, 0, length);
        }

        return stream.toByteArray();
    }

    /**
     * Reads the bytes of one line, including the terminating '\n', into the buffer.
     * Stops early once 'length' bytes have been read.
     * 
     * @param buf read buffer
     * @param offset offset at the buffer
     * @param length maximum length to read
     * @return number of bytes read, 0 if length <= 0, or -1 at the end of stream
     */
    public int readLineBytes(final byte[] buf, final int offset, final int length) {
        int count = 0;
        int offset1 = offset;

        if (length <= 0) {
            return 0;
        }

        while (true) {
            final int data = read();
            if (data == -1) {
                break;
            }

            // Nothing checks buf.length here, so the caller's length must fit in the room after
            // offset.
            buf[offset1++] = (byte) (data & 0xFF);

            count++;
            if (data == '\n') {
                break;
            }

            if (count == length) {
                break;
            }
        }

        // An empty stream gives -1 here.
        return (count > 0) ? count : -1;
    }

}
