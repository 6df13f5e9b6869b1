/*
 * Drives Select_Seed_Voxels and its RemoveTumor variant by sending mouse clicks to the shown
 * image's canvas. The shift, ctrl and alt clicks at fixed positions produce the seed, removal and
 * end-of-set steps that the log lines and the Portal_Vein and Hepatic_Vein windows are then
 * checked for. The pixels field is shared: tube writes into it, and start must come after, since
 * it shows the array as "CT". Other tests add a tumor mask, a leaking slab or a larger volume
 * shown directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.ImageCanvas;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.Test;

/** Select Seed Voxels and Select Seed Voxels RemoveTumor, driven by clicks on the canvas. */
public class SelectSeedVoxelsTest extends ImageJTestCase {

	/**
	 * Passed as MouseEvent modifiers to pick the kind of click.
	 */
	static final int W = 40, SHIFT = InputEvent.SHIFT_MASK, CTRL = InputEvent.CTRL_MASK, ALT = InputEvent.ALT_MASK;

	short[][] pixels = new short[8][W * W];
	ImagePlus image;

	/** A tube along x through row yc, rows yc-1..yc+1 and slices 2..4. */
	void tube(int yc, int value) {
		// Array slices 2..4, x from 2 to 37; start shows slice 3, which is z 2, on the tube.
		for (int z = 2; z <= 4; z++)
			for (int y = yc - 1; y <= yc + 1; y++)
				for (int x = 2; x < 38; x++) pixels[z][y * W + x] = (short) value;
	}

	/** Shows the stack at slice 3 and starts the command on it. */
	void start(String className) {
		image = show("CT", pixels, W, W);
		image.setSlice(3);
		run(className, "");
	}

