/*
 * Wraps a connected socket for the Ant debugger link. The constructor swaps a fixed ASCII
 * handshake with the peer and then sets up buffered data streams. Two styles of I/O share those
 * streams. The first sends single values: a one-byte command, booleans, big-endian ints and
 * length-prefixed UTF-8 strings; on any I/O error these disconnect and return defaults. The second
 * sends whole packets whose first four bytes give the total length; only the packet methods take
 * the input and output locks. The get and put helpers read and write big-endian fields inside such
 * packets.
 */
package oracle.jdevimpl.debugger.ant;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class DebugAntTransport  {

    /**
     * disconnect sets this and the streams to null, and isConnected treats null streams as closed.
     */
    private Socket                   socket;
    private boolean                  isDebugger;
    private DataInputStream          inputStream;
    private DataOutputStream         outputStream;
    /**
     * Taken only by sendPacket and receivePacket, so one packet is written or read at a time per
     * direction; the single-value methods do not lock.
     */
    private Object inputLock;
    private Object outputLock;

    /**
     * Read timeout, in milliseconds, while waiting for the handshake.
     */
    private static final int    HANDSHAKE_TIMEOUT = 3000;

    /**
     * This is the handshake message that will be written through the
     * socket, UTF-8 encoded.
     */
    private static final String HANDSHAKE = "JDEV-ANT-DEBUGGER";

/**
 * Creates a transport over the socket after exchanging the handshake.
 * <p>
 * @param socket The TCP/IP socket to communicate with.
 * @param isDebugger Indicates whether this end sends the handshake first.
 * @exception IOException if an I/O error occurs or the handshake fails.
 */
public
DebugAntTransport (Socket socket, boolean isDebugger) throws IOException {
    this.inputLock = new Object();
    this.outputLock = new Object();
    this.socket = socket;
    this.isDebugger = isDebugger;
    // The handshake uses the raw socket streams before the buffered wrappers exist, so no
    // handshake bytes are read ahead into a buffer.
    doHandshake ();

    // Turns off Nagle's algorithm so small command frames go out at once instead of waiting to be
    // combined.
    this.socket.setTcpNoDelay(true);
    this.inputStream = new DataInputStream(new BufferedInputStream (socket.getInputStream()));
    this.outputStream = new DataOutputStream(new BufferedOutputStream (socket.getOutputStream()));

}

/**
 * Any failed I/O calls disconnect, which sets the streams to null. After the first error this
 * returns false and later calls do nothing.
 */
public boolean
isConnected () {
    return  this.inputStream != null && this.outputStream != null;
}


/**
 * Each close has its own try, so a failure on one resource still lets the rest close.
 */
public void
disconnect () {
    try {
        if (inputStream != null) {
            inputStream.close ();
        }
    } catch (IOException ioe) {}

    try {
        if (outputStream != null) {
            outputStream.close ();
        }
    } catch (IOException ioe) {}

    try {
        if (socket != null) {
            socket.close ();
        }
    } catch (IOException ioe) {}

    inputStream = null;
    outputStream = null;
    socket = null;
}

/**
 * Only the low 8 bits are written; for example, 300 goes out as 44. Each command byte is flushed
 * at once.
 */
public void sendMessage(int message) {
    if (!isConnected()) return;

    try {
        outputStream.writeByte (message);
     flush();
    } catch (IOException ioe) {
        disconnect ();
        return;
    }
}

/**
 * A failed flush disconnects, and anything still buffered is dropped.
 */
public void flush() {
        if (!isConnected()) return;
        try {
            outputStream.flush ();

        } catch (IOException e) {

            this.disconnect();
        }
    }

/**
 * Returns 0 when disconnected, at end of stream, or on error, so a real command 0 can only be told
 * apart by checking isConnected.
 */
public int receiveMessage() {
    int m = 0;
    if (!isConnected()) return m;
    try {

        m = inputStream.readUnsignedByte();
    } catch (IOException e) {

        this.disconnect();
    }
    return m;
}

/**
 * Like receiveInteger, returns its default (false or 0) when disconnected or after an error that
 * has just disconnected.
 */
public boolean receiveBoolean() {
    boolean b = false;
    if (!isConnected()) return b;
    try {
        b = inputStream.readBoolean();
    } catch (IOException ioe) {

        disconnect();
    }
    return b;
}

public int receiveInteger() {
    int i = 0;
    if (!isConnected()) return i;
    try {
        i = inputStream.readInt();
    } catch (IOException ioe) {

        disconnect();
    }
    return i;
}

public String receiveString()
   {

        // Reads an int byte count, then that many UTF-8 bytes; a count of 0 or less yields "". For
        // example, "hé" arrives as 3 followed by three bytes.
        String s = "";
        if (!isConnected()) return s;
        try {
            int length = inputStream.readInt();
            if (length > 0) {
                byte []b = readBytes(length);

                s = new String(b, "UTF-8");

            }

        } catch (IOException ioe) {

            disconnect();
        }
        return s;

    }

/**
 * Reads exactly count bytes in chunks of at most 8192, so the buffer grows only as data arrives.
 * If the stream ends early, it throws EOFException. For example, count 20000 needs at least reads
 * of 8192, 8192 and 3616.
 */
private byte[] readBytes(int count) throws IOException {
    byte[] chunk = new byte[8192];
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(count, chunk.length));
    while (count > 0) {
        int n = inputStream.read(chunk, 0, Math.min(chunk.length, count));
        if (n < 0) {
            throw new EOFException();
        }
        buffer.write(chunk, 0, n);
        count -= n;
    }
    return buffer.toByteArray();
}

