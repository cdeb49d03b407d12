package kmi.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Runs operating system commands. A command given as one String is split at blanks outside
 * double quotes, which group and are dropped (\" is a quote), as the Windows command line that
 * the callers write does: plink -pw X "ls -1 /" hands plink the remote command ls -1 /.
 */
public final class SystemCall {

	private SystemCall() {}

	/**
	 * Starts the command, its output going to this program's. With wait, waits for its end
	 * and returns its exit code, else returns 0 at once.
	 */
	public static int run(String cmd, boolean wait) throws IOException, InterruptedException {
		return run(split(cmd), wait);
	}

	public static int run(String[] cmd, boolean wait) throws IOException, InterruptedException {
		// a batch file the caller wrote (rclaunch.bat, toclaunch.bat) runs through sh off Windows
		if (!Misc.isWindows() && cmd[0].toLowerCase().endsWith(".bat") && new File(cmd[0]).isFile())
			cmd = new String[] { "sh", cmd[0] };
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		return wait ? p.waitFor() : 0;
	}

	/**
	 * Runs the command in workDir (null: the present one), hands it stdin (when not null) as
	 * its input, waits for its end and returns the lines it wrote to its output.
	 */
	public static String[] runWithStdIO(String cmd, String stdin, File workDir) throws IOException, InterruptedException {
		return runWithStdIO(split(cmd), stdin, workDir);
	}

	public static String[] runWithStdIO(String[] cmd, String stdin, File workDir) throws IOException, InterruptedException {
		if (!Misc.isWindows() && cmd[0].toLowerCase().endsWith(".bat") && new File(cmd[0]).isFile())
			cmd = new String[] { "sh", cmd[0] };
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.directory(workDir);
		pb.redirectError(ProcessBuilder.Redirect.INHERIT);
		Process p = pb.start();
		OutputStream os = p.getOutputStream();
		if (stdin != null)
			os.write(stdin.getBytes());
		os.close();
		Vector lines = new Vector();
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		while ((line = in.readLine()) != null)
			lines.addElement(line);
		in.close();
		p.waitFor();
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private static String[] split(String cmd) {
		Vector a = new Vector();
		StringBuffer arg = new StringBuffer();
		boolean quoted = false, any = false;
		for (int i = 0; i < cmd.length(); i++) {
			char c = cmd.charAt(i);
			if (c == '\\' && i + 1 < cmd.length() && cmd.charAt(i + 1) == '"') {
				arg.append('"');
				i++;
			} else if (c == '"') {
				quoted = !quoted;
				any = true;
			} else if (!quoted && Character.isWhitespace(c)) {
				if (arg.length() > 0 || any)
					a.add(arg.toString());
				arg.setLength(0);
				any = false;
			} else
				arg.append(c);
		}
		if (arg.length() > 0 || any)
			a.add(arg.toString());
		String[] r = new String[a.size()];
		a.copyInto(r);
		return r;
	}
}
