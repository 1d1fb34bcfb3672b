/*
 * Sends Ant build logging to an IDE through OutOfProcessIDEHook instead of printing it.
 * buildStarted opens the IDE link before the superclass handles the event. buildFinished closes
 * the link only after the superclass has finished, so anything the superclass emits in those calls
 * can still reach the IDE.
 */
package oracle.jdevimpl.ant.runner;

import java.io.PrintStream;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class OutOfProcessAntLogger extends DefaultLogger {
  
  private static String LINE_SEPARATOR = System.getProperty("line.separator");

  /**
   * The stream argument is ignored, and each message routed here goes to the IDE as a message
   * without a task.
   */
  protected void printMessage(String message,PrintStream stream,int priority) {
    OutOfProcessIDEHook.sendMessage(message,priority);
  }

  public void buildStarted(BuildEvent event) {
    OutOfProcessIDEHook.connect();
    super.buildStarted(event);
  }

  public void buildFinished(BuildEvent event) {
    super.buildFinished(event);
    OutOfProcessIDEHook.disconnect();
  }

  public void targetStarted(BuildEvent event) {
    // The heading is sent only at info verbosity or higher, and targets with empty names are
    // skipped. For example, target "compile" sends the line separator followed by "compile:".
    if (msgOutputLevel >= Project.MSG_INFO && event.getTarget().getName().length() > 0) {
      String msg=LINE_SEPARATOR +
                 event.getTarget().getName() + ":" ;
      printMessage(msg,out,Project.MSG_INFO);
    }
  }

  public void messageLogged(BuildEvent event) {
    // Ant priorities run from 0 (error) to 4 (debug), so a message passes when its number is at or
    // below the output level. The task may be null, and the hook then sends a plain message.
    if (event.getPriority() <= msgOutputLevel){
      Task task = event.getTask();
      OutOfProcessIDEHook.sendMessage(task,event.getMessage(),event.getPriority());
    }
  }

}