/**
 * Each overload writes the command byte, then its arguments in parameter order, then flushes once
 * more to send the buffered arguments.
 */
public void sendMessage(int message, int i) {
   this.sendMessage(message);
   this.sendInteger(i);
   this.flush();
}
public void sendMessage(int message, boolean b) {
   this.sendMessage(message);
   this.sendBoolean(b);
   this.flush();
}

public void sendMessage(int message, int i, boolean b) {
   this.sendMessage(message);
   this.sendInteger(i);
   this.sendBoolean(b);
   this.flush();
}

public void sendMessage(int message, String s) {
   this.sendMessage(message);
   this.sendString(s);
   this.flush();
}

public void sendMessage(int message, String s, String s2) {
   this.sendMessage(message);
   this.sendString(s);
   this.sendString(s2);
   this.flush();
}

public void sendMessage(int message, int i, int j) {
   this.sendMessage(message);
   this.sendInteger(i);
   this.sendInteger(j);
   this.flush();
}

public void sendMessage(int message, String s, int i) {
   this.sendMessage(message);
   this.sendString(s);
   this.sendInteger(i);
   this.flush();
}

public void sendMessage(int message, String s, int i, int j) {
   this.sendMessage(message);
   this.sendString(s);
   this.sendInteger(i);
   this.sendInteger(j);
   this.flush();
}



/**
 * Unlike sendMessage(int), this does not flush, so the value waits in the buffer for a later
 * flush.
 */
public void sendBoolean(boolean b){
    if (!isConnected()) return;
    try {
        outputStream.writeBoolean (b);
    } catch (IOException ioe) {
        disconnect ();
    }
}

public void sendInteger(int i){
    if (!isConnected()) return;
    try {
        outputStream.writeInt (i);
    } catch (IOException ioe) {
        disconnect ();
    }
}

/**
 * Null and "" both go out as length 0, so the receiver reads both as "".
 */
public void sendString(String s) {
    if (!isConnected()) return;

    try {
        if(s != null) {
        byte b[] = s.getBytes ("UTF-8");
        outputStream.writeInt (b.length);
        outputStream.write (b);
        } else {outputStream.writeInt(0);}
    } catch (IOException ioe) {
        disconnect ();
    }

}

/**
 * Exchanges handshake messages with the other end of the socket.
 * <p>
 * The handshake will succeed if both participants successfully send <i>and</i>
 * receive messages. If the stream ends early the TCP/IP socket is closed;
 * on any failure an exception is thrown.
 * <p>
 * @exception IOException if there is an I/O error during the handshake.
 */
