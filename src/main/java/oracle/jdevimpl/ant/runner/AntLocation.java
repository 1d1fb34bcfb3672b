package oracle.jdevimpl.ant.runner;

import org.apache.tools.ant.Location;

/**
 * A position in a build file, taken from Ant's Location.
 */
public class AntLocation {

  /**
   * A location with no file and line 0.
   */
  public static final AntLocation UNKNOWN_LOCATION=new AntLocation(Location.UNKNOWN_LOCATION);

  private String fileName;
  private int lineNumber;

  public AntLocation(Location location) {
    fileName=location.getFileName();
    lineNumber=location.getLineNumber();
  }

  /**
   * @return the build file's name, or null if it is not known.
   */
  public String getFileName() {
    return fileName;
  }

  public int getLineNumber() {
    return lineNumber;
  }

}
