/*
 * Drives a real Ant run of debug.xml with DebugBuildListener attached, the test acting as the
 * debugger through a DebugAntTransport. start launches Ant with the debug port and connects once
 * the listener accepts, leaving the build suspended before its first target. Each test then sets
 * breakpoints, sends run and step commands, and reads replies and notifications in the exact order
 * the listener writes them. runToStop and next consume stop notifications and answer pause
 * questions, and finish acknowledges the end notification so Ant can exit with 0. Helpers such as
 * stack, frame and properties decode replies field by field, so a change in wire order fails an
 * assertion.
 */
package oracle.jdevimpl.debugger.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jdevimpl.AntProcess;

import org.junit.After;
import org.junit.Test;

/**
 * Runs Ant with the debug listener, the test playing the IDE's debugger through DebugAntTransport.
 */
public class DebugBuildListenerTest implements DebugAntDefs {

  private static final String BUILD = AntProcess.buildFile("debug.xml");
  // Lines of debug.xml
  private static final int TARGET_INIT = 2, PROPERTY_INIT = 3, TARGET_COMPILE = 5, ECHO_COMPILE = 6,
      TARGET_MAIN = 8, ECHO_ONE = 9, ANTCALL_FIRST = 10, ANTCALL_SECOND = 11, ECHO_VALUE = 12,
      TARGET_TWICE = 14, ECHO_TWICE = 15;

  /**
   * Each start sets this; tearDown kills whatever Ant is still running when a test fails midway.
   */
  private AntProcess ant;
  private DebugAntTransport ide;

  @After
  public void tearDown() {
    if (ant != null) {
      ant.destroy();
    }
  }

  @Test
  public void sessionWaitsSuspendedRunsAndEndsAfterAck() throws Exception {
    start();
    // Right after connecting, the build is held: its one thread is id 1 named main, and no target
    // header has been printed yet.
    ide.sendMessage(COMMAND_GetCurrentThread);
    assertEquals(1, ide.receiveInteger());
    assertEquals("main", ide.receiveString());
    assertFalse(ant.output().contains("init:"));
    ide.sendMessage(COMMAND_Run);
    assertTrue(finish().contains("compile hello"));
  }

  @Test
  public void breakpointsStopAtTasksAndTargets() throws Exception {
    start();
    // In a fresh session, cookies are handed out 1, 2, 3 in the order breakpoints are placed.
    assertEquals(1, breakAt(ECHO_COMPILE));
    assertEquals(2, breakAt(TARGET_MAIN));
    assertEquals(3, breakAt(ECHO_ONE));
    // With 3 removed, the run stops only at the compile echo and at main's target line, and
    // GetCurrentBreakpoint names the breakpoint behind each stop.
    ide.sendMessage(COMMAND_RemoveBreakpoint, 3);
    runToStop(COMMAND_Run, "compile", ECHO_COMPILE);
    assertEquals(1, currentBreakpoint());
    runToStop(COMMAND_Run, "main", TARGET_MAIN);
    assertEquals(2, currentBreakpoint());
    ide.sendMessage(COMMAND_RemoveAllBreakpoints);
    // A file name that File finds equal to the build file's, though spelled otherwise
    ide.sendMessage(COMMAND_PutBreakpointFileLine, BUILD.replace("/", "//"), ECHO_VALUE);
    // The new cookie is 1 again after RemoveAllBreakpoints, and the later stop at ECHO_VALUE shows
    // that the differently spelled path matched.
    assertEquals(1, ide.receiveInteger());
    runToStop(COMMAND_Run, "main", ECHO_VALUE);
    assertEquals(1, currentBreakpoint());
    ide.sendMessage(COMMAND_Run);
    finish();
  }

  @Test
  public void disabledNoStopAndThreadSettingsSkipTheStop() throws Exception {
    start();
    // Argument order differs by command: enabled, stop, log and pass count send the cookie first,
    // while thread, name and the other-breakpoint commands send the name first.
    ide.sendMessage(COMMAND_SetBreakpointEnabled, breakAt(ECHO_COMPILE), false);
    ide.sendMessage(COMMAND_SetBreakpointStop, breakAt(ECHO_ONE), false);
    // The build runs on the thread named main, so the breakpoint limited to other and the one
    // excluding main are passed; the first stop is ECHO_VALUE, which proves every earlier one was
    // skipped.
    ide.sendMessage(COMMAND_SetBreakpointThread, "other", breakAt(ANTCALL_FIRST));
    ide.sendMessage(COMMAND_SetBreakpointThreadNot, "main", breakAt(ANTCALL_SECOND));
    ide.sendMessage(COMMAND_SetBreakpointThread, "main", breakAt(ECHO_VALUE));
    runToStop(COMMAND_Run, "main", ECHO_VALUE);
    ide.sendMessage(COMMAND_Run);
    finish();
  }

