/*
 * Holds an on/off switch that write checks on every call, so turning a token off also drops events
 * that had already begun.
 */
package oracle.jrockit.jfr;

/**
 * Turns one event on or off, and writes the events made with it into the recording.
 */
public final class EventToken {
    /**
     * Volatile, so a switch flipped on one thread is seen by threads committing events.
     */
    private volatile boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Writes one event line, unless the event was turned off since it began. */
    public void write(String event) {
        if (enabled) {
            VMJFR.recording.println(event);
        }
    }
}
