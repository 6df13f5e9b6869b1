/*
 * Each test builds a 24 by 24 by 8 volume of 16-bit values in the shared pixels array and writes
 * it as a folder of DICOM files through DicomSeries. It then opens the folder with ImageJ's Image
 * Sequence import, runs a command through ImageJTestCase.run with macro options in place of the
 * dialog, and checks result windows by title and pixel value. Because open writes whatever pixels
 * holds at that moment, fill and tube must come before it. The last tests call the interpolation,
 * Gaussian and Hessian classes directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import MyFilter.Filter;
import MyFilter.Interpolation.Interpolation;
import MyFilter.Matrix.Hessian;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Line Filter80kV, Line Filter120kV, Tumor Extraction and Vessel Closing9 on a DICOM series. */
public class DicomCommandsTest extends ImageJTestCase {

	/**
	 * Each test gets a new empty folder, so series written by earlier tests are never read again.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * W is both the width and the height; open checks that the imported stack has D slices.
	 */
	static final int W = 24, D = 8;

	/**
	 * Indexed [z][y * W + x] and zero until fill or tube writes it, so the invalid-number test
	 * opens an all-zero series.
	 */
	short[][] pixels = new short[D][W * W];

	void fill(int value) {
		for (short[] slice : pixels) java.util.Arrays.fill(slice, (short) value);
	}

	/** A tube along x through row 12, rows 11..13 and slices 2..4. */
	void tube(int value) {
		// Array slices 2..4 are ImageJ slices 3..5, so processor 4 in the assertions is the tube's
		// middle slice; x stops two columns short of each edge.
		for (int z = 2; z <= 4; z++)
			for (int y = 11; y <= 13; y++)
				for (int x = 2; x < W - 2; x++) pixels[z][y * W + x] = (short) value;
	}

	/** Writes the series, opens it as File>Import>Image Sequence does and makes it current. */
	ImagePlus open(double diameter) throws IOException {
		// The diameter becomes the series' DS header value; tests that pass 2 * W expect results
		// 48 wide, and one that passes W expects 24.
		File dir = DicomSeries.write(folder.newFolder(), pixels, W, W, diameter);
		// The files are named slice001.dcm upward, so sorting by name keeps them in z order.
		IJ.run("Image Sequence...", "open=[" + dir + "] sort");
		ImagePlus imp = WindowManager.getCurrentImage();
		assertEquals(D, imp.getStackSize());
		WindowManager.setTempCurrentImage(imp);
		return imp;
	}