  @Test
  public void logAndPassCount() throws Exception {
    start();
    // The echo in twice logs without stopping, and the pass count of 2 on the twice target lets
    // the first antcall through and stops on the second.
    int log = breakAt(ECHO_TWICE);
    ide.sendMessage(COMMAND_SetBreakpointLog, log, true);
    ide.sendMessage(COMMAND_SetBreakpointStop, log, false);
    ide.sendMessage(COMMAND_SetBreakpointPassCount, breakAt(TARGET_TWICE), 2);
    ide.sendMessage(COMMAND_Run);
    assertEquals(NOTIFICATION_BreakpointLog, next());
    assertEquals(log, ide.receiveInteger());
    // A log notification carries the cookie, then the thread, then the stack innermost first;
    // inside an antcall the stack holds only the called target and main at its antcall line.
    assertEquals(Arrays.asList("1 main", "twice:" + ECHO_TWICE, "main:" + ANTCALL_FIRST), threadAndStack());
    // No command is sent: the earlier Run is still in effect, and the second antcall reaches the
    // target breakpoint.
    runToStop(-1, "twice", TARGET_TWICE);
    ide.sendMessage(COMMAND_Run);
    assertEquals(NOTIFICATION_BreakpointLog, next());
    assertEquals(log, ide.receiveInteger());
    assertEquals(Arrays.asList("1 main", "twice:" + ECHO_TWICE, "main:" + ANTCALL_SECOND), threadAndStack());
    finish();
  }

  @Test
  public void conditionStopsOnlyWhenTheDebuggerSaysSo() throws Exception {
    start();
    int cookie = breakAt(ECHO_TWICE);
    // With the condition flag set, the listener asks the debugger on every hit, sending cookie,
    // thread, stack and properties, and waits for a reply.
    ide.sendMessage(COMMAND_SetBreakpointCondition, cookie, true);
    ide.sendMessage(COMMAND_Run);
    // NotOk on the first antcall lets the build go on; Ok on the second turns the hit into a stop.
    for (int reply : new int[] { RESPONSE_NotOk, RESPONSE_Ok }) {
      assertEquals(NOTIFICATION_BreakpointCondition, next());
      assertEquals(cookie, ide.receiveInteger());
      assertEquals(Arrays.asList("1 main", "twice:" + ECHO_TWICE), threadAndStack().subList(0, 2));
      assertEquals("hello", properties().get("greeting"));
      ide.sendMessage(reply);
    }
    runToStop(-1, "twice", ECHO_TWICE);
    ide.sendMessage(COMMAND_Run);
    finish();
  }

  @Test
  public void namedBreakpointsAreEnabledAndDisabledByAnother() throws Exception {
    start();
    int trigger = breakAt(ECHO_COMPILE);
    ide.sendMessage(COMMAND_SetBreakpointStop, trigger, false);
    // When the trigger is hit, the breakpoint named late is enabled and the one named never is
    // disabled, each change reported as BreakpointEnabled with cookie and new state; the stop at
    // ECHO_ONE shows late took effect, and never does not stop at ECHO_VALUE.
    ide.sendMessage(COMMAND_SetBreakpointEnableOtherBPs, "late", trigger);
    ide.sendMessage(COMMAND_SetBreakpointDisableOtherBPs, "never", trigger);
    int late = breakAt(ECHO_ONE);
    ide.sendMessage(COMMAND_SetBreakpointName, "late", late);
    ide.sendMessage(COMMAND_SetBreakpointEnabled, late, false);
    int never = breakAt(ECHO_VALUE);
    ide.sendMessage(COMMAND_SetBreakpointName, "never", never);
    ide.sendMessage(COMMAND_Run);
    assertEquals(NOTIFICATION_BreakpointEnabled, next());
    assertEquals(late, ide.receiveInteger());
    assertTrue(ide.receiveBoolean());
    assertEquals(NOTIFICATION_BreakpointEnabled, next());
    assertEquals(never, ide.receiveInteger());
    assertFalse(ide.receiveBoolean());
    runToStop(-1, "main", ECHO_ONE);
    ide.sendMessage(COMMAND_Run);
    finish();
  }

