/*
 * Records a socket read or write event around each of the four channel read and write methods of
 * the target class, capturing remote host, address, port and byte count. Each method first checks
 * its event token and, when the token is disabled, calls straight through without creating an
 * event. Otherwise it begins the event, calls the target's own method, then fills and commits the
 * event in a finally block, so calls that throw are recorded too. All four methods read the shared
 * remoteAddress field of the target.
 */
package oracle.jrockit.jfr;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import jdk.internal.instrumentation.InstrumentationMethod;
import jdk.internal.instrumentation.InstrumentationTarget;
import jdk.jfr.events.SocketReadEvent;
import jdk.jfr.events.SocketWriteEvent;

/**
 * This class section instrument sun/nio/ch/SocketChannelImpl.
 *
 * It does not exist as an actual class and therefore can not be used as
 * a regular class file. It exist only to generate the instrumented methods
 * through instrumentation/bytecode copying.
 *
 */
@InstrumentationTarget("sun.nio.ch.SocketChannelImpl")
final class SocketChannelImplInstrumentor {

    @SuppressWarnings("unused")
    private SocketChannelImplInstrumentor() {
    }

    @InstrumentationMethod
    public int read(ByteBuffer buffer) throws IOException {
        // When reads are not being recorded, no event object is created and the call goes directly
        // to the target method.
        if (!VMJFR.socketReadToken.isEnabled()) {
            return read(buffer);
        }

        SocketReadEvent event = new SocketReadEvent(VMJFR.socketReadToken);
        // The -1 stays in the event if the read throws, because the finally block still commits.
        int bytesRead = -1;
        try {
            event.begin();
            bytesRead = read(buffer);
        } finally {

            String addressString = remoteAddress.getAddress().toString();
            int slash = addressString.lastIndexOf('/');
            event.host =  addressString.substring(0, slash);
            event.address =  addressString.substring(slash+1);
            event.port =  remoteAddress.getPort();
            event.bytesRead = bytesRead;
            // This read method takes no timeout argument, so 0 is recorded.
            event.timeout = 0;

            event.commit();
        }

        return bytesRead;
    }

    /**
     * Scatter read into the buffers selected by offset and length. It is recorded exactly like the
     * single-buffer read, but with a long byte count.
     */
    @InstrumentationMethod
    public long read(ByteBuffer[] buffer, int offset, int length) throws IOException {
        if (!VMJFR.socketReadToken.isEnabled()) {
            return read(buffer, offset, length);
        }

        SocketReadEvent event = new SocketReadEvent(VMJFR.socketReadToken);
        long bytesRead = -1;
        try {
            event.begin();
            bytesRead = read(buffer, offset, length);
        } finally {

            String addressString = remoteAddress.getAddress().toString();
            int slash = addressString.lastIndexOf('/');
            event.host =  addressString.substring(0, slash);
            event.address =  addressString.substring(slash+1);
            event.port =  remoteAddress.getPort();
            event.bytesRead = bytesRead;
            event.timeout = 0;

            event.commit();
        }

        return bytesRead;

    }

    @InstrumentationMethod
    public int write(ByteBuffer buffer) throws IOException {
        if (!VMJFR.socketWriteToken.isEnabled()) {
            return write(buffer);
        }

        SocketWriteEvent event = new SocketWriteEvent(VMJFR.socketWriteToken);
        // The -1 is what gets committed when the write throws before returning a count.
        int bytesWritten = -1;
        try {
            event.begin();
            bytesWritten = write(buffer);
        } finally {

            String addressString = remoteAddress.getAddress().toString();
            int slash = addressString.lastIndexOf('/');
            event.host =  addressString.substring(0, slash);
            event.address =  addressString.substring(slash+1);
            event.port =  remoteAddress.getPort();
            event.bytesWritten = bytesWritten;

            event.commit();
        }

        return bytesWritten;

    }

    /**
     * Gather write from the buffers selected by offset and length, recorded the same way as the
     * single-buffer write.
     */
    @InstrumentationMethod
    public long write(ByteBuffer[] buffer, int offset, int length) throws IOException {
        if (!VMJFR.socketWriteToken.isEnabled()) {
            return write(buffer, offset, length);
        }

        SocketWriteEvent event = new SocketWriteEvent(VMJFR.socketWriteToken);
        // The count is long here because the gather write returns a long total across all buffers.
        long bytesWritten = -1;
        try {
            event.begin();
            bytesWritten = write(buffer, offset, length);
        } finally {

            String addressString = remoteAddress.getAddress().toString();
            int slash = addressString.lastIndexOf('/');
            event.host =  addressString.substring(0, slash);
            event.address =  addressString.substring(slash+1);
            event.port =  remoteAddress.getPort();
            event.bytesWritten = bytesWritten;

            event.commit();
        }

        return bytesWritten;

    }

    /**
     * The remote address and port this channel is connected to.
     */
    private InetSocketAddress remoteAddress;

}
