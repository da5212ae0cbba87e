/*
 * Integration tests that build a small WAR whose manifest names another main class, then run
 * target/warlauncher.jar on it inside a temporary folder together with a winstone.properties file.
 * Each test then either inspects the rewritten archive or starts it with java -jar and fetches
 * index.html over HTTP. Every child process uses the java binary of the running JVM.
 * TemporaryFolder gives each test a fresh root, so the fixed names app.war and winstone.properties
 * never clash.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs warlauncher.jar and the WARs it rewrites as processes, the way a user runs them.
 */
public class LauncherIT {
  private static final String INDEX = "<h1>hello</h1>";
  // Winstone listens on all interfaces and opens AJP13 on port 8009 unless told otherwise.
  private static final String LOCAL = "httpListenAddress=127.0.0.1\najp13Port=-1\n";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void injectsLauncherWinstoneAndPropertiesIntoWar() throws Exception {
    File war = injectedWar("httpPort=1234\n");
    JarFile zip = new JarFile(war);
    try {
      assertEquals("launcher.WinstoneLauncher",
          zip.getManifest().getMainAttributes().getValue("Main-Class"));
      assertNotNull(zip.getEntry("launcher/WinstoneLauncher.class"));
      assertNotNull(zip.getEntry("winstone/Launcher.class"));
      // The launcher and Winstone classes are copied in, but the class with this name must not be.
      assertNull(zip.getEntry("launcher/Injector.class"));
      assertEquals("httpPort=1234\n", read(zip.getInputStream(zip.getEntry("launcher/winstone.properties"))));
      // The original web content must survive the rewrite unchanged.
      assertEquals(INDEX, read(zip.getInputStream(zip.getEntry("index.html"))));
    } finally {
      zip.close();
    }
  }

  @Test
  public void injectsWarNamedInWorkingDirectoryNextToIt() throws Exception {
    // A temporary directory that does not exist fails any temporary file not placed beside the WAR.
    File war = injectedWar("", "-Djava.io.tmpdir=" + new File(folder.getRoot(), "none"));
    JarFile zip = new JarFile(war);
    // injectedWar has already required exit code 0, so this checks that the rewrite landed in the
    // named file.
    assertNotNull(zip.getEntry("launcher/WinstoneLauncher.class"));
    zip.close();
  }

  @Test
  public void servesWarOnPortOfItsProperties() throws Exception {
    int port = freePort();
    assertEquals(INDEX, serve(injectedWar(LOCAL + "httpPort=" + port), port));
  }

  @Test
  public void commandLineOptionOverridesProperties() throws Exception {
    int port = freePort();
    // The properties name one free port and the command line another; the page is fetched only
    // from the command-line port, so a successful fetch shows the override won.
    File war = injectedWar(LOCAL + "httpPort=" + freePort());
    assertEquals(INDEX, serve(war, port, "--httpPort=" + port));
  }

  @Test
  public void launcherOutsideWarCannotStart() throws Exception {
    // Loaded from target/classes, the class has a file: URL, so main exits before Winstone starts.
    Process process = new ProcessBuilder(java(), "-cp", "target/classes", "launcher.WinstoneLauncher")
        .redirectErrorStream(true).start();
    // The output is read to its end before waitFor, so the child cannot block on a full pipe.
    String output = read(process.getInputStream());
    assertEquals(1, process.waitFor());
    assertTrue(output, output.contains("Cannot start web app - WAR is not a file: file:"));
  }

  private File injectedWar(String properties, String... javaOptions) throws Exception {
    File war = folder.newFile("app.war");
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(war));
    write(out, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nMain-Class: other.Main\n");
    write(out, "index.html", INDEX);
    write(out, "WEB-INF/web.xml", "<web-app/>\n");
    out.close();
    File propertiesFile = folder.newFile("winstone.properties");
    FileOutputStream propertiesOut = new FileOutputStream(propertiesFile);
    propertiesOut.write(properties.getBytes(StandardCharsets.UTF_8));
    propertiesOut.close();
    List<String> command = new ArrayList<String>(Arrays.asList(java()));
    command.addAll(Arrays.asList(javaOptions));
    // The WAR and properties are passed as bare names, resolved against the working directory set
    // to the temporary folder below.
    command.addAll(Arrays.asList("-jar", new File("target/warlauncher.jar").getAbsolutePath(),
        war.getName(), propertiesFile.getName()));
    Process process = new ProcessBuilder(command).directory(folder.getRoot()).inheritIO().start();
    assertEquals(0, process.waitFor());
    return war;
  }

  private static String serve(File war, int port, String... options) throws Exception {
    List<String> command = new ArrayList<String>(Arrays.asList(java(), "-jar", war.getPath()));
    command.addAll(Arrays.asList(options));
    Process process = new ProcessBuilder(command).inheritIO().start();
    try {
      // Winstone needs time to start, so a failed fetch is retried every 200 ms; attempt 100 is
      // the 101st try, about 20 seconds in, and rethrows its IOException.
      for (int attempt = 0; ; attempt++) {
        try {
          return read(new URL("http://127.0.0.1:" + port + "/index.html").openStream());
        } catch (IOException e) {
          if (attempt == 100) {
            throw e;
          }
          Thread.sleep(200);
        }
      }
    } finally {
      // Destroying and waiting in finally ensures the server has exited, and its port is released,
      // before the next test runs.
      process.destroy();
      process.waitFor();
    }
  }

  private static void write(ZipOutputStream out, String name, String text) throws Exception {
    out.putNextEntry(new ZipEntry(name));
    out.write(text.getBytes(StandardCharsets.UTF_8));
    out.closeEntry();
  }

  private static String read(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // pump closes the input stream, so callers passing an HTTP or process stream need not close
    // it.
    WinstoneLauncher.pump(in, out, true);
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  private static int freePort() throws Exception {
    // Port 0 lets the system pick a free loopback port; the socket is closed so Winstone can bind
    // it, and getLocalPort still reports the number afterwards.
    ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    socket.close();
    return socket.getLocalPort();
  }

  private static String java() {
    return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
  }
}
