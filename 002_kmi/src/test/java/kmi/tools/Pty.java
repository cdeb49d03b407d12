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
   * socat joining two addresses, run in dir.
   */
  Process socat(String a, String b) throws IOException
  {
    Process p = new ProcessBuilder("socat", a, b).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "socat" + _procs.size() + ".log")).start();
    _procs.add(p);
    return p;
  }

  /**
   * A pty linked at dir/name plus a number, that socat joins to the other address; its path.
   * The number keeps the name apart from other runs', as gnu.io locks a port by its last name
   * part; the path stays short, as a long one makes gnu.io's native code abort.
   */
  String open(String name, String other) throws Exception
  {
    File link = new File(dir, name + (dir.getName().hashCode() & 0xffff));
    socat("pty,raw,echo=0,link=" + link, other);
    for (int i = 0; i < 100 && !link.exists(); i++) Thread.sleep(50);
    return link.getPath();
  }

  void close()
  {
    for (Process p : _procs) p.destroy();
  }
}
