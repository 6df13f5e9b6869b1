import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Line Filter80kV, Line Filter120kV, Tumor Extraction and Vessel Closing9 on a DICOM series. */
public class DicomCommandsTest extends ImageJTestCase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static final int W = 24, D = 8;

	short[][] pixels = new short[D][W * W];

	void fill(int value) {
		for (short[] slice : pixels) java.util.Arrays.fill(slice, (short) value);
	}

	/** A tube along x through row 12, rows 11..13 and slices 2..4. */
	void tube(int value) {
		for (int z = 2; z <= 4; z++)
			for (int y = 11; y <= 13; y++)
				for (int x = 2; x < W - 2; x++) pixels[z][y * W + x] = (short) value;
	}

	/** Writes the series, opens it as File>Import>Image Sequence does and makes it current. */
	ImagePlus open(double diameter) throws IOException {
		File dir = DicomSeries.write(folder.newFolder(), pixels, W, W, diameter);
		IJ.run("Image Sequence...", "open=[" + dir + "] sort");
		ImagePlus imp = WindowManager.getCurrentImage();
		assertEquals(D, imp.getStackSize());
		WindowManager.setTempCurrentImage(imp);
		return imp;
	}

	/** The "Line Filter" answer at the tube's centre and on the background, slice 3. */
	void assertLineFilterAnswersOnTheTube(int scale) {
		ImagePlus lf = WindowManager.getImage("Line Filter");
		assertEquals(W * scale, lf.getWidth());
		assertTrue(lf.getStack().getProcessor(4).get(12 * scale, 12 * scale) > lf.getStack().getProcessor(4).get(12 * scale, 2 * scale));
	}

	@Test
	public void lineFilter80kVResamplesAndAnswersOnTheTube() throws IOException {
		fill(1000);
		tube(1400);
		open(2 * W);
		run("MyFilter.Line_Filter80kV", "gamma12=0.5 gamma23=0.5 alpha=0.25 average=1290 sigma=70");
		assertEquals(2 * W, WindowManager.getImage("Interpolated Images").getWidth());
		assertLineFilterAnswersOnTheTube(2);
	}

	@Test
	public void lineFilter120kVAnswersOnTheTube() throws IOException {
		fill(1000);
		tube(1300);
		open(W);
		run("MyFilter.Line_Filter120kV", "gamma12=0.5 gamma23=0.5 alpha=0.25 average=1200 sigma=60");
		assertLineFilterAnswersOnTheTube(1);
	}

	@Test
	public void tumorExtractionThresholdsTheResampledStack() throws IOException {
		fill(1000);
		for (int z = 2; z <= 5; z++)
			for (int y = 8; y <= 14; y++)
				for (int x = 8; x <= 14; x++) pixels[z][y * W + x] = 1500;
		open(2 * W);
		run("MyFilter.Tumor_Extraction", "threshold=1370");
		ImagePlus tumor = WindowManager.getImage("Tumor");
		assertEquals(2 * W, tumor.getWidth());
		assertEquals(255, tumor.getStack().getProcessor(4).get(22, 22));
		assertEquals(0, tumor.getStack().getProcessor(4).get(40, 40));
	}

	@Test
	public void tumorExtractionRefusesAnInvalidNumber() throws IOException {
		open(W);
		run("MyFilter.Tumor_Extraction", "threshold=abc");
		assertTrue(log().contains("Invalid input Number"));
		assertEquals(null, WindowManager.getImage("Tumor"));
	}

	@Test
	public void vesselClosing9KeepsTheBestThreshold() throws IOException {
		tube(200);
		open(W);
		run("Vessel_Closing9", "seed=12 seed_0=12 seed_1=3");
		assertEquals(15, log().split("Th:", -1).length - 1);
		ImagePlus pv = WindowManager.getImage("PortalVein");
		assertEquals(255, pv.getStack().getProcessor(4).get(18, 12));
		assertEquals(0, pv.getStack().getProcessor(4).get(18, 4));
		assertTrue(WindowManager.getImage("Error") != null);
	}
}