  @Test
  public void stepIntoOverAndOut() throws Exception {
    start();
    breakAt(ANTCALL_FIRST);
    runToStop(COMMAND_Run, "main", ANTCALL_FIRST);
    // Stepping into the antcall stops at the called target's line, and stepping out of it stops at
    // main's next task, the second antcall.
    ide.sendMessage(COMMAND_StepInto, 1);
    runToStop(-1, "twice", TARGET_TWICE);
    ide.sendMessage(COMMAND_StepOut, 1);
    runToStop(-1, "main", ANTCALL_SECOND);
    breakAt(ECHO_TWICE);
    ide.sendMessage(COMMAND_StepOver, 1);
    runToStop(-1, "twice", ECHO_TWICE);
    // The step over the second antcall was cut short by the breakpoint inside it, so it has not
    // finished; ContinueStep resumes it, and it ends at the task after the antcall.
    assertFalse(didStepFinish());
    runToStop(COMMAND_ContinueStep, "main", ECHO_VALUE);
    assertTrue(didStepFinish());
    ide.sendMessage(COMMAND_Run);
    finish();
  }

  @Test
  public void pauseStopsTheBuild() throws Exception {
    start();
    ide.sendMessage(COMMAND_Run);
    // Once running, the listener asks whether to pause; answering true stops at init's own line,
    // before any task runs.
    assertEquals(NOTIFICATION_DoYouWantToPause, ide.receiveMessage());
    ide.sendBoolean(true);
    ide.flush();
    runToStop(-1, "init", TARGET_INIT);
    ide.sendMessage(COMMAND_Run);
    finish();
  }

  @Test
  public void threadsAndStackFrames() throws Exception {
    start();
    breakAt(PROPERTY_INIT);
    runToStop(COMMAND_Run, "init", PROPERTY_INIT);
    // Both commands are sent before either reply is read; the replies come back in order, the
    // first prefixed with a thread count of 1.
    ide.sendMessage(COMMAND_GetThreads);
    assertEquals(1, ide.receiveInteger());
    ide.sendMessage(COMMAND_GetCurrentThread);
    assertEquals(Arrays.asList("1 main", "1 main"), Arrays.asList(thread(), thread()));
    ide.sendMessage(COMMAND_GetStackFrames, 1);
    assertEquals(RESPONSE_Ok, ide.receiveMessage());
    // GetStackFrames lists the innermost frame first (init, compile, main), while GetStackFrame
    // counts from the other end, so index 0 is main.
    assertEquals(Arrays.asList("init:" + PROPERTY_INIT, "compile:" + TARGET_COMPILE, "main:" + TARGET_MAIN), stack());
    ide.sendMessage(COMMAND_GetStackFrame, 1, 0);
    assertEquals(RESPONSE_Ok, ide.receiveMessage());
    assertEquals("main:" + TARGET_MAIN, frame());
    ide.sendMessage(COMMAND_GetStackFrameCount, 1);
    assertEquals(3, ide.receiveInteger());
    // The unknown thread id 9, and frame index 3 of a three-frame stack, each get only
    // RESPONSE_NotOk with nothing after it.
    ide.sendMessage(COMMAND_GetStackFrames, 9);
    ide.sendMessage(COMMAND_GetStackFrame, 9, 0);
    ide.sendMessage(COMMAND_GetStackFrame, 1, 3);
    for (int i = 0; i < 3; i++) {
      assertEquals(RESPONSE_NotOk, ide.receiveMessage());
    }
    ide.sendMessage(COMMAND_Run);
    finish();
  }

  @Test
  public void localsAreSortedAndModifyStringSetsUserAndPlainProperties() throws Exception {
    // -Dwho=cli makes who a user property; ModifyString still changes it and also creates added,
    // as the echo of both at ECHO_VALUE shows.
    start("-Dwho=cli");
    breakAt(ECHO_ONE);
    runToStop(COMMAND_Run, "main", ECHO_ONE);
    ide.sendMessage(COMMAND_GetLocals);
    Map<String, String> locals = properties();
    assertEquals("hello", locals.get("greeting"));
    assertEquals("cli", locals.get("who"));
    ide.sendMessage(COMMAND_ModifyString, "who", "changed");
    ide.sendMessage(COMMAND_ModifyString, "added", "new");
    ide.sendMessage(COMMAND_Run);
    assertTrue(finish().contains("value hello changed new"));
  }

  @Test
  public void quitWithoutExitAndALostConnectionEndTheBuild() throws Exception {
    start();
    breakAt(ECHO_COMPILE);
    runToStop(COMMAND_Run, "compile", ECHO_COMPILE);
    // Quit with false fails the build without the terminate acknowledgement, and Ant exits with 1;
    // dropping the connection while stopped ends the build the same way, with no exception trace
    // in the output.
    ide.sendMessage(COMMAND_Quit, false);
    assertEquals(1, ant.exitCode());
    assertTrue(ant.output(), ant.output().contains("BUILD FAILED") && ant.output().contains("Program Terminated."));

    start();
    breakAt(ECHO_COMPILE);
    runToStop(COMMAND_Run, "compile", ECHO_COMPILE);
    ide.disconnect();
    assertEquals(1, ant.exitCode());
    String output = ant.output();
    assertTrue(output, output.contains("BUILD FAILED"));
    assertFalse(output, output.contains("NullPointerException") || output.contains("Caught an exception"));
  }

