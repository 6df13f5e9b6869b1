import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.WindowManager;
import ij.gui.PointRoi;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;

/**
 * Runs commands as a user does in ImageJ: shown images, IJ.runPlugIn with the dialog values as
 * macro options. With no ImageJ window, IJ.log and message boxes go to System.out, which is
 * captured as the log.
 */
public abstract class ImageJTestCase {

	private PrintStream console;
	private ByteArrayOutputStream out;
	protected Throwable thrown;

	@Before
	public void captureLog() {
		console = System.out;
		out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		IJ.setExceptionHandler(e -> thrown = e);
	}

	@After
	public void closeAll() {
		System.setOut(console);
		IJ.setExceptionHandler(null);
		int[] ids = WindowManager.getIDList();
		if (ids != null) {
			for (int id : ids) {
				ImagePlus imp = WindowManager.getImage(id);
				imp.changes = false;
				imp.close();
			}
		}
		WindowManager.setTempCurrentImage(null);
		assertNull("exception in the command", thrown);
	}

	protected String log() {
		return out.toString();
	}

	/** A 16-bit (short[][]) or 8-bit stack, shown and made current; pixels[z][y*w+x]. */
	protected ImagePlus show(String title, Object[] pixels, int w, int h) {
		ImageStack stack = new ImageStack(w, h);
		for (Object slice : pixels) stack.addSlice("", slice);
		ImagePlus imp = new ImagePlus(title, stack);
		imp.show();
		WindowManager.setTempCurrentImage(imp);
		return imp;
	}

	/** Point selection at (x, y) on slice z (1-based). */
	protected void select(ImagePlus imp, int x, int y, int z) {
		imp.setSlice(z);
		imp.setRoi(new PointRoi(x, y));
		WindowManager.setTempCurrentImage(imp);
	}

	protected void run(String className, String options) {
		// ImageJ hands macro options only to threads named as its macro runner names them.
		Thread.currentThread().setName("Run$_test");
		Macro.setOptions(Thread.currentThread(), options);
		try {
			IJ.runPlugIn(className, "");
		} finally {
			Macro.setOptions(Thread.currentThread(), null);
		}
	}

	protected short[][] result(String title) {
		ImagePlus imp = WindowManager.getImage(title);
		assertNotNull("no window " + title, imp);
		short[][] pixels = new short[imp.getStackSize()][];
		for (int z = 0; z < pixels.length; z++) pixels[z] = (short[]) imp.getStack().getPixels(z + 1);
		return pixels;
	}
}
