/*
 * Runs the DWT and distance-transform commands on small synthetic stacks and checks selected
 * output pixels. Each test builds pixel arrays, shows them through the base class and runs a
 * command by class name with its options. It then reads the result window by title, so the command
 * must name that window exactly as asserted.
 */
import static org.junit.Assert.assertEquals;

import ij.ImageStack;
import ij.WindowManager;

import org.junit.Test;

/** DWT, DistTransformTest and DistTransformTest 16. */
public class StackFiltersTest extends ImageJTestCase {

	/** One 8x4 slice whose rows are pairs (100, 104). */
	private short[][] pairs() {
		short[][] pixels = new short[1][8 * 4];
		// Even indices get 100 and odd ones 104, and the width 8 is even, so every row starts with
		// 100 and each pair averages to 102.
		for (int i = 0; i < pixels[0].length; i++) pixels[0][i] = (short) (i % 2 == 0 ? 100 : 104);
		return pixels;
	}

	@Test
	public void dwtOneLevelGivesApproximationAndDetail() {
		short[][] input = pairs();
		show("Input", input, 8, 4);
		run("MyFilter.DWT_", "loop=1");
		short[] out = result("Output Image")[0];
		assertEquals(102, out[0]);
		assertEquals(102, out[8 + 3]);
		assertEquals(1152, out[4]);
		assertEquals(104, input[0][1]);
	}

	@Test
	public void dwtTwoLevelsTransformTheApproximationAgain() {
		show("Input", pairs(), 8, 4);
		run("MyFilter.DWT_", "loop=2");
		short[] out = result("Output Image")[0];
		assertEquals(102, out[0]);
		assertEquals(1150, out[2]);
		assertEquals(1152, out[4]);
	}

	@Test
	public void dwtRefusesAn8BitStack() {
		show("Input", new byte[][] {new byte[8 * 4]}, 8, 4);
		run("MyFilter.DWT_", "loop=1");
		assertEquals(null, WindowManager.getImage("Output Image"));
	}

	private void cube(Object[] pixels, int value) {
		// Indices 2..6 on each axis make a 5x5x5 cube in a 9x9x9 stack, with a two-voxel
		// background border around it.
		for (int z = 2; z < 7; z++)
			for (int y = 2; y < 7; y++)
				for (int x = 2; x < 7; x++) {
					if (pixels instanceof short[][]) ((short[][]) pixels)[z][y * 9 + x] = (short) value;
					else ((byte[][]) pixels)[z][y * 9 + x] = (byte) value;
				}
	}

	private void assertDistances(int face, int centre, int background) {
		ImageStack out = WindowManager.getImage("DistTransform").getStack();
		// Slice 5 is the middle plane, z index 4; x=2 lies on a cube face (distance 1) and x=4 at
		// its centre, three voxels in.
		assertEquals(face, out.getProcessor(5).get(2, 4));
		assertEquals(centre, out.getProcessor(5).get(4, 4));
		assertEquals(background, out.getProcessor(1).get(0, 0));
	}

	@Test
	public void distanceTransform8Bit() {
		byte[][] pixels = new byte[9][81];
		cube(pixels, 255);
		show("Cube", pixels, 9, 9);
		run("MyFilter.DistTransformTest_", "");
		assertDistances(1, 3, 0);
	}

	@Test
	public void distanceTransform16Bit() {
		short[][] pixels = new short[9][81];
		cube(pixels, 1000);
		show("Cube", pixels, 9, 9);
		run("MyFilter.DistTransformTest_16", "");
		assertDistances(1, 3, 0);
	}
}
