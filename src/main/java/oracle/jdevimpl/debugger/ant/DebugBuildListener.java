package oracle.jdevimpl.debugger.ant;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdevimpl.ant.runner.AntLocation;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Location;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;

/**
 * Build listener that, on the outermost build start, accepts one debugger connection and suspends.
 * It keeps a per-thread stack of target frames. At target and task events it may block the build
 * thread to serve requests from the debugger until it is resumed.
 */
public class DebugBuildListener implements BuildListener, DebugAntDefs {

  // True if this thread is suspended, false if it is running.
  private boolean suspended;
  // Monitor object used to signal threads that they should wake back up.
  private Object suspendLock = new Object();
  // The breakpoint that caused us to suspend
  private int currentBreakpoint; 

  // Connection to IDE
  private DebugAntTransport transport;

  // Maps from an integer cookie to a breakpoint
  private HashMap breakpoints = new HashMap();
  // Maps from a "file:line" to a breakpoint
  private HashMap locations = new HashMap();
  // List of breakpoints by a given name
  private HashMap names = new HashMap();

  // Map from Thread to a ThreadInfo object.
  private HashMap threads = new HashMap();
  // Map from a thread id to a ThreadInfo.
  private HashMap ids = new HashMap();
  private int threadCount = 1;
  private int breakpointCount = 1;

  // Set to non-zero while a build is in progress. Keeps track of
  // nested builds (for example some projects recursively call "ant"
  // from a target, so we should only terminate debug listener when
  // the nesting count drops to 0.
  private int buildCount;
  
  static {
    // Looked up once per class load. If Target has no getLocation, the method stays null and every
    // target location is reported as UNKNOWN_LOCATION.
    try {
      getTargetLocation = Target.class.getMethod("getLocation", new Class[] { });
    }
    catch (NoSuchMethodException nsme) {
      // Ok, ant version does not store location in Target
    }
  }

   // Invoked when a project is started
  public void buildStarted(BuildEvent event) {
    setCurrentProject(event.getProject());

    // Post-increment: only the first, outermost build sees 0 here. Nested builds started from a
    // target only raise the count, so they never reconnect or suspend again.
    if (buildCount++ == 0) {
      // Top-level project: open connection, then suspend and wait for commands
      try {
        connect();
        suspend();
      } catch (IOException ioe) {
        // buildStarted cannot throw IOException, so a failed connect ends the build with a
        // BuildException instead.
        throw new BuildException(ioe);
      }
    }
  }

  // Invoked when a project is finished
  public void buildFinished(BuildEvent event) {
    // Pre-decrement mirrors buildStarted: only the finish of the outermost build reaches 0 and
    // sends the final message, if the debugger is still connected.
    if (--buildCount == 0 && isConnected()) {
      transport.sendMessage(NOTIFICATION_ProgramTerminated);
      // Wait for an ACK so we don't stop the process before we've finished sending
      // all the output
      transport.receiveMessage();
    }
  }

  // Invoked when a target build is started.
  public void targetStarted(BuildEvent event) {
    // Every event handler first waits in checkSuspended while another thread is stopped. wait
    // releases suspendLock, so the stopped thread can still take the lock to resume.
    synchronized(suspendLock) {
      checkSuspended();
      setCurrentProject(event.getProject());

      updateThreads();

      Target target = event.getTarget();

      if (target != null) {
        // Order matters: drop any implicit frame, then push the frames of targets that depend on
        // this one, then this target. That leaves this target on top.
        popImplicitTarget();
        pushDependencyTargets(target);

        AntLocation location = getTargetLocation(target);
        push(target, location);

        // Evaluated before the stop test so the step state is cleared even when a breakpoint or
        // pause ends up stopping here.
        boolean stepFinished = checkIfStepFinished(location);

        // Short-circuit order: a breakpoint hit suppresses the pause query, and a pause suspends
        // inside checkPaused. stop() is reached only for a finished step with neither.
        if (!checkForBreakpoint(location) && !checkPaused() && stepFinished) {
          stop();
        }
      }
    }
  }

  // Invoked when a target build is finished.
  public void targetFinished(BuildEvent event) {
    synchronized(suspendLock) {
      checkSuspended();
      updateThreads();

      Target target = event.getTarget();
      
      if (target != null) {
        pop(target);
        popDependencyTargets();
      }

      // If we're paused, suspend immediately (we don't want to
      // step into the locations in the ant script that are send
      // for each line instead
      checkPaused();
    }
  }

  // Invoked when a target task is started.
  public void taskStarted(BuildEvent event) {
    synchronized(suspendLock) {
      checkSuspended();

      setCurrentProject(event.getProject());
      updateThreads();

      Task task = event.getTask();
      if (task != null) {
        // A task whose owning target has an empty name counts as having no target. It gets a frame
        // with a null target, which the next targetStarted pops.
        Target target = getOwningTarget(task);
        if (target == null) {
          // No target: ensure we push something (which we'll replace)
          pushImplicitTarget();
        }

        AntLocation location = new AntLocation(task.getLocation());
        // Only the location of the top frame changes. No frame is pushed per task.
        updateLocation(target, location);
          
        boolean stepFinished = checkIfStepFinished(location);

        if (!checkForBreakpoint(location) && !checkPaused() && stepFinished) {
          stop();
        }
      }
    }
  }
  