private void
doHandshake() throws IOException
   {
    // Do not wait forever for the handshake.
    socket.setSoTimeout (HANDSHAKE_TIMEOUT);

    // The handshake is ASCII, so its UTF-8 form has one byte per character.
    byte[] handshake = HANDSHAKE.getBytes ("UTF-8");

    // The debugger end sends the handshake first
    if (isDebugger)
        socket.getOutputStream ().write (handshake);

    // Receive the handshake
    int len = handshake.length;
    byte[] b = new byte[len];
    InputStream inputStream = socket.getInputStream ();
    // read may return fewer bytes than asked, so i advances by n until all len bytes are in. A
    // read that exceeds HANDSHAKE_TIMEOUT throws SocketTimeoutException to the caller.
    for (int i = 0, n; i < len; i += n) {
        if ((n = inputStream.read (b, i, len - i)) < 0) {
            socket.close ();
            throw new IOException("Handshake failed.");
        }
    }

    // Match
    for (int i = 0; i < len; i++)
       {
        // A mismatch throws before the non-debugger end writes its reply, so the debugger end gets
        // the handshake back only from a matching peer.
        if (b[i] != handshake[i])
           {
            throw new IOException("Handshake failed.");
           }
       }

    // The other end answers after receiving the handshake
    if (!isDebugger)
        socket.getOutputStream ().write (handshake);

    // Clear the handshake timeout.
    socket.setSoTimeout (0);
   }

  /**
   * Writes a caller-built packet, length header included, then flushes. An I/O error here goes to
   * the caller, and the transport stays connected.
   */
  public void sendPacket(byte[] packet) throws IOException {
      if(!isConnected()) throw new IOException("Transport not connected.");
      synchronized(outputLock) {
          outputStream.write(packet);
          outputStream.flush();
      }
  }

  /**
   * The first byte is read alone, so a clean end of stream between packets disconnects and returns
   * null, while an end inside the header or body throws. The length counts the header itself: for
   * example, header 00 00 00 0A means 6 body bytes and a 10-byte returned packet.
   */
  public byte[] receivePacket() throws IOException {
      if(!isConnected()) throw new IOException("Transport not connected.");

      byte[] packet = null;
      synchronized(inputLock) {
          byte[] h = new byte[4];
          int i = inputStream.read();
          if(i < 0) {
              disconnect();
              return null;
          }
          h[0] = (byte)i;
          inputStream.readFully(h, 1, 3);
          int length = getInt(h, 0);
          // Lengths under 4 are rejected before any body is read. This includes negative values
          // from a first byte of 0x80 or more.
          if(length < h.length) {
              throw new IOException("Invalid packet length.");
          }
          byte[] body;
          try {
              body = readBytes(length - h.length);
          } catch (EOFException eofe) {
              throw new IOException("Incomplete packet.");
          }
          packet = new byte[length];
          System.arraycopy(h, 0, packet, 0, 4);
          System.arraycopy(body, 0, packet, h.length, body.length);
      }
      return packet;
  }

  /**
   * The message code follows the 4-byte length as an unsigned 16-bit big-endian value; for
   * example, bytes 01 02 give 258.
   */
  public int getMessage(byte[] packet) {
      return getMessage(packet, 4);
  }

  public int getMessage(byte[] packet, int offset) {
      return  ((packet[offset] & 0xFF)<<8) + ((packet[offset+1] & 0xFF)<<0);
  }

  /**
   * Only the low 16 bits of value are stored.
   */
  public void putMessage(byte[] packet, int offset, int value) {
      packet[offset]   = (byte)((value >>> 8) & 0xFF);
      packet[offset+1] = (byte)((value >>> 0) & 0xFF);
  }

  /**
   * Big-endian; for example, 00 00 01 00 gives 256, and a first byte of 0x80 or more gives a
   * negative result.
   */
  public int getInt(byte[] packet, int offset) {
      return ((packet[offset] & 0xFF)<<24) + ((packet[offset+1] & 0xFF)<<16) +
            ((packet[offset+2] & 0xFF)<<8) + ((packet[offset+3] & 0xFF)<<0);
  }

  public void putInt(byte[] packet, int offset, int value) {
      packet[offset]   = (byte)((value >>> 24) & 0xFF);
      packet[offset+1] = (byte)((value >>> 16) & 0xFF);
      packet[offset+2] = (byte)((value >>>  8) & 0xFF);
      packet[offset+3] = (byte)((value >>>  0) & 0xFF);
  }

  /**
   * Expects a 4-byte byte count at offset, followed by that many UTF-8 bytes, the same layout
   * sendString writes on the stream.
   */
  public String getString(byte[] packet, int offset) {
      int length = getInt(packet, offset);
      return new String(packet, offset+4, length, StandardCharsets.UTF_8);
  }
}
