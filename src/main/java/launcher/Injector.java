/*
 * Rebuilds a WAR file in place so that it begins with the contents of the JAR holding this class.
 * The JAR's entries are copied first, with its own manifest dropped and its launcher manifest
 * renamed into that place. An optional properties file follows, then each WAR entry whose path was
 * not yet written. A shared set of written paths means the first writer of a path keeps it. The
 * result goes to a temporary file that then replaces the WAR.
 */
package launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Rewrites a WAR file so that it carries the launcher classes from this JAR
 * and, optionally, a winstone properties file.
 */
public class Injector {
  private static final String LAUNCHER_MANIFEST = "META-INF/launcher-manifest.mf";
  private static final String MANIFEST = "META-INF/MANIFEST.MF";

  public static void main(String[] args) throws Exception {
    System.out.println("Usage: java -jar warlauncher.jar <war file> [<winstone properties file>]");
    // The URL of this class shows whether it runs from a JAR, e.g.
    // jar:file:/dir/warlauncher.jar!/launcher/Injector.class.
    URL url = Injector.class.getClassLoader().getResource(
        Injector.class.getName().replace('.', '/') + ".class");
    String externalForm = url.toExternalForm();
    if (externalForm.startsWith("jar:")) {
      int index = externalForm.indexOf("!");
      if (index == -1) {
        System.err.println("Cannot start injector - invalid JAR URL: " + externalForm);
        System.exit(1);
      }

      // The text between "jar:" and "!" is the JAR's own file URL, e.g. file:/dir/warlauncher.jar.
      String fileURL = externalForm.substring("jar:".length(), index);
      URI uri = new URI(fileURL);
      File source = new File(uri);
      if (source.isFile()) {
        if (args.length == 0) {
          System.exit(1);
        }
        File inputWar = new File(args[0]);

        // The temporary file sits in the WAR's directory and is named from the WAR, e.g. app.war
        // gives something like app.war123.tmp.
        File destination = File.createTempFile(inputWar.getName(), ".tmp",
            inputWar.getAbsoluteFile().getParentFile());
        ZipOutputStream destinationStream = new ZipOutputStream(new FileOutputStream(destination));

        // The injector class itself is never copied into the output.
        Set<String> usedPaths = new HashSet<String>();
        usedPaths.add(Injector.class.getName().replace('.', '/') + ".class");

        try {
          ZipInputStream sourceStream = new ZipInputStream(new FileInputStream(source));
          try {
            ZipEntry entry;
            while ((entry = sourceStream.getNextEntry()) != null) {
              // Skipping the JAR's own manifest leaves the renamed launcher manifest as the only
              // MANIFEST.MF.
              if (MANIFEST.equals(entry.getName())) {
                continue;
              }

              // The launcher manifest becomes the manifest of the output file.
              String name = entry.getName();
              if (LAUNCHER_MANIFEST.equals(name)) {
                name = MANIFEST;
              }
              // The add call returns false for a path already written, so a repeated path is
              // dropped instead of being written twice to the ZipOutputStream.
              if (usedPaths.add(name)) {
                destinationStream.putNextEntry(new ZipEntry(name));
                WinstoneLauncher.pump(sourceStream, destinationStream, false);
                destinationStream.closeEntry();
              }
            }
          } finally {
            sourceStream.close();
          }

          if (args.length > 1) {
            FileInputStream inputProperties = new FileInputStream(new File(args[1]));
            ZipEntry output = new ZipEntry("launcher/winstone.properties");
            // Recording this path makes a WAR entry of the same name be skipped below.
            usedPaths.add(output.getName());
            destinationStream.putNextEntry(output);

            WinstoneLauncher.pump(inputProperties, destinationStream, false);
            inputProperties.close();
            destinationStream.closeEntry();
          }

          // Entries of the WAR are copied unless the launcher already supplied them.
          sourceStream = new ZipInputStream(new FileInputStream(inputWar));
          try {
            ZipEntry entry;
            while ((entry = sourceStream.getNextEntry()) != null) {
              if (usedPaths.add(entry.getName())) {
                destinationStream.putNextEntry(new ZipEntry(entry.getName()));
                WinstoneLauncher.pump(sourceStream, destinationStream, false);
                destinationStream.closeEntry();
              }
            }
          } finally {
            sourceStream.close();
          }
        } finally {
          destinationStream.close();
        }

        // The WAR is deleted before the rename. If either step fails, the temporary file stays and
        // the process exits with status 1.
        if (inputWar.delete() == false) {
          System.err.println("Cannot delete source file: " + inputWar.getAbsolutePath());
          System.exit(1);
        } else {
          if (destination.renameTo(inputWar) == false) {
            System.err.println("Cannot rename " + destination.getAbsolutePath() + " to "
                + inputWar.getAbsolutePath());
            System.exit(1);
          }
        }
      } else {
        System.err.println("Cannot start web app - invalid WAR file: " + source.getAbsolutePath());
        System.exit(1);
      }

    } else {
      System.err.println("Cannot start web app - WAR is not a file: " + externalForm);
      System.exit(1);
    }
  }

}
