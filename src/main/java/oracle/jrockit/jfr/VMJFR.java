/*
 * Runs as a Java agent before main. It opens java.base to this jar's module and registers a
 * transformer that copies three instrumentors into classes as they load. If an option was given,
 * it opens that file for appending and turns both socket tokens on.
 */
package oracle.jrockit.jfr;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.instrument.Instrumentation;
import java.util.Map;
import java.util.Set;

import jdk.internal.instrumentation.InstrumentationTransformer;

/**
 * The Java agent: copies the instrumentors into the JDK classes and, with a recording file named
 * in the agent's option, records socket reads and writes into it.
 */
public final class VMJFR {
    /**
     * Public, so tests can switch them; both stay off unless premain gets a recording file.
     */
    public static final EventToken socketReadToken = new EventToken();
    public static final EventToken socketWriteToken = new EventToken();

    /** One line an event, flushed as it is written. */
    static PrintStream recording;

    private VMJFR() {
    }

    /**
     * recordingFile is the agent's option string and is null when none is given; classes are then
     * still instrumented, but nothing is recorded.
     */
    public static void premain(String recordingFile, Instrumentation instrumentation) throws IOException {
        // The copied code in java.base reaches this jar's classes in the boot loader's unnamed module.
        instrumentation.redefineModule(Object.class.getModule(), Set.of(VMJFR.class.getModule()),
            Map.of(), Map.of(), Set.of(), Map.of());
        // Only classes loaded after this call pass through the transformer.
        instrumentation.addTransformer(new InstrumentationTransformer(SocketInputStreamInstrumentor.class,
            SocketOutputStreamInstrumentor.class, SocketChannelImplInstrumentor.class));
        if (recordingFile != null) {
            // The file is opened for appending, so lines from earlier runs stay, and flushed on
            // every println so lines reach it as written. It is assigned before the tokens are
            // turned on, so write never prints to a null stream.
            recording = new PrintStream(new FileOutputStream(recordingFile, true), true);
            socketReadToken.setEnabled(true);
            socketWriteToken.setEnabled(true);
        }
    }
}
