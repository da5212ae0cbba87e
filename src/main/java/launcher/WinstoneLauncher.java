/*
 * Starts Winstone on the WAR that contains this class. It finds the archive from the URL of its
 * own class file, and turns each entry of the winstone.properties resource in the same package
 * into a --name=value option. It then adds --warfile and the command-line arguments, and passes
 * the list to winstone.Launcher.main. The pump helper copies one stream into another and is also
 * used by the tests.
 */
package launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Serves the WAR file that holds this class with Winstone, with the settings of the
 * winstone.properties file that the injector put beside this class.
 */
public class WinstoneLauncher {

  public static void main(String[] args) throws Exception {
    // Looking up the class file yields a jar: URL only when the class is loaded from an archive;
    // from a classes directory it yields a file: URL, which is rejected below with exit code 1.
    URL url = WinstoneLauncher.class.getClassLoader().getResource(
        WinstoneLauncher.class.getName().replace('.', '/') + ".class");
    String externalForm = url.toExternalForm();
    if (externalForm.startsWith("jar:") == false) {
      System.err.println("Cannot start web app - WAR is not a file: " + externalForm);
      System.exit(1);
    }

    // For example, "jar:file:/x/app.war!/launcher/WinstoneLauncher.class" gives "file:/x/app.war".
    File war = new File(new URI(externalForm.substring("jar:".length(), externalForm.indexOf("!"))));
    if (war.isFile() == false) {
      System.err.println("Cannot start web app - invalid WAR file: " + war.getAbsolutePath());
      System.exit(1);
    }

    // Each property becomes a Winstone option; the command-line arguments come last and override.
    List<String> arguments = new ArrayList<String>();
    // The relative name resolves against this package, i.e. launcher/winstone.properties; without
    // it only --warfile and the arguments are passed.
    InputStream propertiesStream = WinstoneLauncher.class.getResourceAsStream("winstone.properties");
    if (propertiesStream != null) {
      Properties properties = new Properties();
      properties.load(propertiesStream);
      propertiesStream.close();
      for (String name : properties.stringPropertyNames()) {
        arguments.add("--" + name + "=" + properties.getProperty(name));
      }
    }
    arguments.add("--warfile=" + war.getAbsolutePath());
    arguments.addAll(Arrays.asList(args));
    winstone.Launcher.main(arguments.toArray(new String[arguments.size()]));
  }

  /**
   * Copies every byte of in to out, and closes both streams afterwards when close is true.
   */
  public static void pump(InputStream in, OutputStream out, boolean close) throws IOException {
    byte[] buffer = new byte[8192];
    int count;
    // read returns -1 only at end of stream and may fill less than the buffer, so only count bytes
    // are written.
    while ((count = in.read(buffer)) != -1) {
      out.write(buffer, 0, count);
    }
    if (close) {
      in.close();
      out.close();
    }
  }

}
