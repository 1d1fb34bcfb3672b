/*
 * Answers Ant input requests by asking the IDE through OutOfProcessIDEHook. The choices of a
 * multiple-choice request are looked up by reflection. If the class or method cannot be found or
 * called, the prompt is sent without choices. The prompt repeats until the request accepts the
 * answer, and a null answer ends the build with a BuildException.
 */
package oracle.jdevimpl.ant.runner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.input.InputHandler;
import org.apache.tools.ant.input.InputRequest;

public class OutOfProcessInputHandler implements InputHandler {

  public OutOfProcessInputHandler() {
  }

  public void handleInput(InputRequest request) throws BuildException {
    Vector choices=null;
    try {
      Class requestClass=request.getClass();
      Class multipleChoiceClass=Class.forName("org.apache.tools.ant.input.MultipleChoiceInputRequest");
      if(multipleChoiceClass.isAssignableFrom(requestClass)) {
        Method getChoices=requestClass.getMethod("getChoices",null);
        choices=(Vector)getChoices.invoke(request,null);
      }
    } catch (InvocationTargetException ite) {
      // choices stay null; the request is asked without choices
    } catch (IllegalAccessException iae){
    } catch(NoSuchMethodException nsme) {
    } catch (ClassNotFoundException cnfe){
    }
    // For example, a Vector of "y" and "n" becomes a two-element array. A null Vector stays null,
    // and the hook sends a count of 0.
    String[] strings=(choices==null?null:(String[])choices.toArray(new String[choices.size()]));
    do {
      String input=OutOfProcessIDEHook.sendInputRequest(request.getPrompt(),strings);
      // Null comes back when the IDE declines, when there is no connection, or when the exchange
      // fails.
      if(input==null) {
        throw new BuildException("User input cancelled");
      }
      // If isInputValid rejects this answer, the loop asks again with the same prompt.
      request.setInput(input);
    } while(!request.isInputValid());
  }

}
