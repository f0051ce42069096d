/*
 * Adds the byte count and timeout to a read event's line, for example bytesRead=5 timeout=1000.
 */
package jdk.jfr.events;

import oracle.jrockit.jfr.EventToken;

/**
 * A read from a socket.
 */
public final class SocketReadEvent extends SocketEvent {
    public long bytesRead;
    public int timeout;

    public SocketReadEvent(EventToken token) {
        super(token);
    }

    @Override
    protected String fields() {
        return "bytesRead=" + bytesRead + " timeout=" + timeout;
    }
}