  // Invoked when a target task is finished.
  public void taskFinished(BuildEvent event) {
    synchronized(suspendLock) {
      checkSuspended();

      setCurrentProject(event.getProject());
      updateThreads();

      // If we're paused, suspend immediately (we don't want to
      // step into the locations in the ant script that are send
      // for each line instead
      checkPaused();
    }
  }

  // Invoked when an event is logged.
  public void messageLogged(BuildEvent event) {
    // Example: "Build sequence for target(s) `dist' is [init, compile, dist]" yields group 1
    // "init, compile, dist" and the order {"init", "compile", "dist"}.
    Matcher matcher = sequencePattern.matcher(event.getMessage());
    if (matcher.matches()) {
      synchronized(suspendLock) {
        ThreadInfo info = getCurrentThreadInfo();

        // The matching group will be the string list of targets,
        // separated by ', '
        String[] targets = matcher.group(1).split(", ");
        info.setTargetOrder(targets);
      }
    }
  }

  private Target getOwningTarget(Task task) {
    Target target = task.getOwningTarget();
    if (target != null) {
      // A target with an empty name is treated like no owning target.
      if (target.getName().length() == 0) {
        target = null;
      }
    }
    
    return target;
  }

  private void push(Target target, AntLocation location) {
    push(target, location, false);
  }

  private void push(Target target, AntLocation location, boolean dependency) {
    Stack stack = getCurrentStack();
    
    if (!stack.isEmpty()) {
      StackFrame frame = (StackFrame)stack.peek();

      // Identity comparison. Repeated events for the same target reuse its frame instead of
      // stacking duplicates.
      if (frame.getTarget() == target) {
        // There can be several events between a target started and finished
        // for the same target. Instead of duplicating frames, just change the
        // location.
        frame.setLocation(location);
        return;
      }
    }

    stack.push(new StackFrame(target, location, dependency));
  }

  private boolean checkLocation(AntLocation location) {
    // UNKNOWN_LOCATION is compared by identity, as are null and empty file names. Such locations
    // never trigger breakpoints or step stops.
    if (location == null || location == AntLocation.UNKNOWN_LOCATION) {
      return false;
    }

    String file = location.getFileName();
    if (file == null || file.length() == 0) {
      return false;
    }

    return true;
  }
  
  private void updateLocation(Target target, AntLocation location) {
    if (checkLocation(location)) {
      Stack stack = getCurrentStack();
      // These asserts run only with assertions enabled. Otherwise a mismatch silently updates
      // whatever frame is on top.
      assert(!stack.isEmpty()) : "Stack is empty.";
      StackFrame frame = (StackFrame)stack.peek();
      assert(frame.getTarget() == target) : "Stack frame mismatch.";

      // Just care about the location, this way we don't have to make any
      // assumptions around target,location,and task events
      frame.setLocation(location);
    }
  }

  private void pushImplicitTarget() {
    Stack stack = getCurrentStack();
    
    if (!stack.isEmpty()) {
      StackFrame frame = (StackFrame)stack.peek();

      // At most one implicit frame, recognised by its null target, sits on top at a time.
      if (frame.getTarget() == null) {
        // There is already an implicit target - no need to push another
        return;
      }
    }

    stack.push(new StackFrame(null, AntLocation.UNKNOWN_LOCATION, false));
  }

  private void popImplicitTarget() {
    Stack stack = getCurrentStack();
    if (!stack.isEmpty()) {
      StackFrame frame = (StackFrame)stack.peek();
      if (frame.getTarget() == null) {
        stack.pop();
        // Popping the frame a step started in ends that step, even if no known location was seen
        // inside it.
        stepFinished(frame);
      }
    }
  }

  private void pop(Target target) {
    Stack stack = getCurrentStack();

    if (!stack.isEmpty()) {
      StackFrame frame = (StackFrame)stack.pop();
      assert(frame.getTarget() == target) : "Stack frame mismatch.";
      stepFinished(frame);
    }
  }

  private void stepFinished(StackFrame frame) {
    // Possible stepping to either this or the next frame,so capture 
    ThreadInfo info = getCurrentThreadInfo();
    if (info.isStepping() && info.getStepFrame() == frame) {
      // Top level method left - we have stepped!
      info.setStepFinished(true);
    }
  }