	/** The "Line Filter" answer at the tube's centre and on the background, slice 3. */
	void assertLineFilterAnswersOnTheTube(int scale) {
		// With scale 2 the centre row 12 is read at 24 and the background row 2 at 4; only the
		// width is checked.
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

	/**
	 * The block at 1500 lies above the threshold and the background at 1000 below it; with x and y
	 * doubled, (22,22) reads original (11,11) inside the block and (40,40) reads (20,20) outside.
	 */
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
	public void subfoldersListedBeforeTheSlicesArePassedOver() throws IOException {
		fill(1000);
		tube(1400);
		File dir = folder.newFolder();
		// The folder lists these in no set order, so a subfolder almost always comes first.
		for (int i = 0; i < 300; i++) new File(dir, "sub" + i).mkdir();
		DicomSeries.write(dir, pixels, W, W, W);
		IJ.run("Image Sequence...", "open=[" + dir + "] sort");
		ImagePlus imp = WindowManager.getCurrentImage();
		String[][] runs = {{"MyFilter.Tumor_Extraction", "threshold=1370", "Tumor"},
				{"MyFilter.Line_Filter80kV", "gamma12=0.5 gamma23=0.5 alpha=0.25 average=1290 sigma=70", "Line Filter"},
				{"MyFilter.Line_Filter120kV", "gamma12=0.5 gamma23=0.5 alpha=0.25 average=1200 sigma=60", "Line Filter"},
				{"Vessel_Closing9", "seed=12 seed_0=12 seed_1=3", "PortalVein"}};
		for (String[] r : runs) {
			// Reset before each command, since a command can leave its result window as the
			// current image.
			WindowManager.setTempCurrentImage(imp);
			run(r[0], r[1]);
			ImagePlus result = WindowManager.getImage(r[2]);
			assertTrue(r[0], result != null);
			// Both line filters name their result "Line Filter", so the first is closed before the
			// second runs; otherwise getImage could return the earlier window.
			result.close();
		}
	}

	@Test
	public void interpolationBlendsUnsignedValuesFromTheFirstSlice() {
		ImageStack in = new ImageStack(2, 1);
		// 34000 does not fit a signed short and is stored negative, so the midpoint of 32000 and
		// 34000 comes out as 33000 only when the pixels are read as unsigned.
		in.addSlice("", new short[] {(short) 32000, (short) 34000});
		in.addSlice("", new short[] {(short) 34000, (short) 34000});
		// Twice the size in x and z: the second column and the second slice lie halfway.
		ImageStack out = new ImageStack(4, 1);
		new Interpolation().Interpolation2(in, out, 2, 1, 2, 2, 1, 2);
		assertEquals(33000, out.getProcessor(1).get(1, 0));
		assertEquals(33000, out.getProcessor(2).get(0, 0));
		out = new ImageStack(2, 1);
		new Interpolation().Interpolation(in, out, 1, 2, 2, 1, 2);
		assertEquals(33000, out.getProcessor(2).get(0, 0));
	}

	@Test
	public void rangedGaussianLeavesVoxelsPastTheRangeEnd() {
		short[][] in = new short[3][10 * 10], out = new short[3][10 * 10];
		for (short[] slice : in) java.util.Arrays.fill(slice, (short) 100);
		// The spike sits at x 7, past the first range, which ends at 5; the test expects out to
		// hold it as 1000, not smoothed.
		in[1][5 * 10 + 7] = 1000;
		new Filter().Gaussian3D(in, out, 10, 10, 3, 1.0, 0, 5, 0, 10, 0, 3);
		assertEquals(1000, out[1][5 * 10 + 7]);
	}

	@Test
	public void hessianOfAFlatRegionGivesProbability0() {
		short[][] flat = new short[3][3 * 3];
		for (short[] slice : flat) java.util.Arrays.fill(slice, (short) 100);
		Hessian hessian = new Hessian();
		hessian.SetProbabilityParam(0.5, 0.5, 0.25);
		// A constant 3 by 3 by 3 block has every second difference equal to 0, and the probability
		// is expected to be exactly 0.
		hessian.CalcHessian(flat, 3, 1, 1, 1);
		assertEquals(0.0, hessian.CalcProbability(), 0.0);
	}

	@Test
	public void tumorExtractionRefusesAnInvalidNumber() throws IOException {
		open(W);
		run("MyFilter.Tumor_Extraction", "threshold=abc");
		// The bad number must be reported in the log, and no "Tumor" window may appear.
		assertTrue(log().contains("Invalid input Number"));
		assertEquals(null, WindowManager.getImage("Tumor"));
	}

	@Test
	public void vesselClosing9KeepsTheBestThreshold() throws IOException {
		tube(200);
		open(W);
		run("Vessel_Closing9", "seed=12 seed_0=12 seed_1=3");
		// Splitting with limit -1 keeps trailing empty parts, so the part count less one equals
		// the number of "Th:" occurrences.
		assertEquals(15, log().split("Th:", -1).length - 1);
		ImagePlus pv = WindowManager.getImage("PortalVein");
		// (18,12) lies on the tube's centre row, and (18,4) on background.
		assertEquals(255, pv.getStack().getProcessor(4).get(18, 12));
		assertEquals(0, pv.getStack().getProcessor(4).get(18, 4));
		assertTrue(WindowManager.getImage("Error") != null);
	}
}
