package standins.digitizer;

import java.io.*;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;

/**
 * STAND-IN for Pecos4, the PC program (a host program that can't be had here) that collects the data
 * of the Q8 units into the folders of their stations. Started in the programs folder (Q8Programs, as the
 * chamber test's rclaunch.bat does), it reads there stations660.ini: the stations named in
 * [Pecos4_Stations] (name_0=, name_1=, ...), each with its folder (dir= of its section); from that folder's
 * station.ini it takes the unit's address (q660eth=) and the data folder (data=). It asks each unit's data
 * port 7332 for its stream (a line DATA) and appends the MiniSEED records, as they come, to a file a
 * minute in the data folder, yyyyMMddHHmm.msd (GMT). When no unit has answered for ten seconds it ends.
 */
public class Pecos4
{
  public static void main(String[] args) throws Exception
  {
    Map<String, Map<String, String>> stations = ini(new File(args.length > 0 ? args[0] : ".", "stations660.ini"));
    List<Thread> collectors = new ArrayList<>();
    Map<String, String> names = stations.getOrDefault("Pecos4_Stations", Collections.emptyMap());
    for (int i = 0; names.containsKey("name_" + i); i++)
    {
      Map<String, String> st = stations.get(names.get("name_" + i));
      if (st == null || st.get("dir") == null)
        continue;
      Map<String, String> ini = new HashMap<>();
      for (Map<String, String> sec : ini(new File(st.get("dir"), "station.ini")).values())
        ini.putAll(sec);
      String ip = ini.get("q660eth"), data = ini.get("data");
      if (ip == null || data == null)
        continue;
      System.out.println("Pecos4: " + names.get("name_" + i) + " from " + ip + " into " + data);
      Thread t = new Thread(() -> collect(ip, new File(data)));
      t.start();
      collectors.add(t);
    }
    for (Thread t : collectors)
      t.join();
  }

  /** An ini file's sections (keys before any section header go under ""); a missing file has none. */
  static Map<String, Map<String, String>> ini(File f) throws IOException
  {
    Map<String, Map<String, String>> m = new HashMap<>();
    Map<String, String> sec = new HashMap<>();
    m.put("", sec);
    if (!f.isFile())
      return m;
    for (String l : Files.readAllLines(f.toPath()))
    {
      l = l.trim();
      if (l.startsWith("[") && l.endsWith("]"))
        m.put(l.substring(1, l.length() - 1), sec = new HashMap<>());
      else if (l.indexOf('=') > 0)
        sec.put(l.substring(0, l.indexOf('=')).trim(), l.substring(l.indexOf('=') + 1).trim());
    }
    return m;
  }

  /** Collects one unit's records into its data folder until it has not answered for ten seconds. */
  static void collect(String ip, File data)
  {
    SimpleDateFormat minute = new SimpleDateFormat("yyyyMMddHHmm");
    minute.setTimeZone(TimeZone.getTimeZone("GMT"));
    byte[] rec = new byte[512];
    for (int misses = 0; misses < 10; misses++)
    {
      try (Socket s = new Socket(ip, 7332))
      {
        misses = 0;
        s.getOutputStream().write("DATA\r\n".getBytes("US-ASCII"));
        s.getOutputStream().flush();
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        data.mkdirs();
        String name = null;
        OutputStream out = null;
        try
        {
          while (true)
          {
            in.readFully(rec);
            String now = minute.format(new Date()) + ".msd";
            if (!now.equals(name))
            {
              if (out != null)
                out.close();
              out = new BufferedOutputStream(new FileOutputStream(new File(data, name = now), true));
            }
            out.write(rec);
            if (in.available() < rec.length)
              out.flush();
          }
        }
        finally
        {
          if (out != null)
            out.close();
        }
      }
      catch (IOException e)
      {
      }
      try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
    }
  }
}
