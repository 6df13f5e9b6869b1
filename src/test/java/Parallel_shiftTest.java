/*
 * Runs Parallel_shift on a two-slice 10 by 8 stack, checks that pixels move by the given offsets,
 * that uncovered pixels become zero and that only one result window is added, and checks that a
 * non-numeric offset is refused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.WindowManager;

import org.junit.Test;

public class Parallel_shiftTest extends ImageJTestCase {

	@Test
	public void shiftsEverySliceAndLeavesUncoveredPixelsZero() {
		short[][] pixels = new short[2][10 * 8];
		pixels[1][2 * 10 + 1] = 500;
		pixels[1][0] = 7;
		show("Input", pixels, 10, 8);
		run("Parallel_shift", "x=3 y=2");
		short[][] shifted = result("Shifted Image");
		assertEquals(2, WindowManager.getImageCount());
		// The value at (1,2) moves by (3,2) to (4,4), and the 7 at (0,0) moves to (3,2).
		assertEquals(500, shifted[1][4 * 10 + 4]);
		assertEquals(7, shifted[1][2 * 10 + 3]);
		assertEquals(0, shifted[1][0]);
		assertEquals(0, shifted[1][2 * 10 + 1]);
	}

	@Test
	public void invalidNumberStops() {
		show("Input", new short[2][10 * 8], 10, 8);
		run("Parallel_shift", "x=abc y=2");
		assertTrue(log().contains("Invalid input Number"));
	}
}
