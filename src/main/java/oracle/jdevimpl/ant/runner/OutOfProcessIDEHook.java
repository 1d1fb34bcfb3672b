/*
 * Holds one static socket from the Ant process to an IDE on the local host and writes a small
 * command protocol over it. connect reads the port from the jdev.ant.port system property and must
 * run before any send. Until connect succeeds, the connected flag stays false and every send does
 * nothing. Each frame begins with an int command code, followed by its fields written with
 * DataOutputStream. An input request then blocks for a boolean reply and, if that is true, a UTF
 * string. disconnect tells the peer the link is ending, then closes the streams and the socket.
 */
package oracle.jdevimpl.ant.runner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.tools.ant.Task;

public class OutOfProcessIDEHook {
  
  /**
   * Command codes sent as the leading int of a frame; the code decides which fields follow it in
   * sendMessage, sendInputRequest and sendDisconnect.
   */
  private static final int SERVER_COMMAND_MESSAGE=0;
  private static final int SERVER_COMMAND_TASK_MESSAGE=1;
  private static final int SERVER_COMMAND_INPUT_REQUEST=2;
  private static final int SERVER_COMMAND_DISCONNECT=3;

  /**
   * System property holding the port of the IDE to connect to.
   */
  public static final String ANT_PORT_PROPERTY="jdev.ant.port";
  
  /**
   * Shared by all callers. These are set together in connect and cleared in disconnect, and
   * connected guards every write.
   */
  private static Socket socket;
  private static DataInputStream input;
  private static DataOutputStream output;
  private static boolean connected;

  private OutOfProcessIDEHook() {
  }

  public static void connect() {
    String port_str=System.getProperty(ANT_PORT_PROPERTY);
    // parseInt throws NumberFormatException on a missing or non-numeric property. Only IOException
    // is caught below, so that exception leaves connect.
    int port=Integer.parseInt(port_str);
    try {
      // getByName(null) gives the loopback address, so the IDE must listen on the same machine.
      socket=new Socket(InetAddress.getByName(null),port);
      output=new DataOutputStream(socket.getOutputStream());
      input=new DataInputStream(socket.getInputStream());
      connected=true;
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }

  public static void disconnect() {
    // The disconnect command is written while the streams are still open, and only if a connection
    // was made.
    sendDisconnect();
    try {
      if(input!=null) {
        input.close();
        input=null;
      }
      if(output!=null) {
        output.close();
        output=null;
      }
      if(socket!=null) {
        socket.close();
        socket=null;
      }
    } catch (IOException ioe) {
      ioe.printStackTrace();
    } finally {
      // Cleared in finally so later sends stop even if a close throws.
      connected=false;
    }
  }

  public static void sendMessage(String message,int priority) {
    sendMessage(null,message,priority);
  }

  /**
   * Synchronized so frames from different threads do not interleave. A task frame is code 1, task
   * name, file name ("" when null), line number, priority and message. A plain frame is code 0,
   * priority and message. A write error is printed and the message is lost.
   */
  public static synchronized void sendMessage(Task task,String message,int priority) {
    if(connected) {
      try {
        if(task!=null) {
          output.writeInt(SERVER_COMMAND_TASK_MESSAGE);
          output.writeUTF(task.getTaskName());
          AntLocation location=new AntLocation(task.getLocation());
          String file=location.getFileName();
          output.writeUTF(file==null?"":file);
          output.writeInt(location.getLineNumber());
        } else {
          output.writeInt(SERVER_COMMAND_MESSAGE);
        }
        output.writeInt(priority);
        output.writeUTF(message);
        output.flush();
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
  }
  
  /**
   * Writes code 2, the prompt, the choice count (0 for null choices) and each choice, then blocks
   * on the reply. The lock is held across the read, so other sends wait until the IDE answers.
   * Returns null when not connected, on a false reply, or on I/O error.
   */
  public static synchronized String sendInputRequest(String prompt,String[] choices) {
    if(!connected) {
      return null;
    }
    try {
      // ask IDE for input
      output.writeInt(SERVER_COMMAND_INPUT_REQUEST);
      output.writeUTF(prompt);
      if(choices==null) {
        output.writeInt(0);
      } else {
        output.writeInt(choices.length);
        for(int i=0;i<choices.length;i++) {
          output.writeUTF(choices[i]);
        }
      }
      output.flush();
      // now get response
      boolean responded=input.readBoolean();
      if(responded) {
        return input.readUTF();
      } else {
        return null;
      }
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    return null;
  }

  /**
   * Only announces the end of the link; closing is left to disconnect.
   */
  public static synchronized void sendDisconnect() {
    if(connected) {
      try {
        output.writeInt(SERVER_COMMAND_DISCONNECT);
        output.flush();
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
  }
  
}
