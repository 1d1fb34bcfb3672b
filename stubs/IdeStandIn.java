/*
 * A stand-in for the IDE. The IDE is a host program that can't be had here; this file only plays its
 * ends of the two sockets, so that Ant can be started with this project's classes as the IDE starts it.
 * Every result it prints comes from the build. Run it with the JDK's source launcher against the
 * built classes:
 *
 *   java -cp target/classes stubs/IdeStandIn.java runner PORT     (for -Djdev.ant.port=PORT)
 *   java -cp target/classes stubs/IdeStandIn.java debugger PORT   (for -Djdev.ant.debug.port=PORT)
 *
 * The debugger reads one command a line from standard input; "help" lists them.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import oracle.jdevimpl.debugger.ant.DebugAntDefs;
import oracle.jdevimpl.debugger.ant.DebugAntTransport;

public class IdeStandIn implements DebugAntDefs {

  private static final String HELP =
      "break FILE LINE | remove COOKIE | removeall | thread COOKIE NAME | notthread COOKIE NAME\n"
    + "enabled COOKIE true|false | stop COOKIE true|false | log COOKIE true|false | name COOKIE NAME\n"
    + "enableothers COOKIE NAME | disableothers COOKIE NAME | passcount COOKIE N\n"
    + "condition COOKIE [KEY=VALUE] | run | continue | into ID | over ID | out ID | stepdone | pause\n"
    + "threads | currentthread | frames ID | frame ID INDEX | framecount ID | locals | set KEY VALUE\n"
    + "currentbreakpoint | quit (ends the build) | exit (ends Ant's VM)";

  private final BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
  private DebugAntTransport transport;
  private final Map<Integer, String> conditions = new HashMap<>();
  private boolean pause;

  public static void main(String[] args) throws Exception {
    if (args.length != 2 || !(args[0].equals("runner") || args[0].equals("debugger"))) {
      System.err.println("usage: IdeStandIn runner|debugger PORT");
      System.exit(2);
    }
    int port = Integer.parseInt(args[1]);
    if (args[0].equals("runner")) {
      new IdeStandIn().runner(port);
    } else {
      new IdeStandIn().debugger(port);
    }
  }

  // The runner's end: OutOfProcessIDEHook connects here and sends codes 0 to 3.
  private void runner(int port) throws IOException {
    Socket socket;
    try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
      System.out.println("waiting for Ant on port " + port);
      socket = server.accept();
    }
    DataInputStream in = new DataInputStream(socket.getInputStream());
    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
    for (;;) {
      int code = in.readInt();
      if (code == 0) {
        int priority = in.readInt();
        System.out.println("[" + priority + "] " + in.readUTF());
      } else if (code == 1) {
        String task = in.readUTF();
        String file = in.readUTF();
        int line = in.readInt();
        int priority = in.readInt();
        System.out.println("[" + priority + "] [" + task + "] " + file + ":" + line + " " + in.readUTF());
      } else if (code == 2) {
        String prompt = in.readUTF();
        String[] choices = new String[in.readInt()];
        for (int i = 0; i < choices.length; i++) {
          choices[i] = in.readUTF();
        }
        System.out.println("input: " + prompt + (choices.length > 0 ? " " + String.join(",", choices) : ""));
        String answer = stdin.readLine();
        out.writeBoolean(answer != null);
        if (answer != null) {
          out.writeUTF(answer);
        }
        out.flush();
        System.out.println(answer == null ? "answered: no response" : "answered: " + answer);
      } else {
        System.out.println("disconnected");
        socket.close();
        return;
      }
    }
  }

  // The debugger's end: DebugBuildListener listens, this connects and sends one command a line.
  private void debugger(int port) throws Exception {
    Socket socket = null;
    for (int tries = 0; socket == null; tries++) {
      try {
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
      } catch (ConnectException ce) {
        if (tries == 300) {
          throw ce;
        }
        Thread.sleep(200);
      }
    }
    transport = new DebugAntTransport(socket, true);
    System.out.println("connected; the build is suspended at its start (\"help\" lists the commands)");
    String line;
    while ((line = stdin.readLine()) != null) {
      String[] w = line.trim().split("\\s+");
      if (w[0].length() > 0 && !command(w)) {
        return;
      }
    }
  }

  // Sends one command and prints its reply; false once the build has ended or the connection is gone.
  private boolean command(String[] w) {
    switch (w[0]) {
      case "break":
        transport.sendMessage(COMMAND_PutBreakpointFileLine, new File(w[1]).getAbsolutePath(), Integer.parseInt(w[2]));
        System.out.println("breakpoint " + transport.receiveInteger());
        break;
      case "remove":
        transport.sendMessage(COMMAND_RemoveBreakpoint, Integer.parseInt(w[1]));
        break;
      case "removeall":
        transport.sendMessage(COMMAND_RemoveAllBreakpoints);
        break;
      case "thread":
        transport.sendMessage(COMMAND_SetBreakpointThread, w[2], Integer.parseInt(w[1]));
        break;
      case "notthread":
        transport.sendMessage(COMMAND_SetBreakpointThreadNot, w[2], Integer.parseInt(w[1]));
        break;
      case "enabled":
        transport.sendMessage(COMMAND_SetBreakpointEnabled, Integer.parseInt(w[1]), Boolean.parseBoolean(w[2]));
        break;
      case "stop":
        transport.sendMessage(COMMAND_SetBreakpointStop, Integer.parseInt(w[1]), Boolean.parseBoolean(w[2]));
        break;
      case "log":
        transport.sendMessage(COMMAND_SetBreakpointLog, Integer.parseInt(w[1]), Boolean.parseBoolean(w[2]));
        break;
      case "name":
        transport.sendMessage(COMMAND_SetBreakpointName, w[2], Integer.parseInt(w[1]));
        break;
      case "enableothers":
        transport.sendMessage(COMMAND_SetBreakpointEnableOtherBPs, w[2], Integer.parseInt(w[1]));
        break;
      case "disableothers":
        transport.sendMessage(COMMAND_SetBreakpointDisableOtherBPs, w[2], Integer.parseInt(w[1]));
        break;
      case "passcount":
        transport.sendMessage(COMMAND_SetBreakpointPassCount, Integer.parseInt(w[1]), Integer.parseInt(w[2]));
        break;
      case "condition":
        conditions.put(Integer.valueOf(w[1]), w.length > 2 ? w[2] : null);
        transport.sendMessage(COMMAND_SetBreakpointCondition, Integer.parseInt(w[1]), w.length > 2);
        break;
      case "run":
        transport.sendMessage(COMMAND_Run);
        return waitForStop();
      case "continue":
        transport.sendMessage(COMMAND_ContinueStep);
        return waitForStop();
      case "into":
        transport.sendMessage(COMMAND_StepInto, Integer.parseInt(w[1]));
        return waitForStop();
      case "over":
        transport.sendMessage(COMMAND_StepOver, Integer.parseInt(w[1]));
        return waitForStop();
      case "out":
        transport.sendMessage(COMMAND_StepOut, Integer.parseInt(w[1]));
        return waitForStop();
      case "stepdone":
        transport.sendMessage(COMMAND_DidStepFinish);
        System.out.println("step finished: " + transport.receiveBoolean());
        break;
      case "pause":
        pause = true;
        System.out.println("the next DoYouWantToPause is answered true");
        break;
      case "threads":
        transport.sendMessage(COMMAND_GetThreads);
        for (int n = transport.receiveInteger(); n > 0; n--) {
          printThread("thread");
        }
        break;
      case "currentthread":
        transport.sendMessage(COMMAND_GetCurrentThread);
        printThread("current thread");
        break;
      case "frames":
        transport.sendMessage(COMMAND_GetStackFrames, Integer.parseInt(w[1]));
        if (okReply()) {
          printStack();
        }
        break;
      case "frame":
        transport.sendMessage(COMMAND_GetStackFrame, Integer.parseInt(w[1]), Integer.parseInt(w[2]));
        if (okReply()) {
          printFrame();
        }
        break;
      case "framecount":
        transport.sendMessage(COMMAND_GetStackFrameCount, Integer.parseInt(w[1]));
        System.out.println("frames: " + transport.receiveInteger());
        break;
      case "locals":
        transport.sendMessage(COMMAND_GetLocals);
        printProperties();
        break;
      case "set":
        transport.sendMessage(COMMAND_ModifyString, w[1], w[2]);
        break;
      case "currentbreakpoint":
        transport.sendMessage(COMMAND_GetCurrentBreakpoint);
        System.out.println("current breakpoint: " + transport.receiveInteger());
        break;
      case "quit":
      case "exit":
        transport.sendMessage(COMMAND_Quit, w[0].equals("exit"));
        transport.disconnect();
        System.out.println("quit sent");
        return false;
      default:
        System.out.println(HELP);
        return true;
    }
    return transport.isConnected();
  }

  // Prints what the build sends until it stops (true) or ends (false).
  private boolean waitForStop() {
    for (;;) {
      int message = transport.receiveMessage();
      switch (message) {
        case NOTIFICATION_DoYouWantToPause:
          transport.sendBoolean(pause);
          transport.flush();
          if (pause) {
            System.out.println("pause requested");
          }
          pause = false;
          break;
        case NOTIFICATION_ProgramStopped:
          System.out.println("stopped");
          return true;
        case NOTIFICATION_ProgramTerminated:
          System.out.println("terminated");
          transport.sendMessage(RESPONSE_Ok);
          transport.disconnect();
          return false;
        case NOTIFICATION_BreakpointLog:
          System.out.println("log: breakpoint " + transport.receiveInteger());
          printThread("thread");
          printStack();
          break;
        case NOTIFICATION_BreakpointEnabled:
          int cookie = transport.receiveInteger();
          System.out.println("breakpoint " + cookie + " enabled: " + transport.receiveBoolean());
          break;
        case NOTIFICATION_BreakpointCondition:
          cookie = transport.receiveInteger();
          System.out.println("condition: breakpoint " + cookie);
          printThread("thread");
          printStack();
          Map<String, String> properties = printProperties();
          String condition = conditions.get(cookie);
          boolean holds = false;
          if (condition != null && condition.indexOf('=') > 0) {
            int eq = condition.indexOf('=');
            holds = condition.substring(eq + 1).equals(properties.get(condition.substring(0, eq)));
          }
          System.out.println("condition " + condition + ": " + holds);
          transport.sendMessage(holds ? RESPONSE_Ok : RESPONSE_NotOk);
          break;
        default:
          System.out.println(transport.isConnected() ? "unexpected message " + message : "connection lost");
          return false;
      }
    }
  }

  private boolean okReply() {
    boolean ok = transport.receiveMessage() == RESPONSE_Ok;
    if (!ok) {
      System.out.println("not ok");
    }
    return ok;
  }

  private void printThread(String label) {
    int id = transport.receiveInteger();
    System.out.println(label + " " + id + " " + transport.receiveString());
  }

  private void printStack() {
    for (int n = transport.receiveInteger(); n > 0; n--) {
      printFrame();
    }
  }

  private void printFrame() {
    String file = transport.receiveString();
    int line = transport.receiveInteger();
    System.out.println("  at " + transport.receiveString() + " " + file + ":" + line);
  }

  private Map<String, String> printProperties() {
    Map<String, String> properties = new HashMap<>();
    for (int n = transport.receiveInteger(); n > 0; n--) {
      String key = transport.receiveString();
      String value = transport.receiveString();
      properties.put(key, value);
      System.out.println("  " + key + "=" + value);
    }
    return properties;
  }
}