  private void start(String... antArgs) throws Exception {
    int port = AntProcess.freePort();
    List<String> args = new ArrayList<>(Arrays.asList("-listener", DebugBuildListener.class.getName(),
        "-buildfile", BUILD));
    args.addAll(Arrays.asList(antArgs));
    ant = new AntProcess("-Djdev.ant.debug.port=" + port, args.toArray(new String[0]));
    Socket socket = null;
    // Connecting is retried every 100 ms, up to 301 tries, because the listener opens its server
    // socket only after the child JVM has started Ant.
    for (int tries = 0; socket == null; tries++) {
      try {
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
      } catch (ConnectException ce) {
        if (tries == 300) {
          throw ce;
        }
        Thread.sleep(100);
      }
    }
    ide = new DebugAntTransport(socket, true);
    // The read timeout is set after the constructor returns, so it covers every later read but not
    // the handshake.
    socket.setSoTimeout(30000);
  }

  // The next notification other than DoYouWantToPause, which is answered false.
  private int next() {
    for (;;) {
      int message = ide.receiveMessage();
      if (message != NOTIFICATION_DoYouWantToPause) {
        return message;
      }
      // The flush sends the false answer at once, rather than leaving it buffered while the next
      // message is awaited.
      ide.sendBoolean(false);
      ide.flush();
    }
  }

  // Sends the command (none if negative), then expects a stop with the given top frame.
  private void runToStop(int command, String target, int line) {
    // -1 sends nothing; it is used where a command already sent, or a breakpoint reached while
    // running, causes the stop.
    if (command >= 0) {
      ide.sendMessage(command);
    }
    assertEquals(NOTIFICATION_ProgramStopped, next());
    // Thread id 1 is the build's only thread, and the first frame of the list is where it stopped.
    ide.sendMessage(COMMAND_GetStackFrames, 1);
    assertEquals(RESPONSE_Ok, ide.receiveMessage());
    assertEquals(target + ":" + line, stack().get(0));
  }

  private String finish() throws Exception {
    // Ant stays alive after ProgramTerminated until RESPONSE_Ok arrives, and only then exits with
    // 0.
    assertEquals(NOTIFICATION_ProgramTerminated, next());
    assertTrue(ant.isAlive());
    ide.sendMessage(RESPONSE_Ok);
    assertEquals(0, ant.exitCode());
    String output = ant.output();
    assertTrue(output, output.contains("BUILD SUCCESSFUL"));
    return output;
  }

  private int breakAt(int line) {
    // Returns the cookie the listener assigns to the new breakpoint.
    ide.sendMessage(COMMAND_PutBreakpointFileLine, BUILD, line);
    return ide.receiveInteger();
  }

  private int currentBreakpoint() {
    ide.sendMessage(COMMAND_GetCurrentBreakpoint);
    return ide.receiveInteger();
  }

  private boolean didStepFinish() {
    ide.sendMessage(COMMAND_DidStepFinish);
    return ide.receiveBoolean();
  }

  private String thread() {
    return ide.receiveInteger() + " " + ide.receiveString();
  }

  private List<String> stack() {
    List<String> frames = new ArrayList<>();
    for (int n = ide.receiveInteger(); n > 0; n--) {
      frames.add(frame());
    }
    return frames;
  }

  private List<String> threadAndStack() {
    List<String> result = new ArrayList<>();
    result.add(thread());
    result.addAll(stack());
    return result;
  }

  // A frame as "target:line"; every frame here is in debug.xml.
  private String frame() {
    // The fields arrive as file, line, then target name.
    assertEquals(BUILD, ide.receiveString());
    int line = ide.receiveInteger();
    return ide.receiveString() + ":" + line;
  }

  // The properties as sent, checked to come sorted by key.
  private Map<String, String> properties() {
    Map<String, String> properties = new HashMap<>();
    List<String> keys = new ArrayList<>();
    for (int n = ide.receiveInteger(); n > 0; n--) {
      String key = ide.receiveString();
      keys.add(key);
      properties.put(key, ide.receiveString());
    }
    // The HashMap cannot show the order the keys came in, hence the separate key list, compared
    // with a copy sorted in natural String order.
    List<String> sorted = new ArrayList<>(keys);
    sorted.sort(null);
    assertEquals(sorted, keys);
    return properties;
  }
}