  /**
   * Example: order [init, compile, jar, dist] for target compile, where jar depends on compile and
   * dist depends on jar. The walk collects jar, then dist. Popping pushes dist, then jar, and
   * compile is pushed above them afterwards. Each later target must depend on the last one found;
   * only direct dependencies count.
   */
  private void pushDependencyTargets(Target target) {
    // The MessageLogged event sent the current execution order - we can
    // use this to pushed the current target's dependencies as targets are
    // started (such that in the call stack we'll see which targets depend on this
    // target
    Stack dependencies = new Stack();

    Project project = getCurrentProject();
    Hashtable targets = project.getTargets();

    ThreadInfo info = getCurrentThreadInfo();
    String[] targetOrder = info.getTargetOrder();

    Target dependent = null;  // dependent of the current target

    // Walk through the targets to find the targets that depend on ours
    for (int i = 0; i < targetOrder.length; i++) {
      Target current = (Target)targets.get(targetOrder[i]);

      // Targets before our own in the order are skipped, and so are those that do not depend on
      // the last match.
      if (dependent != null) {
        if (dependsOn(current, dependent)) {
          // Remember this target such that we can push onto
          // our stack as we see targets being built in the current
          // automation sequence
          dependencies.push(current);
          dependent = current;
        }
      } else if (target == current) {
        // This is our target - start tracking dependencies
        dependent = target;
      }
    }

    // Now, dependenices is in inverse order: Push this into our
    // context stack
    while (!dependencies.isEmpty()) {
      Target current = (Target)dependencies.pop();
      AntLocation location = getTargetLocation(current);
      // Targets without a known location are left out, so the chain may have gaps.
      if (location != AntLocation.UNKNOWN_LOCATION) {
        // Only push targets with a known location
        push(current, location, true);
      }
    }
  }

  /**
   * Runs after the finished target's frame is popped. It removes the run of dependency frames
   * pushed for it, stopping at the first ordinary frame.
   */
  private void popDependencyTargets() {
    Stack stack = getCurrentStack();

    while (!stack.isEmpty()) {
      StackFrame frame = (StackFrame)stack.peek();
      if (!frame.isDependency()) {
        // Done popping dependencies
        break;
      }
      stack.pop(); // Pop frame and keep trying
    }
  }

  /**
   * Dead threads are collected first and removed afterwards, since removing while iterating the
   * key set would fail. The current thread is never removed, and the ids map keeps its entries.
   */
  private void updateThreads() {
    ArrayList deadThreads = new ArrayList();
    Set keys = threads.keySet();
    Iterator iterator = keys.iterator();
    Thread current = Thread.currentThread();
    while (iterator.hasNext()) {
      Object key = iterator.next();
      ThreadInfo info = (ThreadInfo)threads.get(key);
      Thread thread = info.getThread();
      if ((thread != current) && !thread.isAlive()) {
        deadThreads.add(key);
      }
    }

    iterator = deadThreads.iterator();
    while (iterator.hasNext()) {
      Object key = iterator.next();
      threads.remove(key);
    }
  }

  private void connect() throws IOException {
    // The port comes from the system property jdev.ant.debug.port, default 4000. The socket is
    // bound to the loopback address with a backlog of 50. accept blocks the build until the
    // debugger connects.
    int port = Integer.getInteger("jdev.ant.debug.port", 4000).intValue();
    ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName(null));
    Socket socket = ss.accept();
    ss.close();
    
