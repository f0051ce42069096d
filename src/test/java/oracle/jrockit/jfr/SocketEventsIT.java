/*
 * Integration tests that do real loopback socket and channel I/O in a JVM running the agent and
 * check the lines appended to the recording. Each test opens a fresh server and notes how many
 * lines the file holds. It then does its I/O, closes both ends, and matches only the lines added
 * since.
 */
package oracle.jrockit.jfr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs in a JVM started with the agent and target/recording.txt (see the failsafe plugin's argLine).
 */
public class SocketEventsIT {
    /**
     * Relative to the working directory; the file must already exist, since open reads it before
     * every test.
     */
    private static final Path RECORDING = Path.of("target/recording.txt");

    private ServerSocket server;
    private int linesBefore;

    @Before
    public void open() throws IOException {
        // Port 0 picks a free port, and a backlog of 1 suffices for the single connection each
        // test accepts.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Counting the existing lines lets each test ignore what earlier tests and runs appended
        // to the same file.
        linesBefore = Files.readAllLines(RECORDING).size();
    }

    @After
    public void close() throws IOException {
        server.close();
    }

    private InetSocketAddress serverAddress() {
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort());
    }

    private Socket connect() throws IOException {
        return new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
    }

    private List<String> addedLines() throws IOException {
        List<String> lines = Files.readAllLines(RECORDING);
        // Skipping the first linesBefore lines works because the file is only ever appended to.
        return lines.subList(linesBefore, lines.size());
    }

    /** Asserts that a line of the event, on the connection to the server, with these fields was added. */
    private void assertRecorded(String event, String fields) throws IOException {
        // A regex matched against the whole line: the dots are escaped, the port is the server's,
        // and the duration is any digits. host=localhost expects the loopback address to carry
        // that name.
        String line = event + " host=localhost address=127\\.0\\.0\\.1 port=" + server.getLocalPort() + " " + fields
            + " duration=\\d+";
        List<String> added = addedLines();
        // Any added line may match, since other I/O in the same test, such as the peer's write,
        // adds lines of its own.
        assertTrue(line + " in " + added, added.stream().anyMatch(l -> l.matches(line)));
    }

    @Test
    public void streamWriteIsRecorded() throws IOException {
        try (Socket client = connect(); Socket peer = server.accept()) {
            client.getOutputStream().write(new byte[5]);
        }
        assertRecorded("SocketWrite", "bytesWritten=5");
    }

    @Test
    public void streamReadIsRecordedWithTimeout() throws IOException {
        try (Socket client = connect(); Socket peer = server.accept()) {
            peer.getOutputStream().write(new byte[5]);
            // The timeout is set before the read, so the expected line carries timeout=1000; the
            // 10-byte buffer receives only the 5 bytes available.
            client.setSoTimeout(1000);
            assertEquals(5, client.getInputStream().read(new byte[10]));
        }
        assertRecorded("SocketRead", "bytesRead=5 timeout=1000");
    }

    @Test
    public void timedOutStreamReadIsRecordedAsMinusOne() throws IOException {
        try (Socket client = connect(); Socket peer = server.accept()) {
            client.setSoTimeout(100);
            // A read that times out is expected to be recorded as bytesRead=-1, together with the
            // 100 ms timeout.
            assertThrows(SocketTimeoutException.class, () -> client.getInputStream().read());
        }
        assertRecorded("SocketRead", "bytesRead=-1 timeout=100");
    }

    @Test
    public void channelReadsAreRecorded() throws IOException {
        try (SocketChannel client = SocketChannel.open(serverAddress()); Socket peer = server.accept()) {
            peer.getOutputStream().write(new byte[5]);
            assertEquals(5, client.read(ByteBuffer.allocate(5)));
            peer.getOutputStream().write(new byte[7]);
            // The scattering read of 7 bytes into buffers of 3 and 4 is expected as a single event
            // with bytesRead=7, and channel reads are expected with timeout=0.
            assertEquals(7, client.read(new ByteBuffer[] {ByteBuffer.allocate(3), ByteBuffer.allocate(4)}));
        }
        assertRecorded("SocketRead", "bytesRead=5 timeout=0");
        assertRecorded("SocketRead", "bytesRead=7 timeout=0");
    }

    @Test
    public void channelWritesAreRecorded() throws IOException {
        try (SocketChannel client = SocketChannel.open(serverAddress()); Socket peer = server.accept()) {
            assertEquals(5, client.write(ByteBuffer.allocate(5)));
            // The gathering write from buffers of 3 and 4 is likewise expected as a single
            // bytesWritten=7 event.
            assertEquals(7, client.write(new ByteBuffer[] {ByteBuffer.allocate(3), ByteBuffer.allocate(4)}));
        }
        assertRecorded("SocketWrite", "bytesWritten=5");
        assertRecorded("SocketWrite", "bytesWritten=7");
    }

    @Test
    public void disabledEventsLeaveIoUnchangedAndUnrecorded() throws IOException {
        // With both tokens off, the bytes must still arrive unchanged and no line may be added.
        VMJFR.socketReadToken.setEnabled(false);
        VMJFR.socketWriteToken.setEnabled(false);
        try (Socket client = connect(); Socket peer = server.accept()) {
            client.getOutputStream().write(new byte[] {1, 2, 3});
            byte[] read = new byte[3];
            assertEquals(3, peer.getInputStream().read(read));
            assertArrayEquals(new byte[] {1, 2, 3}, read);
        } finally {
            // Re-enabled in finally, so tests that run afterwards, in any order, still record even
            // if an assertion here fails.
            VMJFR.socketReadToken.setEnabled(true);
            VMJFR.socketWriteToken.setEnabled(true);
        }
        assertEquals(List.of(), addedLines());
    }
}
