/*
 * Adds the byte count to a write event's line, for example bytesWritten=5.
 */
package jdk.jfr.events;

import oracle.jrockit.jfr.EventToken;

/**
 * A write to a socket.
 */
public final class SocketWriteEvent extends SocketEvent {
    public long bytesWritten;

    public SocketWriteEvent(EventToken token) {
        super(token);
    }

    @Override
    protected String fields() {
        return "bytesWritten=" + bytesWritten;
    }
}
