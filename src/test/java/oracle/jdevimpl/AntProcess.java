package oracle.jdevimpl;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Ant started in a child JVM the way the IDE starts it: Ant's jars and this project's classes on the
 * classpath, the port as a JVM property, then Ant's own command line.
 */
public class AntProcess {

  private final Process process;
  private final File output;

  public AntProcess(String portProperty, String... antArgs) throws IOException {
    output = File.createTempFile("ant", ".log");
    output.deleteOnExit();
    List<String> command = new ArrayList<>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(), portProperty,
        "-cp", "target/classes" + File.pathSeparator + "target/lib/*", "org.apache.tools.ant.Main"));
    command.addAll(Arrays.asList(antArgs));
    process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
  }

  public static String buildFile(String name) {
    return new File("src/test/resources", name).getAbsolutePath();
  }

  public static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  public boolean isAlive() {
    return process.isAlive();
  }

  public String output() throws IOException {
    return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
  }

  /** Waits for Ant to end and returns its exit code; fails if it does not end. */
  public int exitCode() throws Exception {
    if (!process.waitFor(60, TimeUnit.SECONDS)) {
      process.destroyForcibly();
      fail("Ant did not end:\n" + output());
    }
    return process.exitValue();
  }

  public void destroy() {
    process.destroyForcibly();
  }
}