	void click(int modifiers, int x, int y) {
		ImageCanvas canvas = image.getCanvas();
		// screenX and screenY turn image coordinates into canvas coordinates, so the event lands
		// on the intended pixel at any zoom.
		canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
				modifiers, canvas.screenX(x), canvas.screenY(y), 1, false));
	}

	/** Portal seed on the tube at row 10, hepatic seed on the tube at row 30, then growing. */
	void growTwoTubes() {
		click(SHIFT, 20, 10);
		// The ctrl clicks fall on background at (0,0); the tests use them only to close the portal
		// set and then the hepatic set.
		click(CTRL, 0, 0);
		click(SHIFT, 20, 30);
		click(CTRL, 0, 0);
	}

	@Test
	public void selectSeedVoxelsGrowsEachTubeIntoItsWindow() {
		tube(10, 200);
		tube(30, 200);
		start("Vessel.Select_Seed_Voxels");
		growTwoTubes();
		short[][] pv = result("Portal_Vein"), hv = result("Hepatic_Vein");
		assertEquals(255, pv[3][10 * W + 30]);
		assertEquals(0, pv[3][30 * W + 30]);
		assertEquals(255, hv[3][30 * W + 30]);
		assertEquals(0, hv[3][10 * W + 30]);
		// (20,20) lies on background halfway between the two tubes.
		assertEquals(0, pv[3][20 * W + 20]);
	}

	@Test
	public void removeTumorKeepsTheDilatedTumorOut() {
		tube(10, 200);
		tube(30, 200);
		short[][] tumor = new short[8][W * W];
		// One tumor voxel sits on each tube, in array slice 3: (30,10) on the portal one and
		// (10,30) on the hepatic one.
		tumor[3][10 * W + 30] = 255;
		tumor[3][30 * W + 10] = 255;
		show("Tumor", tumor, W, W);
		start("Vessel.Select_Seed_Voxels_RemoveTumor");
		growTwoTubes();
		assertTrue(log().contains("Found TumorImg"));
		short[][] pv = result("Portal_Vein"), hv = result("Hepatic_Vein");
		// Column 20 lies ten voxels from either tumor voxel, beyond the dilated mask.
		assertEquals(255, pv[3][10 * W + 20]);
		assertEquals(255, hv[3][30 * W + 20]);
		// Dilated three times, the mask reaches 3 voxels from each tumor voxel.
		assertEquals(0, pv[3][10 * W + 28]);
		assertEquals(0, hv[3][30 * W + 12]);
	}

	@Test
	public void removeTumorFallsBackWithoutATumorImage() {
		tube(10, 200);
		tube(30, 200);
		// No "Tumor" window is shown, so the variant must still grow both veins.
		start("Vessel.Select_Seed_Voxels_RemoveTumor");
		growTwoTubes();
		assertTrue(log().contains("Not Found TumorImg"));
		assertEquals(255, result("Portal_Vein")[3][10 * W + 30]);
	}

	@Test
	public void altClickRemovesTheLastSeed() {
		tube(10, 200);
		tube(20, 200);
		tube(30, 200);
		start("Vessel.Select_Seed_Voxels");
		click(SHIFT, 20, 10);
		click(SHIFT, 20, 20);
		// The removal takes the row-20 seed, the one added last, and logs it in Point3D's "( x , y
		// , z )" form.
		click(ALT, 0, 0);
		click(CTRL, 0, 0);
		click(SHIFT, 20, 30);
		click(CTRL, 0, 0);
		assertTrue(log().contains("Remove PV Seeds:( 20 , 20 , 2 )"));
		short[][] pv = result("Portal_Vein");
		assertEquals(255, pv[3][10 * W + 30]);
		// The row-20 tube was never seeded after the removal, so the portal result stays empty
		// there.
		assertEquals(0, pv[3][20 * W + 30]);
	}

	@Test
	public void seedsOnTheLastSlice() {
		tube(10, 200);
		tube(30, 200);
		// The hepatic tube goes on through slices 5..7, the last.
		for (int z = 5; z < 8; z++) System.arraycopy(pixels[3], 29 * W, pixels[z], 29 * W, 3 * W);
		for (String className : new String[] {"Vessel.Select_Seed_Voxels", "Vessel.Select_Seed_Voxels_RemoveTumor"}) {
			start(className);
			// Slice 8 is the last slice, z 7, so both seeds are placed with it showing.
			image.setSlice(8);
			click(SHIFT, 20, 10);
			click(CTRL, 0, 0);
			click(SHIFT, 20, 30);
			click(CTRL, 0, 0);
			assertEquals(className, 255, result("Portal_Vein")[3][10 * W + 30]);
			assertEquals(className, 255, result("Hepatic_Vein")[7][30 * W + 30]);
			// All three windows are closed so that the second class starts on a fresh "CT" and
			// getImage finds only its own results.
			for (String title : new String[] {"Portal_Vein", "Hepatic_Vein", "CT"}) WindowManager.getImage(title).close();
		}
	}

	@Test
	public void ctrlClickWithoutSeedStaysOnPortalSeeds() {
		start("Vessel.Select_Seed_Voxels");
		click(CTRL, 0, 0);
		assertTrue(log().contains("Please Select PV Seed"));
		click(SHIFT, 5, 6);
		// After the refused ctrl click the command is still taking portal seeds: (5,6) on slice 3
		// logs as z 2.
		assertTrue(log().contains("Add PV Seeds:5,6,2"));
	}

	@Test
	public void secondStartOnTheSameImageIsRefused() {
		start("Vessel.Select_Seed_Voxels");
		run("Vessel.Select_Seed_Voxels", "");
		assertTrue(log().contains("Already listening to this image"));
	}

	@Test
	public void aLeakTouchingTheFirstSliceIsRemoved() {
		tube(10, 200);
		// Covers rows 1..3 as the second seed's tube; the slab starts at row 12, next to the
		// portal tube's row 11 in slice 2.
		tube(2, 200);
		// A slab of 60 joined to the portal tube, through slices 0..2 and down to the last row.
		for (int z = 0; z <= 2; z++)
			for (int i = 12 * W; i < W * W; i++) pixels[z][i] = 60;
		start("Vessel.Select_Seed_Voxels");
		click(SHIFT, 20, 10);
		click(CTRL, 0, 0);
		click(SHIFT, 20, 2);
		click(CTRL, 0, 0);
		short[][] pv = result("Portal_Vein");
		assertEquals(255, pv[3][10 * W + 20]);
		// Row 30 of slice 0 lies inside the slab, which must not remain in the portal result.
		assertEquals(0, pv[0][30 * W + 20]);
	}

	@Test
	public void removeTumorRollsBackAWholeLeakAtTheBorder() {
		// A slab of 60 filling slices 1-4 (57,600 voxels, above RemoveTh) joins the portal tube.
		int n = 120;
		short[][] ct = new short[10][n * n], tumor = new short[10][n * n];
		for (int z = 0; z < 10; z++)
			for (int y = 0; y < n; y++)
				for (int x = 0; x < n; x++) {
					int i = y * n + x, p = (x - 30) * (x - 30) + (y - 60) * (y - 60), h = (x - 90) * (x - 90) + (y - 60) * (y - 60);
					// Portal disc at (30,60) of radius 2 in every slice, hepatic disc at (90,60)
					// in slices 5..9, 60 in slices 0..3, 20 elsewhere.
					ct[z][i] = (short) (p <= 4 ? 90 : z >= 5 && h <= 4 ? 85 : z < 4 ? 60 : 20);
				}
		show("Tumor", tumor, n, n);
		image = show("CT", ct, n, n);
		// Slice 7 is z 6, where both discs are present.
		image.setSlice(7);
		run("Vessel.Select_Seed_Voxels_RemoveTumor", "");
		click(SHIFT, 30, 60);
		click(CTRL, 0, 0);
		click(SHIFT, 90, 60);
		click(CTRL, 0, 0);
		short[][] pv = result("Portal_Vein");
		int kept = 0;
		for (int z = 0; z < 4; z++)
			for (short v : pv[z]) if (v != 0) kept++;
		// A radius-2 disc holds 13 voxels, 1 + 4 + 4 + 4, so 52 is the portal disc alone in four
		// slices, with the whole slab removed.
		assertEquals(52, kept);
		// The hepatic seed at (90,60) must still grow into array slice 7.
		assertEquals(255, result("Hepatic_Vein")[7][60 * n + 90]);
	}
}
