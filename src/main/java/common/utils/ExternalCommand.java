package common.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Runs an external program and waits for it to end. What it printed on standard output is kept
 * for getInput(); what it printed on standard error is printed.
 */
public class ExternalCommand 
{
	private String input = "";
	
	public void runCommand(String[] command) throws IOException
	{
		ProcessBuilder pb = new ProcessBuilder(command);
		// Error output goes to this process's own, so only standard output is piped and needs
		// draining.
		pb.redirectError(ProcessBuilder.Redirect.INHERIT);
		Process process = pb.start();
		InputStream is = process.getInputStream();
		// Drained before waitFor, since a program blocked on a full output pipe never ends.
		// Decoded in the platform charset.
		input = new String(is.readAllBytes());
		is.close();
		try
		{
			process.waitFor();
		}
		catch (InterruptedException e) { throw new IOException(e); }
	}
	public String getInput()
	{
		return input;
	}
}
