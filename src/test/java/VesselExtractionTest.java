/*
 * Checks the vessel-growing commands on a synthetic CT stack that holds a straight tube. Each test
 * builds the stack, shows it, sets a seed through the base class and runs a command by class name.
 * It then reads the labelled result from the PortalVein or HepaticVein window, or reads the log.
 * The cases cover plain growth, a leak into a slab, a seed on the last slice, and a rectangular or
 * missing selection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Roi;

import org.junit.Test;

/** PVExtraction 80kV, PVExtraction 80kV LF, PVExtraction 120kV LF and VeinExtraction 80kV LF. */
public class VesselExtractionTest extends ImageJTestCase {

	/**
	 * Width and height of every slice; voxel (x, y) of slice z sits at index y * W + x.
	 */
	static final int W = 40;

	/** 40x40x8 stack: a tube along x (y 19..21, z 2..4) of value tube on background. */
	private short[][] tube(int tube, int background) {
		short[][] pixels = new short[8][W * W];
		for (short[] slice : pixels) java.util.Arrays.fill(slice, (short) background);
		for (int z = 2; z <= 4; z++)
			for (int y = 19; y <= 21; y++)
				for (int x = 2; x < 38; x++) pixels[z][y * W + x] = (short) tube;
		return pixels;
	}

	/** A slab (y 22..39, z 0..2) joined to the tube and touching the first slice and last row. */
	private void leak(short[][] pixels, int value) {
		// Row 22 lies just below the tube's last row, 21, and slice index 2 is shared, so the slab
		// connects to the tube there.
		for (int z = 0; z <= 2; z++)
			for (int y = 22; y < W; y++)
				for (int x = 0; x < W; x++) pixels[z][y * W + x] = (short) value;
	}

	/** Shows the stack with the seed in the tube (slice 3 is the seed's z) and runs the command. */
	private void extract(short[][] pixels, String className, String options) {
		ImagePlus imp = show("CT", pixels, W, W);
		// Slice numbers start at 1, so slice 3 is z index 2, the first plane of the tube.
		select(imp, 20, 20, 3);
		run(className, options);
	}

	private void assertTubeOnly(short[][] result) {
		// Two tube voxels far from the seed must be labelled. A background voxel on a tube slice
		// and a voxel on slice index 6, beyond the tube, must stay 0.
		assertEquals(255, result[3][20 * W + 35]);
		assertEquals(255, result[2][19 * W + 5]);
		assertEquals(0, result[3][5 * W + 5]);
		assertEquals(0, result[6][20 * W + 20]);
	}

	@Test
	public void pvExtraction80kVGrowsTheTube() {
		extract(tube(1400, 1000), "Vessel.PVExtraction_80kV", "");
		assertTubeOnly(result("PortalVein"));
	}

	@Test
	public void pvExtraction80kVTakesVoxelsDownTo1220() {
		short[][] pixels = tube(1400, 1000);
		// A voxel just below the tube with a value between tube and background; the result must
		// include it.
		pixels[3][22 * W + 20] = 1230;
		extract(pixels, "Vessel.PVExtraction_80kV", "");
		assertEquals(255, result("PortalVein")[3][22 * W + 20]);
	}

	@Test
	public void pvExtraction80kVRemovesALeakAtTheFirstSlice() {
		short[][] pixels = tube(1400, 1000);
		leak(pixels, 1300);
		extract(pixels, "Vessel.PVExtraction_80kV", "");
		assertTrue(log().contains("Error Detection"));
		short[][] result = result("PortalVein");
		assertEquals(255, result[3][20 * W + 35]);
		// The slab voxel on the first slice reads 127 here, where the 120kV LF leak test expects
		// 0.
		assertEquals(127, result[0][30 * W + 20]);
	}

	@Test
	public void pvExtraction80kVLFWritesIntoAnOpenPortalVein() {
		ImagePlus open = show("PortalVein", new short[8][W * W], W, W);
		extract(tube(200, 0), "Vessel.PVExtraction_80kV_LF", "endth=40");
		assertTrue(log().contains("endth = 40"));
		// The PortalVein window that was already open receives the result; no new window replaces
		// it.
		assertSame(open, WindowManager.getImage("PortalVein"));
		assertTubeOnly(result("PortalVein"));
	}

	@Test
	public void pvExtraction120kVLFGrowsTheTube() {
		extract(tube(200, 0), "Vessel.PVExtraction_120kV_LF", "endth=45");
		assertTrue(log().contains("endth = 45"));
		assertTubeOnly(result("PortalVein"));
	}

	@Test
	public void pvExtraction120kVLFRemovesALeakAtTheFirstSlice() {
		short[][] pixels = tube(200, 0);
		leak(pixels, 90);
		extract(pixels, "Vessel.PVExtraction_120kV_LF", "endth=45");
		assertTrue(log().contains("Error Detection"));
		short[][] result = result("PortalVein");
		assertEquals(255, result[3][20 * W + 35]);
		assertEquals(0, result[0][30 * W + 20]);
	}

	@Test
	public void veinExtraction80kVLFGrowsTheTubeIntoHepaticVein() {
		extract(tube(200, 0), "Vessel.VeinExtraction_80kV_LF", "");
		assertTubeOnly(result("HepaticVein"));
	}

	@Test
	public void aSeedOnTheLastSliceGrowsThere() {
		String[][] runs = {{"Vessel.PVExtraction_80kV", "", "1400", "1000", "PortalVein"},
				{"Vessel.PVExtraction_80kV_LF", "endth=40", "200", "0", "PortalVein"},
				{"Vessel.PVExtraction_120kV_LF", "endth=45", "200", "0", "PortalVein"},
				{"Vessel.VeinExtraction_80kV_LF", "", "200", "0", "HepaticVein"}};
		for (String[] r : runs) {
			// The tube of slices 2..4 copied into slices 5..7, the last.
			short[][] pixels = tube(Integer.parseInt(r[2]), Integer.parseInt(r[3]));
			// Cloning gives each copied slice its own array, so the slices share no storage.
			for (int z = 5; z < 8; z++) pixels[z] = pixels[3].clone();
			ImagePlus imp = show("CT", pixels, W, W);
			select(imp, 20, 20, 8);
			run(r[0], r[1]);
			assertEquals(r[0], 255, result(r[4])[7][20 * W + 35]);
			for (ImagePlus shown : new ImagePlus[] {WindowManager.getImage(r[4]), imp}) {
				// Both windows are closed so the next command in the loop starts without an
				// earlier input or result of the same title.
				shown.changes = false;
				shown.close();
			}
		}
	}

	@Test
	public void aRectangleSelectionStops() {
		ImagePlus imp = show("CT", tube(200, 0), W, W);
		imp.setSlice(3);
		// A 4x4 rectangle over the tube's centre instead of a point seed; none of the four
		// commands makes a result window for it.
		imp.setRoi(new Roi(18, 18, 4, 4));
		for (String className : new String[] {"Vessel.PVExtraction_80kV", "Vessel.PVExtraction_80kV_LF", "Vessel.PVExtraction_120kV_LF", "Vessel.VeinExtraction_80kV_LF"})
			run(className, "endth=45");
		assertEquals(null, WindowManager.getImage("PortalVein"));
		assertEquals(null, WindowManager.getImage("HepaticVein"));
	}

	@Test
	public void noSelectionStops() {
		show("CT", tube(200, 0), W, W);
		run("Vessel.PVExtraction_80kV_LF", "endth=40");
		assertTrue(log().contains("Select ROI"));
		assertEquals(null, WindowManager.getImage("PortalVein"));
	}
}