    transport = new DebugAntTransport(socket, false);
  }

  private boolean isConnected() {
    return transport != null && transport.isConnected();
  }

  // Signal to debugger that we've stopped, and then suspend.
  private void stop() {
    transport.sendMessage(NOTIFICATION_ProgramStopped);
    suspend();
  }

  // Suspend the current thread until resume is called. TODO Suspend all threads.
  private void suspend() {
    // The suspending thread itself serves debugger requests while holding suspendLock. It returns
    // only when a resume command clears suspended or the connection is lost. A second call while
    // suspended does nothing.
    synchronized (suspendLock) {
      if (!suspended) {
        suspended = true;
        processMessages();
      }
    }
  }

  // TODO Only the suspender can resume? Perhaps
  private void resume() {
    synchronized (suspendLock) {
      if (suspended) {
        suspended = false;
        // Resume all threads (?)
        suspendLock.notifyAll();
      }
    }
    // Cleared outside the lock, so a later breakpoint query reports 0 until the next hit.
    currentBreakpoint = 0; // Not stopped at a breakpoint
  }

  // Check if we should pause-stop now
  private boolean checkPaused() {
    // Pause - should we pause?
    transport.sendMessage(NOTIFICATION_DoYouWantToPause);
    // One request-reply round trip with the debugger on every target and task event. It blocks
    // until the reply arrives.
    boolean paused = transport.receiveBoolean();
    if (paused) {
      transport.sendMessage(NOTIFICATION_ProgramStopped);
      suspend();
      return true;
    }
    
    return false;
  }

  // If the thread is suspended we wait until it is resumed.
  private boolean checkSuspended() {
    boolean wasSuspended = false;

    synchronized(suspendLock) {
      wasSuspended = suspended;
      // Loop, not a single wait, so spurious wakeups and ignored interrupts do not let the thread
      // run while still suspended.
      while (suspended) {
        try {
          suspendLock.wait();
        } catch (InterruptedException ie) {
          // Do nothing.
        }
      }
    }

    return wasSuspended;
  }

  // Check if we should stop, due to a step operation that finished.
  private boolean checkIfStepFinished(AntLocation location) {
    if (checkLocation(location)) {
      // See if we have a step operation active.
      ThreadInfo info = getCurrentThreadInfo();
      if (info.isStepping()) {
        // StepOver finishes only when the top frame is the one recorded when stepping began.
        // StepInto finishes at the next known location. Any other command, such as StepOut, only
        // finishes when stepFinished sees the recorded frame popped.
        if (info.getStepCommand() == COMMAND_StepOver) {
          StackFrame frame = (StackFrame)info.getStack().peek();
          if (info.getStepFrame() == frame) {
            // Top level method left - we have stepped!
            info.setStepFinished(true);
          }
        } else if (info.getStepCommand() == COMMAND_StepInto) {
          info.setStepFinished(true);
        }

        if (info.isStepFinished()) {
          // setStepping(false) also clears the recorded frame and the finished flag, so the next
          // step starts fresh.
          info.setStepping(false);
          info.setStepCommand(0);
          return true;
        }
      }
    }

    return false;
  }

  // Check to see if there is a breakpoint at the given location.
  // If so, stop here.
  private boolean checkForBreakpoint(AntLocation location) {
    if (checkLocation(location)) {
      BreakPointLocation bpl = new BreakPointLocation(location);
      // The lookup relies on BreakPointLocation equality: same line and equal File paths.
      BreakPoint breakpoint = (BreakPoint)locations.get(bpl);
      if ((breakpoint != null) && breakpoint.isEnabled()) {
        // Recorded before the thread, condition and pass-count filters. A hit they reject still
        // changes the value reported for COMMAND_GetCurrentBreakpoint.
        currentBreakpoint = breakpoint.getCookie();

        // Check various criteria (thread, condition)

        String currentThread = Thread.currentThread().getName();
        String threadname = breakpoint.getThreadname();
        String threadnameNot = breakpoint.getThreadnameNot();
        if ((threadname != null) && !currentThread.equals(threadname)) return false;
        if ((threadnameNot != null) && currentThread.equals(threadnameNot)) return false;

        // The condition is checked before counting, so only hits whose condition holds advance the
        // pass count.
        if (breakpoint.getCondition() && !checkCondition(breakpoint)) {
          return false;
        }

        // Check pass count
        int passed = breakpoint.getPassed() + 1;
        breakpoint.setPassed(passed);
        int passCount = breakpoint.getPassCount();
        // A passCount of 0 or 1 acts on every counted hit. With 3 it acts on hits 3, 6, 9 and so
        // on.
        if ((passCount == 0) || (passed % passCount == 0)) {
          // Log
          if (breakpoint.isLog()) {
            transport.sendMessage(NOTIFICATION_BreakpointLog);
            transport.sendInteger(breakpoint.getCookie());
            sendCurrentThread();
            sendCurrentStack();
            transport.flush();
          }

          // Enable other breakpoints?
          enableOtherBreakpoints(true, breakpoint.getEnableOtherBPs());
          // Disable other breakpoints?
          enableOtherBreakpoints(false, breakpoint.getDisableOtherBPs());

          // stop?
          if (breakpoint.isStop()) {
            transport.sendMessage(NOTIFICATION_ProgramStopped);
            suspend();
          }
          // True also for log-only breakpoints that do not stop. That still suppresses the pause
          // and step stop for this event.
          return true;
        }
      }
    }

    return false;
  }

  private boolean checkCondition(BreakPoint breakpoint) {
    // Sends thread, stack and properties for evaluation and blocks for the answer. Only a reply of
    // RESPONSE_Ok counts as true.
    transport.sendMessage(NOTIFICATION_BreakpointCondition, breakpoint.cookie);
    sendCurrentThread();
    sendCurrentStack();
    sendProperties();
    transport.flush();
    int message = transport.receiveMessage();
    return (message == RESPONSE_Ok);
  }

  private void enableOtherBreakpoints(boolean enabled, String name) {
    if (name != null) {
      List list = (List)names.get(name);
      if (list != null) {
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
          BreakPoint breakpoint = (BreakPoint)iterator.next();
          breakpoint.setEnabled(enabled);
          // Each change is also reported back so the debugger's view stays in step.
          transport.sendMessage(NOTIFICATION_BreakpointEnabled, breakpoint.cookie, enabled);
        }
      }
    }
  }

  // Process messages and suspend.
  public void processMessages() {
    // Runs until a resume clears suspended or the connection drops. Each request is answered
    // before the next is read.
    for(;;) {
      int message = transport.receiveMessage();
      int id, cookie;
      
      switch(message) {
      case COMMAND_Quit: {
        boolean suicide = transport.receiveBoolean();
        // true ends the whole VM. false drops the connection and aborts the build with a
        // BuildException.
        if (suicide) {
          // TODO - perhaps send a signal or something?
          System.exit(0);
        } else {
          transport.disconnect();
          resume();
          throw new BuildException("Program Terminated.");
        }
        break;
      }
      case COMMAND_Run:
      case COMMAND_ContinueStep: {
        resume();
        break;
      }
      case COMMAND_GetCurrentBreakpoint:
        transport.sendInteger(currentBreakpoint);
        transport.flush();
        break;
      case COMMAND_GetCurrentThread:
        sendCurrentThread();
        transport.flush();
        break;
      case COMMAND_StepInto:
      case COMMAND_StepOver:
        // An unknown thread id still resumes, just without stepping.
        id = transport.receiveInteger();
        ThreadInfo info = (ThreadInfo)ids.get(new Integer(id));
        if (info != null) {
          info.setStepping(true);
          info.setStepCommand(message);
        }
        resume();
        break;
      case COMMAND_PutBreakpointFileLine:
        String filename = transport.receiveString();
        int lineno = transport.receiveInteger();
        // Cookies start at 1 and only grow until COMMAND_RemoveAllBreakpoints resets them. A second
        // breakpoint at the same location replaces the first in the locations map, while both stay
        // in the cookie map.
        cookie = breakpointCount++;
        BreakPointLocation location = new BreakPointLocation(filename, lineno);
        BreakPoint breakpoint = new BreakPoint(location, cookie);
        breakpoints.put(new Integer(cookie), breakpoint);
        locations.put(location, breakpoint);
        // Send back the cookie
        transport.sendInteger(cookie);
        transport.flush();
        break;
      case COMMAND_RemoveBreakpoint:
        cookie = transport.receiveInteger();
        breakpoint = (BreakPoint)breakpoints.remove(new Integer(cookie));
        if (breakpoint != null) {
          // Removes the breakpoint from all three maps. A name list left empty is dropped.
          locations.remove(breakpoint.getLocation());
          String name = breakpoint.getName();
          if (name != null) {
            List list = (List)names.get(name);
            if (list != null) {
              list.remove(breakpoint);
              if (list.isEmpty()) {
                names.remove(name);
              }
            }
          }
        }
        break;
      case COMMAND_RemoveAllBreakpoints:
        breakpoints.clear();
        locations.clear();
        names.clear();
        // Cleared maps and counter mean cookies restart at 1 for the next breakpoint.
        breakpointCount = 1;
        break;
      case COMMAND_SetBreakpointThread: {
        String threadname = transport.receiveString();
        cookie = transport.receiveInteger();
        breakpoint = (BreakPoint)breakpoints.get(new Integer(cookie));
        if (breakpoint != null) {
          breakpoint.setThreadname(threadname);
        }
        break;
      }
      case COMMAND_SetBreakpointEnabled: {
        cookie = transport.receiveInteger();
        boolean enabled = transport.receiveBoolean();
        breakpoint = (BreakPoint)breakpoints.get(new Integer(cookie));
        if (breakpoint != null) {
          breakpoint.setEnabled(enabled);
        }
        break;
      }
      case COMMAND_SetBreakpointStop: {
        cookie = transport.receiveInteger();
        boolean stop = transport.receiveBoolean();
        breakpoint = (BreakPoint)breakpoints.get(new Integer(cookie));
        if (breakpoint != null) {
          breakpoint.setStop(stop);
        }
        break;
      }
      case COMMAND_SetBreakpointLog: {
        cookie = transport.receiveInteger();
        boolean log = transport.receiveBoolean();
        breakpoint = (BreakPoint)breakpoints.get(new Integer(cookie));
        if (breakpoint != null) {
          breakpoint.setLog(log);
        }
        break;
      }
      case COMMAND_SetBreakpointName: {
        String name = transport.receiveString();
        cookie = transport.receiveInteger();
        breakpoint = (BreakPoint)breakpoints.get(new Integer(cookie));
        if (breakpoint != null) {
          breakpoint.setName(name);
        }
        break;
      }
      case COMMAND_SetBreakpointEnableOtherBPs: {
        String enableOtherBPs = transport.receiveString();
        cookie = transport.receiveInteger();
        breakpoint = (BreakPoint)breakpoints.get(new Integer(cookie));
        if (breakpoint != null) {
          breakpoint.setEnableOtherBPs(enableOtherBPs);
        }
        break;
      }
      case COMMAND_SetBreakpointDisableOtherBPs: {
        String disableOtherBPs = transport.receiveString();
        cookie = transport.receiveInteger();
        breakpoint = (BreakPoint)breakpoints.get(new Integer(cookie));
        if (breakpoint != null) {
          breakpoint.setDisableOtherBPs(disableOtherBPs);
        }
        break;
      }
      case COMMAND_SetBreakpointPassCount: {
        cookie = transport.receiveInteger();
        int passCount = transport.receiveInteger();
        breakpoint = (BreakPoint)breakpoints.get(new Integer(cookie));
        if (breakpoint != null) {
          breakpoint.setPassCount(passCount);
        }
        break;
      }
      case COMMAND_SetBreakpointCondition: {
        cookie = transport.receiveInteger();
        boolean condition = transport.receiveBoolean();
        breakpoint = (BreakPoint)breakpoints.get(new Integer(cookie));
        if (breakpoint != null) {
          breakpoint.setCondition(condition);
        }
        break;
      }
      case COMMAND_SetBreakpointThreadNot: {
        String threadnameNot = transport.receiveString();
        cookie = transport.receiveInteger();
        breakpoint = (BreakPoint)breakpoints.get(new Integer(cookie));
        if (breakpoint != null) {
          breakpoint.setThreadnameNot(threadnameNot);
        }
        break;
      }
      case COMMAND_GetThreads:
        sendThreads();
        transport.flush();
        break;
      case COMMAND_GetStackFrames: {
        id = transport.receiveInteger();
        ThreadInfo info2 = (ThreadInfo)ids.get(new Integer(id));
        if (info2 != null) {
          transport.sendMessage(RESPONSE_Ok);
          sendStack(info2.getStack());
        } else {
          transport.sendMessage(RESPONSE_NotOk);
        }
        transport.flush();
        break;
      }
      case COMMAND_GetStackFrame: {
        id = transport.receiveInteger();
        int frame = transport.receiveInteger();
        ThreadInfo info2 = (ThreadInfo)ids.get(new Integer(id));
        if (info2 != null) {
          Stack stack = info2.getStack();
          // Index 0 is the bottom frame here, while full stack dumps send the top frame first.
          if (frame < stack.size()) { // Let's make sure frame is valid
            transport.sendMessage(RESPONSE_Ok);
            sendStackFrame((StackFrame)stack.get(frame));
          } else {
            transport.sendMessage(RESPONSE_NotOk);
          }
        } else {
          transport.sendMessage(RESPONSE_NotOk);
        }
        transport.flush();
        break;
      }
      case COMMAND_DidStepFinish:
        // Replies false while the current thread is stepping.
        transport.sendBoolean(!getCurrentThreadInfo().isStepping()); // Can't pause a thread that is stepping
        transport.flush();
        break;
      case COMMAND_StepOut:
        id = transport.receiveInteger();
        info = (ThreadInfo)ids.get(new Integer(id));
        if (info != null) {
          info.setStepping(true);
          info.setStepCommand(message);
        }
        resume();
        break;
      case COMMAND_GetStackFrameCount: {
        id = transport.receiveInteger();
        ThreadInfo info2 = (ThreadInfo)ids.get(new Integer(id));
        int count = 0;
        if (info2 != null) {
          Stack stack = info2.getStack();
          count = stack.size();
        }
        transport.sendInteger(count);
        transport.flush();
        break;
      }
      case COMMAND_ModifyString: {
        String key = transport.receiveString();
        String value = transport.receiveString();
        Project project = getCurrentProject();
        Hashtable props = project.getUserProperties();
        // A key already among the user properties is updated there. Any other key is set as a
        // plain property.
        if (props.containsKey(key)) {
          project.setUserProperty(key, value);
        } else {
          project.setProperty(key, value);
        }
        break;
      }
      case COMMAND_GetLocals:
        sendProperties();
        transport.flush();
        break;
      default:
        break;
      }
      
      // Leaves the loop once resumed. Losing the connection while suspended resumes and ends the
      // build with a BuildException that has no message.
      if (!isConnected() || !suspended) {
        if (suspended) {
          // We disconnected from the VM while we were suspended -
          // just shut down rather than be in a suspended state
          // - resume, and throw a special exception which will
          // terminate the build without an error message
          resume();
          throw new BuildException();
        }
        
        break;
      }
    }
  }

  private void sendCurrentThread() {
    Thread thread = Thread.currentThread();
    sendThread(getThreadInfo(thread));
  }

  private void sendThreads() {
    Set keys = threads.keySet();
    
    // The count goes first; the reader relies on it to know how many id and name pairs follow.
    transport.sendInteger(keys.size());

    Iterator iterator = keys.iterator();
    while (iterator.hasNext()) {
      Object key = iterator.next();
      ThreadInfo info = (ThreadInfo)threads.get(key);
      sendThread(info);
    }
  }

  private void sendThread(ThreadInfo info) {
    Thread thread = info.getThread();
    transport.sendInteger(info.getId());
    transport.sendString(thread.getName());
  }

  private void sendCurrentStack() {
    sendStack(Thread.currentThread());
  }
  
  private void sendStack(Thread thread) {
    ThreadInfo info = getThreadInfo(thread);
    Stack stack = info.getStack();
    sendStack(stack);
  }

  private void sendStack(Stack stack) {
    int size = stack.size();
    transport.sendInteger(size);

    // Send all stack frames, top of the stack first
    for (int i = size-1; i >= 0; i--) {
      StackFrame entry = (StackFrame)stack.get(i);
      sendStackFrame(entry);
    }
  }

  private void sendStackFrame(StackFrame entry) {
    AntLocation location = entry.getLocation();
    
    // Each frame is sent as file name, line number and target name, which is empty for an implicit
    // frame.
    transport.sendString(location.getFileName());
    transport.sendInteger(location.getLineNumber());
    transport.sendString(entry.getTargetName());
  }
  
  private void sendProperties() {
    Project project = getCurrentProject();
    Hashtable props = project.getProperties();
    int size = props.size();
    // The count is flushed before the entries. Keys are sorted, so the order is stable between
    // requests.
    transport.sendInteger(size);
    transport.flush();

    ArrayList keyList = new ArrayList(props.size());
    keyList.addAll(props.keySet());

    Collections.sort(keyList);

    Iterator keys = keyList.iterator();
    while (keys.hasNext()) {
      String key = (String)keys.next();
      String value = (String)props.get(key);

      transport.sendString(key);
      transport.sendString(value);
    }
  }

  private Stack getCurrentStack() {
    ThreadInfo info = getCurrentThreadInfo();
    return info.getStack();
  }

  // Return the current project 
  private Project getCurrentProject() {
    ThreadInfo info = getCurrentThreadInfo();
    return info.getProject();
  }

  // Record the current project
  private void setCurrentProject(Project project)  {
    ThreadInfo info = getCurrentThreadInfo();
    info.setProject(project);    
  }

  private ThreadInfo getCurrentThreadInfo() {
    Thread thread = Thread.currentThread();
    return getThreadInfo(thread);
  }

  /**
   * Threads get ids from 1 upward in order of first sight. The id is registered in the same step
   * so requests by id can find the thread.
   */
  private ThreadInfo getThreadInfo(Thread thread) {
    ThreadInfo info = (ThreadInfo)threads.get(thread);
    
    if (info == null) {
      info = new ThreadInfo(thread, threadCount);
      threads.put(thread, info);
      ids.put(new Integer(threadCount++), info);
    }

    return info;
  }

  // Stack trace
  
  private class StackFrame {
    /**
     * One call-stack entry: the target (null for the implicit frame), its latest location, and
     * whether it was pushed only as a dependency.
     */
    private Target target;
    private AntLocation location;
    private boolean dependency;

    public StackFrame(Target target, AntLocation location, boolean dependency) {
      this.target = target;
      this.location = location;
      this.dependency = dependency;
    }

    public Target getTarget() {
      return target;
    }

    public String getTargetName() {
      return target != null ? target.getName() : "";
    }

    public AntLocation getLocation() {
      return location;
    }

    public void setLocation(AntLocation location) {
      this.location = location;
    }

    public boolean isDependency() {
      return dependency;
    }
  }

  // A tracking instance for a thread
  private class ThreadInfo {
    /**
     * Per-thread debug state. Each build thread has its own project, stack and step status.
     */
    private Thread thread;
    private int id;
    private Project project; // Project maintained on a per-thread basis
    private Stack stack = new Stack(); // The call stack
    private boolean stepping; // True if we're currently stepping
    private int stepCommand; // The current stepping command
    private StackFrame stepFrame; // The frame we're expecting to change if we're stepping
    private boolean stepFinished; // True if we've reached the termination point for a step
    private String[] targetOrder; // The order of target invocations

    public ThreadInfo(Thread thread, int id) {
      this.thread = thread;
      this.id = id;
    }

    public Thread getThread() {
      return thread;
    }

    public int getId() {
      return id;
    }

    public Project getProject() {
      return project;
    }

    public void setProject(Project project) {
      this.project = project;
    }

    public Stack getStack() {
      return stack;
    }

    public int getStackLevel() {
      return stack.size();
    }

    // Stepping

    public boolean isStepping() {
      return stepping;
    }

    public void setStepping(boolean stepping) {
      this.stepping = stepping;
      // The frame on top when stepping starts is the one whose exit or re-entry ends the step. It
      // is null when the stack is empty or stepping stops.
      this.stepFrame = stepping && !stack.isEmpty() ? (StackFrame)stack.peek() : null;
      stepFinished = false;
    }

    public StackFrame getStepFrame() {
      return stepFrame;
    }
    
    public int getStepCommand() {
      return stepCommand;
    }

    public void setStepCommand(int stepCommand) {
      this.stepCommand = stepCommand;
    }

    public void setStepFinished(boolean stepFinished) {
      this.stepFinished = stepFinished;
    }

    public boolean isStepFinished() {
      return stepFinished;
    }

    // Target invocation order (target list for a given build,
    // which is done by the message handler; this information
    // is needed by the targetStart to determine the nested 
    // target execution order
    
    public String[] getTargetOrder() {
      return targetOrder;
    }

    public void setTargetOrder(String[] targetOrder) {
      this.targetOrder = targetOrder;
    }

  }
  
  // A breakpoint instance

  private class BreakPoint {
    /**
     * Breakpoint settings as sent by the debugger. By default it is enabled, stops, does not log
     * and acts on every hit.
     */
    private BreakPointLocation location;
    private int cookie; // Unique id for this breakpoint
    private String name;
    private boolean enabled = true;
    private boolean stop = true;
    private boolean log;
    private int passCount = 1;
    private int passed;
    private String threadname; // Name of thread to break on (null=>all threads)
    private String threadnameNot; // Name of thread to not break on (null=>none)
    private boolean condition;
    private String enableOtherBPs; // list of breakpoints to enable
    private String disableOtherBPs; // list of breakpoints to disable


    public BreakPoint(BreakPointLocation location, int cookie) {
      this.location = location;
      this.cookie = cookie;
    }
    
    public BreakPointLocation getLocation() {
      return location;
    }
    
    public int getCookie() {
      return cookie;
    }
    
    public void setName(String name) {
      // Keeps the names map consistent: the breakpoint leaves its old name's list, and empty lists
      // are dropped. A null name only removes it.
      if (this.name != null) {
        // Remove this breakpoint from the list of its previous name
        List list = (List)names.get(this.name);
        if (list != null) {
          list.remove(this);
          if (list.isEmpty()) {
            names.remove(this.name);
          }
        }
      }

      this.name = name;
      
      if (name != null) {
        List list = (List)names.get(name);
        if (list == null) {
          list = new ArrayList();
          names.put(name, list);
        }
        list.add(this);
      }
    }
    
    public String getName() {
      return name;
    }

    public void setEnabled(boolean enabled) {
      this.enabled = enabled;
    }

    public boolean isEnabled() {
      return enabled;
    }

    public void setLog(boolean log) {
      this.log = log;
    }

    public boolean isLog() {
      return log;
    }

    public void setStop(boolean stop) {
      this.stop = stop;
    }

    public boolean isStop() {
      return stop;
    }

    public void setPassCount(int passCount) {
      this.passCount = passCount;
    }

    public int getPassCount() {
      return passCount;
    }

    public void setPassed(int passed) {
      this.passed = passed;
    }

    public int getPassed() {
      return passed;
    }

    public void setThreadname(String threadname) {
      this.threadname = threadname;
    }

    public String getThreadname() {
      return threadname;
    }

    public void setThreadnameNot(String threadnameNot) {
      this.threadnameNot = threadnameNot;
    }

    public String getThreadnameNot() {
      return threadnameNot;
    }

    public void setCondition(boolean condition) {
      this.condition = condition;
    }

    public boolean getCondition() {
      return condition;
    }

    public void setEnableOtherBPs(String enableOtherBPs) {
      this.enableOtherBPs = enableOtherBPs;
    }

    public String getEnableOtherBPs() {
      return enableOtherBPs;
    }

    public void setDisableOtherBPs(String disableOtherBPs) {
      this.disableOtherBPs = disableOtherBPs;
    }

    public String getDisableOtherBPs() {
      return disableOtherBPs;
    }
  }
  
  // A breakpoint location. This could have been
  // stored directly in the BreakPoint class, however we
  // use the location as a unique id for the
  // breakpoint, so we want to ensure that it works
  // well with containers such as HashMap, so by
  // letting the BreakPoint delegate, we guarantee
  // that I can control equals and hashCode as
  // appropriate.

  private class BreakPointLocation {
    private String filename;
    private int line;

    public BreakPointLocation(AntLocation location) {
      this(location.getFileName(), location.getLineNumber());
    }

    public BreakPointLocation(String filename, int line) {
      this.filename = filename;
      this.line = line;
    }

    public String getFileName() {
      return filename;
    }
    
    public int getLine() {
      return line;
    }
    
    public boolean equals(Object obj) {
      if (obj instanceof BreakPointLocation) {
        BreakPointLocation bp = (BreakPointLocation)obj;
        
        // Files are compared as File objects rather than raw strings.
        File file1 = new File(this.filename);
        File file2 = new File(bp.filename);
        
        return (line == bp.line) &&                          // the lines must match and
            file1.equals(file2);                             // the files must match.
      }
      
      return false;
    }
    
    public int hashCode() {
      // Hashes the File, as equals compares File objects, so locations that equals finds equal
      // hash alike. Collisions are resolved by equals.
      return new File(filename).hashCode() + line;
    }
  }


  // Reflectively fetched org.apache.tools.ant.Target#getLocation() method
  private static Method getTargetLocation; 


  // Return the target's location information, or UNKNOWN_LOCATION if it
  // can't be determined
  private AntLocation getTargetLocation(Target target) {
    // Target.getLocation is called reflectively because it may not exist. Any failure falls back
    // to UNKNOWN_LOCATION.
    if (getTargetLocation != null) {
      try {
        return new AntLocation((Location)getTargetLocation.invoke(target, new Object[] { }));
      }
      catch(Exception e) {
        // Skip it
      }
    }

    return AntLocation.UNKNOWN_LOCATION;
  }
  
  /**
   * True only if child is a direct dependency of parent, matched by name. Indirect dependencies
   * are not followed.
   */
  private boolean dependsOn(Target parent, Target child) {
    String name = child.getName();
    Enumeration e = parent.getDependencies();
    while (e.hasMoreElements()) {
      String current = (String)e.nextElement();
      if (name.equals(current)) {
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * The "(s)" is optional and the quoted target name is ignored. Group 1 is the text inside the
   * brackets.
   */
  private static Pattern sequencePattern =
      Pattern.compile("Build sequence for target(?:\\(s\\))? `(?:.*)' is \\[(.*)\\]");
  
}
