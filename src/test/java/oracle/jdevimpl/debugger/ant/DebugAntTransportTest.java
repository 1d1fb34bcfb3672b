/*
 * Checks DebugAntTransport over a real loopback socket pair. It covers the handshake a new
 * transport expects, the framing of packets written by one end and read by the other, and how a
 * transport behaves after a write has failed. The end built from the connecting socket gets true
 * and the end built from the accepted socket gets false.
 */
package oracle.jdevimpl.debugger.ant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DebugAntTransportTest {

  @Test
  public void wrongHandshakeFails() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
         Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
         Socket accepted = server.accept()) {
      client.getOutputStream().write("NOT-THE-HANDSHAKE".getBytes(StandardCharsets.UTF_8));
      try {
        // The constructor reads the peer's handshake; bytes that do not match are expected to end
        // in an IOException with exactly this message.
        new DebugAntTransport(accepted, false);
        fail("handshake accepted");
      } catch (IOException expected) {
        assertEquals("Handshake failed.", expected.getMessage());
      }
    }
  }

  @Test
  public void packetsRoundTrip() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
         Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
      // The accepting end is built on a second thread while this thread builds the connecting end,
      // so the two constructors run at once; get waits at most 10 seconds for it.
      FutureTask<DebugAntTransport> listenerEnd = new FutureTask<>(() -> new DebugAntTransport(server.accept(), false));
      new Thread(listenerEnd).start();
      DebugAntTransport debugger = new DebugAntTransport(client, true);
      DebugAntTransport listener = listenerEnd.get(10, TimeUnit.SECONDS);

      byte[] text = "locals".getBytes(StandardCharsets.UTF_8);
      // Layout used here: the total length as an int at 0, the command at 4 taking two bytes, an
      // int at 6, then at 10 an int byte count and the bytes; for 'locals' that is 14 + 6 = 20
      // bytes, and getString at 10 reads count and text back.
      byte[] packet = new byte[14 + text.length];
      debugger.putInt(packet, 0, packet.length);
      debugger.putMessage(packet, 4, DebugAntDefs.COMMAND_GetLocals);
      debugger.putInt(packet, 6, -5);
      debugger.putInt(packet, 10, text.length);
      System.arraycopy(text, 0, packet, 14, text.length);
      debugger.sendPacket(packet);

      byte[] received = listener.receivePacket();
      assertArrayEquals(packet, received);
      assertEquals(packet.length, listener.getInt(received, 0));
      assertEquals(DebugAntDefs.COMMAND_GetLocals, listener.getMessage(received));
      assertEquals(-5, listener.getInt(received, 6));
      assertEquals("locals", listener.getString(received, 10));

      // The length header split across two reads
      client.getOutputStream().write(packet, 0, 2);
      // Only 2 of the 4 length bytes go out first and the rest follow 300 ms later from another
      // thread, so receivePacket must keep reading until it has the header and then the whole
      // packet.
      new Thread(() -> {
        try {
          Thread.sleep(300);
          client.getOutputStream().write(packet, 2, packet.length - 2);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }).start();
      assertArrayEquals(packet, listener.receivePacket());
      listener.disconnect();
      debugger.disconnect();
    }
  }

  @Test
  public void aFailedWriteDisconnectsAndLaterCallsDoNothing() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
         Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
      FutureTask<DebugAntTransport> listenerEnd = new FutureTask<>(() -> new DebugAntTransport(server.accept(), false));
      new Thread(listenerEnd).start();
      DebugAntTransport debugger = new DebugAntTransport(client, true);
      // The accepting end is closed and the client's output is shut, so the debugger end's next
      // write fails.
      listenerEnd.get(10, TimeUnit.SECONDS).disconnect();
      client.shutdownOutput();
      // The failed send must not throw; afterwards the transport reports itself disconnected and a
      // read gives 0.
      debugger.sendMessage(DebugAntDefs.COMMAND_PutBreakpointFileLine, "build.xml", 3);
      assertFalse(debugger.isConnected());
      assertEquals(0, debugger.receiveInteger());
    }
  }
}
