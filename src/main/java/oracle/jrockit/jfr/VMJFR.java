package oracle.jrockit.jfr;

import java.io.PrintStream;

/**
 * The socket events' tokens and the recording they write to.
 */
public final class VMJFR {
    public static final EventToken socketReadToken = new EventToken();
    public static final EventToken socketWriteToken = new EventToken();

    /** One line an event, flushed as it is written. */
    static PrintStream recording;
}
