/*
 * Draws a 48 by 48 by 30 vessel of 200-valued discs into the shared line array, shows it with a
 * tumor mask and runs ROI_Based_RegionGrowing from a point selection. The tests check the PV, ROI
 * and CrossSection windows and the log: both branches grown, nothing grown above the root, tumor
 * voxels excluded, roots on the last slice refused, and size and selection errors.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import SolvaZo.Voxel.Voxel;

import ij.ImagePlus;

import org.junit.Test;

/** ROI Based RegionGrowing. */
public class ROIBasedRegionGrowingTest extends ImageJTestCase {

	static final int W = 48, D = 30;

	short[][] line = new short[D][W * W];
	short[][] tumor = new short[D][W * W];

	/** A disc of radius r, value 200, centred on (cx, cy) in slice z. */
	void disc(int cx, int cy, int z, int r) {
		// Nothing is clipped, so callers keep every disc inside the image; the farthest branch
		// disc, centre 37 with radius 2, ends at x 39.
		for (int y = cy - r; y <= cy + r; y++)
			for (int x = cx - r; x <= cx + r; x++)
				if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r) line[z][y * W + x] = 200;
	}

	/** A trunk along z at (16,24) from slice 26 down to 0, and from slice 14 a branch bending to +x. */
	void vessel() {
		for (int z = 0; z <= 26; z++) disc(16, 24, z, 3);
		// Integer division places the branch centre: z 14 gives 16, on the trunk; z 2 gives 16 +
		// 18 = 34; z 1 gives 35; z 0 gives 37.
		for (int z = 0; z <= 14; z++) disc(16 + (14 - z) * 3 / 2, 24, z, 2);
	}

	/**
	 * Counts non-zero voxels of slice z in columns x0..x1 over every row.
	 */
	int count(short[][] image, int z, int x0, int x1) {
		int n = 0;
		for (int y = 0; y < W; y++)
			for (int x = x0; x <= x1; x++) if (image[z][y * W + x] != 0) n++;
		return n;
	}

	/** Shows both images, selects the root (16,24) on slice 25 (z 24) of the line-filter image and runs. */
	void grow() {
		ImagePlus img = show("Line Filter", line, W, W);
		show("Tumor", tumor, W, W);
		// Slice 25 is z 24, two slices below the trunk's top at 26.
		select(img, 16, 24, 25);
		run("SolvaZo.ROI_Based_RegionGrowing", "linefilterimg=[Line Filter] tumorimg=Tumor");
	}

	@Test
	public void growsThroughTheRoisIntoBothBranches() {
		vessel();
		grow();
		short[][] pv = result("PV"), roi = result("ROI");
		result("CrossSection");
		// At z 2 the trunk spans x 13..19 and the branch x 32..36, so these two counts compare
		// each branch as a whole.
		assertEquals(count(line, 2, 0, 20), count(pv, 2, 0, 20));
		assertEquals(count(line, 2, 21, W - 1), count(pv, 2, 21, W - 1));
		assertEquals(0, count(pv, 26, 0, W - 1));
		assertEquals(255, roi[2][24 * W + 16]);
		// z 1 is where the branch centre sits at x 35.
		assertEquals(255, roi[1][24 * W + 35]);
		// Past the fork the larger cross section, the trunk's, is grown first.
		assertTrue(log().contains("ROI 3( 17,24,9 )"));
	}

	@Test
	public void keepsTheTumorOut() {
		vessel();
		// The block sits on the branch path: its centre is at x 28, 26 and 25 in slices 6, 7 and
		// 8.
		for (int z = 6; z <= 8; z++)
			for (int y = 22; y <= 26; y++)
				for (int x = 24; x <= 28; x++) tumor[z][y * W + x] = 255;
		grow();
		assertTrue(log().contains("Found Tumor"));
		short[][] pv = result("PV");
		assertEquals(count(line, 2, 0, 20), count(pv, 2, 0, 20));
		for (int z = 6; z <= 8; z++) assertEquals(0, count(pv, z, 24, 28));
	}

	@Test
	public void aRootNextToTheLastSliceGrowsAndOneOnItIsRefused() {
		for (int z = 0; z < D; z++) disc(16, 24, z, 3);
		ImagePlus img = show("Line Filter", line, W, W);
		show("Tumor", tumor, W, W);
		// Slice D is the last slice, where the root is refused.
		select(img, 16, 24, D);
		run("SolvaZo.ROI_Based_RegionGrowing", "linefilterimg=[Line Filter] tumorimg=Tumor");
		assertTrue(log().contains("Select ROI before the last slice"));
		select(img, 16, 24, D - 1);
		run("SolvaZo.ROI_Based_RegionGrowing", "linefilterimg=[Line Filter] tumorimg=Tumor");
		// Slice D - 1 is z D - 2, which the log reports as the root.
		assertTrue(log().contains("root coordinate(16,24," + (D - 2) + ")"));
		assertEquals(count(line, 2, 0, W - 1), count(result("PV"), 2, 0, W - 1));
	}

	@Test
	public void distanceBetweenSkewLines() {
		// The x axis, and a line along y through (0,0,5).
		assertEquals(5f, Voxel.Distance_2line(new Voxel((short) 0, (short) 0, (short) 0), new Voxel((short) 1, (short) 0, (short) 0),
				new Voxel((short) 0, (short) 0, (short) 5), new Voxel((short) 0, (short) 1, (short) 5)), 1e-6f);
	}

	@Test
	public void errorPaths() {
		ImagePlus img = show("Line Filter", line, W, W);
		run("SolvaZo.ROI_Based_RegionGrowing", "");
		assertTrue(log().contains("You need at least two images."));
		// One slice short of the line-filter image, so the sizes differ.
		show("Tumor", new short[D - 1][W * W], W, W);
		run("SolvaZo.ROI_Based_RegionGrowing", "linefilterimg=[Line Filter] tumorimg=Tumor");
		assertTrue(log().contains("The sizes of two Images are different."));
		show("Tumor 2", tumor, W, W);
		// The sizes now match, but no selection was set on the line-filter image.
		run("SolvaZo.ROI_Based_RegionGrowing", "linefilterimg=[Line Filter] tumorimg=[Tumor 2]");
		assertTrue(log().contains("Select ROI"));
	}
}
