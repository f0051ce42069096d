/*
 * Base for the socket events. begin stamps a start time, and the subclass fills its public fields.
 * commit then hands the event's token one space-separated line with the peer, the subclass's
 * name=value pairs and the elapsed nanoseconds; the token may drop it.
 */
package jdk.jfr.events;

import oracle.jrockit.jfr.EventToken;

/**
 * What socket read and write events share: the peer, the clock, and the line written on commit.
 */
public abstract class SocketEvent {
    private final EventToken token;
    private long startTime;

    public String host;
    public String address;
    public int port;

    protected SocketEvent(EventToken token) {
        this.token = token;
    }

    public void begin() {
        startTime = System.nanoTime();
    }

    public void commit() {
        // Without an earlier begin, startTime is 0 and the duration is the raw nanoTime value.
        long duration = System.nanoTime() - startTime;
        // Cutting the five-letter Event suffix turns SocketReadEvent into SocketRead.
        String name = getClass().getSimpleName();
        token.write(name.substring(0, name.length() - "Event".length()) + " host=" + host + " address=" + address
            + " port=" + port + " " + fields() + " duration=" + duration);
    }

    /** The fields of the subclass, as name=value pairs. */
    protected abstract String fields();
}
