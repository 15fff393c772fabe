package manga;

import common.utils.ExternalCommand;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Made-up pages and settings for the tests, and the start run as a user runs it.
 */
public class Samples {
	public static final int PLAIN = 0, GUTTER = 1, HATCHED = 2;
	
	/**
	 * A grey page: PLAIN is one dark block, GUTTER a dark and a lighter block with a white column down the
	 * middle,
	 * HATCHED diagonal lines with no gutter.
	 */
	public static File page(File file, int width, int height, int kind) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.DARK_GRAY);
		if (kind == HATCHED) {
			// Starting at -height makes the 45-degree lines, 8 px apart, also cover the lower-left
			// corner.
			for (int x = -height; x < width; x += 8) {
				g.drawLine(x, 0, x + height, height);
			}
		} else if (kind == GUTTER) {
			// Width 200 gives blocks at 10 to 80 and 120 to 190, leaving a 40 px white column.
			g.fillRect(10, 10, width / 2 - 30, height - 20);
			g.setColor(Color.GRAY);
			g.fillRect(width / 2 + 20, 10, width / 2 - 30, height - 20);
		} else {
			g.fillRect(10, 10, width - 20, height - 20);
		}
		file.getParentFile().mkdirs();
		// The extension picks the ImageIO format.
		ImageIO.write(image, file.getName().substring(file.getName().lastIndexOf('.') + 1), file);
		return file;
	}
	
	/**
	 * Writes folder/Canti.properties from the bundled defaults of the device, with the changes
	 * ("key = value") after them.
	 */
	public static File settings(File folder, String device, String... changes) throws IOException {
		File properties_file = new File(folder, "Canti.properties");
		InputStream is = Samples.class.getResourceAsStream("/manga/props/props_" + device + ".properties");
		Files.write(properties_file.toPath(), is.readAllBytes());
		is.close();
		// Append mode puts the changes after the defaults, so a repeated key takes the later value
		// when Properties loads the file.
		FileWriter fw = new FileWriter(properties_file, true);
		fw.write("image_magick_dir = /usr/bin/\n");
		for (int i = 0; i < changes.length; i++) {
			fw.write(changes[i] + "\n");
		}
		fw.close();
		return properties_file;
	}
	
	/**
	 * Runs "java manga.Canti args" on the built classes in the folder; returns what it printed.
	 */
	public static String run(File folder, String... args) throws Exception {
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		// Made absolute because the child runs in folder, not in the directory the tests start in.
		command[2] = new File("target/classes").getAbsolutePath();
		command[3] = "manga.Canti";
		System.arraycopy(args, 0, command, 4, args.length);
		Process process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe, and the
		// stream also carries standard error.
		String output = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return output;
	}
	
	/**
	 * What a command printed on standard output, such as bsdtar -tf or identify.
	 */
	public static String command(String... command) throws IOException {
		ExternalCommand ec = new ExternalCommand();
		ec.runCommand(command);
		return ec.getInput();
	}
}
