/*
 * Integer codes for the commands, responses and notifications exchanged between the ends of the
 * Ant debugger link. Interface fields are implicitly public static final. The codes are grouped in
 * ranges: breakpoint settings 97 to 108, stack and locals queries 165 to 177, and notifications
 * from 240. DebugAntTransport.sendMessage(int) writes a code as one byte, and receiveMessage reads
 * it back unsigned, so only values 0 to 255 return unchanged on that path.
 */
package oracle.jdevimpl.debugger.ant;

public interface DebugAntDefs {

  /**
   * COMMAND_Start is the only negative code; the two response codes share the low range with it.
   */
  int COMMAND_Start = -1;
  int RESPONSE_Ok = 1;
  int RESPONSE_NotOk = 2;

  int COMMAND_Quit = 34;
 
  int COMMAND_GetCurrentBreakpoint = 39;
  int COMMAND_GetCurrentThread = 40;

  int COMMAND_Run = 64;
  int COMMAND_StepInto = 65;
  int COMMAND_StepOver = 66;
  int COMMAND_StepOut = 69;

  int COMMAND_DidStepFinish = 71;
  int COMMAND_ContinueStep = 72;


int COMMAND_PutBreakpointFileLine = 80;

  int COMMAND_RemoveBreakpoint = 97;
  int COMMAND_RemoveAllBreakpoints = 98;
  int COMMAND_SetBreakpointThread = 99;
  int COMMAND_SetBreakpointEnabled = 100;
  int COMMAND_SetBreakpointStop = 101;
  int COMMAND_SetBreakpointLog = 102;
  int COMMAND_SetBreakpointName = 103;
  int COMMAND_SetBreakpointEnableOtherBPs = 104;
  int COMMAND_SetBreakpointDisableOtherBPs = 105;
  int COMMAND_SetBreakpointPassCount = 106;
  int COMMAND_SetBreakpointCondition = 107;
  int COMMAND_SetBreakpointThreadNot = 108;

  int COMMAND_GetThreads = 160;

  int COMMAND_GetStackFrame = 165;
  int COMMAND_GetStackFrames = 166;
  int COMMAND_GetStackFrameCount = 175;
  int COMMAND_GetLocals = 177;

  int COMMAND_ModifyString = 191;


  int NOTIFICATION_ProgramStopped = 240;
  int NOTIFICATION_ProgramTerminated = 241;
  int NOTIFICATION_DoYouWantToPause = 242;

  int NOTIFICATION_BreakpointLog = 246;
  int NOTIFICATION_BreakpointCondition = 251;
  int NOTIFICATION_BreakpointEnabled = 255;




}
