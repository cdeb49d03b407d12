package kmi.utilities;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper for programs that use fixed system paths (/TCSheets, /usr/rock, ...): runs a child
 * JVM in a mount namespace of its own (unshare -m, as root) under a root that overlays this one,
 * so what it writes elsewhere is dropped, with its working folder and each fixed path bound to
 * folders of the test.
 */
public class FixedPaths {
    /**
     * Runs java with args in folder dir (also its home); binds are "FIXEDPATH=FOLDER", FOLDER
     * under dir. Returns the output, then "EXIT" and the exit code.
     */
    public static String java(File dir, String[] binds, String... args) throws Exception {
        StringBuffer sh = new StringBuffer("set -e; D=\"$0\"; mount -t tmpfs tmpfs .ns; mkdir .ns/up .ns/w .ns/r\n"
            + "mount -t overlay overlay -o lowerdir=/,upperdir=.ns/up,workdir=.ns/w .ns/r\n"
            + "for m in /proc /dev /sys; do mount --rbind $m .ns/r$m; done\n"
            + "mkdir -p \".ns/r$D\"; mount --bind \"$D\" \".ns/r$D\"\n");
        for (String b : binds) {
            String[] pf = b.split("=", 2);
            new File(dir, pf[1]).mkdirs();
            sh.append("mkdir -p '.ns/r" + pf[0] + "'; mount --bind '" + pf[1] + "' '.ns/r" + pf[0] + "'\n");
        }
        sh.append("exec chroot .ns/r sh -c 'cd \"$0\" && exec \"$@\"' \"$D\" \"$@\"");
        new File(dir, ".ns").mkdir();
        List<String> cmd = new ArrayList<String>(Arrays.asList("unshare", "-m", "sh", "-c", sh.toString(),
            dir.getAbsolutePath(), System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "-Duser.home=" + dir.getAbsolutePath()));
        cmd.addAll(Arrays.asList(args));
        File log = new File(dir, "out.log");
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(log);
        pb.environment().put("STANDIN_LOG", new File(dir, "standin.log").getAbsolutePath());
        Process p = pb.start();
        if (!p.waitFor(60, TimeUnit.SECONDS))
            p.destroyForcibly().waitFor();
        return new String(Files.readAllBytes(log.toPath())) + "\nEXIT " + p.exitValue();
    }
}
