package kmi.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Pseudo-terminals made by socat for the serial tests, in a fresh folder; close() ends them.
 */
class Pty
{
  final File dir;
  private final List<Process> _procs = new ArrayList<Process>();

  Pty() throws IOException
  {
    dir = Files.createTempDirectory("pty").toFile();
  }

  /**
   * A pty linked at dir/name that socat joins to the other address (run in dir); its path.
   */
  String open(String name, String other) throws Exception
  {
    File link = new File(dir, name);
    _procs.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, other)
               .directory(dir).redirectErrorStream(true)
               .redirectOutput(new File(dir, name + ".log")).start());
    for (int i = 0; i < 100 && !link.exists(); i++) Thread.sleep(50);
    return link.getPath();
  }

  void close()
  {
    for (Process p : _procs) p.destroy();
  }
}
