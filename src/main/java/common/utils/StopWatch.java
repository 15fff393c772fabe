/*
 * Measures wall-clock time in milliseconds between start and stop, or up to now while running, and
 * can keep a running total across runs in a file holding one number. The file's earlier total is
 * read once, on the first updateWatchFile, and each rewrite stores that total plus the current
 * elapsed time, so repeated updates in one run do not add the same time twice.
 */
package common.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class StopWatch 
{
	private long start_time = 0;
	private long end_time = 0;
	private boolean running = false;
	private long prev_elapsed_time;	// time already stored in the watch file; -1 until it has been read
	
	File watch_file;
	
	public StopWatch()
	{
		watch_file = null;
	}
	public StopWatch(File out_file)
	{
		watch_file = out_file;
		prev_elapsed_time = -1;
	}
	
	public void reset()
	{
		start_time = 0;
		end_time = 0;
		running = false;
	}
	public void start()
	{
		// Restarting clears the previous end time, so a running watch never mixes readings from an
		// earlier start.
		reset();
		start_time = System.currentTimeMillis();
		running = true;
	}
	public void stop()
	{
		end_time = System.currentTimeMillis();
		running = false;
	}
	/**
	 * Before any start both times are 0, so this gives 0; after stop the value stays fixed.
	 */
	public long getElapsedTimeMillis()
	{
		if (running)
			return (System.currentTimeMillis() - start_time);
		else
			return (end_time - start_time);
	}
	public long getElapsedTimeSecs() { return (getElapsedTimeMillis() / 1000); }
	public String getElapsedTimeFormatted() { return formatTime(getElapsedTimeSecs()); }
	
	public void updateWatchFile()
	{
		long elapsed_time = getElapsedTimeMillis();
		if (prev_elapsed_time == -1)
			prev_elapsed_time = readWatchFile();
		try
		{
			// Opened without append, so each update replaces the file's single number.
			BufferedWriter bw = new BufferedWriter(new FileWriter(watch_file, false));
			bw.write(Long.toString(elapsed_time + prev_elapsed_time));
			bw.close();
		}
		catch (IOException e) { e.printStackTrace(); }
	}
	public long readWatchFile()
	{
		long previous_elapsed_time = 0;
		// A watch file that does not exist counts as a previous total of 0.
		if (watch_file.exists())
		{
			try
			{
				BufferedReader br = new BufferedReader(new FileReader(watch_file));
				previous_elapsed_time = Long.parseLong(br.readLine());
				br.close();
			}
			catch (FileNotFoundException e) { e.printStackTrace(); }
			catch (IOException e) { e.printStackTrace(); }
		}
		return previous_elapsed_time;
	}
	
	/**
	 * Only the largest unit is shown in full and smaller ones as remainders: 90061 secs gives "1
	 * days 1 hrs 1 mins 1 secs", and 3725 gives "1 hrs 2 mins 5 secs".
	 */
	public static String formatTime(long secs)
	{
		long days = (secs / 86400);
		long hrs = (secs / 3600);
		long mins = (secs / 60);
		long leftover_hrs = (hrs % 24);
		long leftover_mins = (mins % 60);
		long leftover_secs = (secs % 60);
		
		if (days > 0)
			return (days + " days " + leftover_hrs + " hrs " + leftover_mins + " mins " + leftover_secs + " secs");
		else if (hrs > 0)
			return (hrs + " hrs " + leftover_mins + " mins " + leftover_secs + " secs");
		else if (mins > 0)
			return (mins + " mins " + leftover_secs + " secs");
		else
			return (secs + " secs");
	}
}
