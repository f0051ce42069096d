package oracle.jrockit.jfr;

import java.io.IOException;
import java.net.InetAddress;

import jdk.internal.instrumentation.InstrumentationMethod;
import jdk.internal.instrumentation.InstrumentationTarget;
import jdk.internal.instrumentation.TypeMapping;
import jdk.jfr.events.SocketReadEvent;

/**
 * This class section instrument java/net/SocketInputStream.read(byte[], int, int, int)
 *
 * It does not exist as an actual class and therefore can not be used as
 * a regular class file. It exist only to generate the instrumented methods
 * through instrumentation/bytecode copying.
 *
 */
@InstrumentationTarget("java.net.SocketInputStream")
@TypeMapping(from = "oracle.jrockit.jfr.SocketInputStreamInstrumentor$AbstractPlainSocketImpl",
    to = "java.net.AbstractPlainSocketImpl")
final class SocketInputStreamInstrumentor {

    @SuppressWarnings("unused")
    private SocketInputStreamInstrumentor() {
    }

    /**
     * Record socket read event
     */
    @InstrumentationMethod
    int read(byte b[], int off, int length, int timeout) throws IOException {

        // Event instrumentation
        if (!VMJFR.socketReadToken.isEnabled()) {
            // In the target class this reaches the original read, not this method again.
            return read(b, off, length, timeout);
        }

        SocketReadEvent event = new SocketReadEvent(VMJFR.socketReadToken);
        // -1 is committed if the read throws, since the finally block always records the event.
        int n = -1;
        try {
            event.begin();
            n = read(b, off, length, timeout);
        } finally {

            // Extract remote host address.
            String addressString = impl.address.toString();
            int slash = addressString.lastIndexOf('/');
            event.host =  addressString.substring(0, slash);
            event.address =  addressString.substring(slash+1);
            event.port =  impl.port;
            event.bytesRead = n;
            // Unlike channel reads, the caller's timeout is recorded.
            event.timeout = timeout;

            event.commit();
        }

        return n;
    }

    /**
     * Stand-in for java.net.AbstractPlainSocketImpl, mapped to it
     * through the TypeMapping above.
     */
    static class AbstractPlainSocketImpl {
        /**
         * These names must match the fields of java.net.AbstractPlainSocketImpl, since accesses
         * are mapped onto it.
         */
        InetAddress address;
        int port;
    }

    // Mapped to the socket implementation field of the target class
    private AbstractPlainSocketImpl impl = null;

}
