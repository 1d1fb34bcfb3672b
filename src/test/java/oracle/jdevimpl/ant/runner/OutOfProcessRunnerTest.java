/*
 * Checks, from the IDE's side, what Ant sends over the runner socket when it runs with
 * OutOfProcessAntLogger and OutOfProcessInputHandler. Each test calls serve, which listens on a
 * loopback port, starts Ant in a child JVM told that port, accepts Ant's one connection and
 * records every message as a string until end code 3 arrives. The test then compares those strings
 * and Ant's exit code. serve sets the ant field and tearDown destroys it, so a test that fails
 * midway leaves no child JVM running.
 */
package oracle.jdevimpl.ant.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.jdevimpl.AntProcess;

import org.junit.After;
import org.junit.Test;

/**
 * Runs Ant with the logger and the input handler, the test playing the IDE's end of the socket.
 */
public class OutOfProcessRunnerTest {

  private static final String BUILD = AntProcess.buildFile("runner.xml");

  private AntProcess ant;

  @After
  public void tearDown() {
    if (ant != null) {
      ant.destroy();
    }
  }

  @Test
  public void sendsTargetsTaskMessagesAndResultThenDisconnects() throws Exception {
    // Without -quiet, the target header arrives at priority 2 and the two echoes at 2 and 1, each
    // task message carrying its task's build file and line; exactly four messages come before code
    // 3.
    List<String> seen = serve(new String[0], "main");
    assertEquals(Arrays.asList("2 \nmain:", "echo " + BUILD + ":3 2 told", "echo " + BUILD + ":4 1 warned"),
        seen.subList(0, 3));
    assertTrue(seen.get(3), seen.get(3).startsWith("3 \nBUILD SUCCESSFUL"));
    assertEquals(4, seen.size());
    assertEquals(0, ant.exitCode());
  }

  @Test
  public void quietSendsNoTargetsNorInfo() throws Exception {
    // -quiet leaves out the priority-2 header and echo, so only the line-4 warning and the result
    // remain; target broken makes that result a failure and the exit code 1.
    List<String> seen = serve(new String[0], "-quiet", "main", "broken");
    assertEquals("echo " + BUILD + ":4 1 warned", seen.get(0));
    assertTrue(seen.get(1), seen.get(1).startsWith("0 \nBUILD FAILED") && seen.get(1).contains("it broke"));
    assertEquals(2, seen.size());
    assertEquals(1, ant.exitCode());
  }

  @Test
  public void inputAsksAgainUntilValidAndFailsWithoutResponse() throws Exception {
    // 'c' is not one of the choices, so the same prompt comes again and 'b' is taken; the second
    // prompt has no choices, which leaves a trailing space, and its null answer goes out as false
    // with no text, so the build fails as cancelled.
    List<String> seen = serve(new String[] { "c", "b", null }, "ask");
    assertEquals(Arrays.asList("2 \nask:", "input Pick one a,b", "input Pick one a,b",
        "echo " + BUILD + ":11 1 picked b", "input Name "), seen.subList(0, 5));
    assertTrue(seen.get(5), seen.get(5).startsWith("0 \nBUILD FAILED") && seen.get(5).contains("User input cancelled"));
    assertEquals(1, ant.exitCode());
  }

  // Plays the IDE until Ant disconnects: each message as "priority text" (task messages with task,
  // file and line first), each input request as "input prompt choices", answered in turn.
  private List<String> serve(String[] answers, String... targets) throws Exception {
    List<String> seen = new ArrayList<>();
    try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      // With both timeouts, a silent Ant fails the test after 30 seconds instead of hanging it.
      server.setSoTimeout(30000);
      List<String> args = new ArrayList<>(Arrays.asList("-logger", OutOfProcessAntLogger.class.getName(),
          "-inputhandler", OutOfProcessInputHandler.class.getName(), "-buildfile", BUILD));
      args.addAll(Arrays.asList(targets));
      ant = new AntProcess("-Djdev.ant.port=" + server.getLocalPort(), args.toArray(new String[0]));
      try (Socket socket = server.accept()) {
        socket.setSoTimeout(30000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        int answered = 0;
        // Any code other than 0, 1 and 3 is read as an input request; if Ant closes the socket
        // before sending 3, readInt throws and the test fails.
        for (int code; (code = in.readInt()) != 3;) {
          if (code == 0) {
            seen.add(in.readInt() + " " + in.readUTF());
          } else if (code == 1) {
            seen.add(in.readUTF() + " " + in.readUTF() + ":" + in.readInt() + " " + in.readInt() + " " + in.readUTF());
          } else {
            String prompt = in.readUTF();
            String[] choices = new String[in.readInt()];
            for (int i = 0; i < choices.length; i++) {
              choices[i] = in.readUTF();
            }
            seen.add("input " + prompt + " " + String.join(",", choices));
            // Answers are used in order, and a request beyond the array throws, failing the test.
            String answer = answers[answered++];
            out.writeBoolean(answer != null);
            if (answer != null) {
              out.writeUTF(answer);
            }
            out.flush();
          }
        }
      }
    }
    return seen;
  }
}
