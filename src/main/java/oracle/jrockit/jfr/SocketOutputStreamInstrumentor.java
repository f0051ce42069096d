package oracle.jrockit.jfr;

import java.io.IOException;
import java.net.InetAddress;

import jdk.internal.instrumentation.InstrumentationMethod;
import jdk.internal.instrumentation.InstrumentationTarget;
import jdk.internal.instrumentation.TypeMapping;
import jdk.jfr.events.SocketWriteEvent;

/**
 * This class section instrument java/net/SocketOutputStream.socketWrite(byte[], int, int)
 *
 * It does not exist as an actual class and therefore can not be used as
 * a regular class file. It exist only to generate the instrumented methods
 * through instrumentation/bytecode copying.
 *
 */
@InstrumentationTarget("java.net.SocketOutputStream")
@TypeMapping(from = "oracle.jrockit.jfr.SocketOutputStreamInstrumentor$AbstractPlainSocketImpl",
    to = "java.net.AbstractPlainSocketImpl")
final class SocketOutputStreamInstrumentor {
    @SuppressWarnings("unused")
    private SocketOutputStreamInstrumentor() {
    }

    /**
     * Record socket write event
     */
    @InstrumentationMethod
    private void socketWrite(byte b[], int off, int len) throws IOException {

        // Event instrumentation
        if (!VMJFR.socketWriteToken.isEnabled()) {
            // Reaches the original socketWrite in the target. The explicit return keeps the event
            // path from running as well.
            socketWrite(b, off, len);
            return;
        }

        SocketWriteEvent event = new SocketWriteEvent(VMJFR.socketWriteToken);
        int n = -1;
        try {
            event.begin();
            socketWrite(b, off, len);
            // socketWrite returns nothing, so len counts as written only after a normal return. On
            // an exception, -1 is committed.
            n = len;
        } finally {

            // Extract remote host address.
            String addressString = impl.address.toString();
            // Splits "hostname/literal" at the last slash. The host part is empty when no name was
            // resolved.
            int slash = addressString.lastIndexOf('/');
            event.host =  addressString.substring(0, slash);
            event.address =  addressString.substring(slash+1);
            event.port =  impl.port;
            event.bytesWritten = n;

            event.commit();
        }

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

    /**
     * Needed by instrumentation
     * Dummy, should not conflict
     */
    private AbstractPlainSocketImpl impl = null;

}
