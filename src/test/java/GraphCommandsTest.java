import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Graph.Graph_2;
import Graph.MultiGraph;
import Graph.Point3D;

import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Roi;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** Graph CutEdge1, Tumor Pass, Tumor Pass2 and Graph_2.CutBendedEdge. */
public class GraphCommandsTest extends ImageJTestCase {

	static final int W = 32, D = 5;

	short[][] skeleton = new short[D][W * W];
	short[][] dist = new short[D][W * W];

	/** Skeleton voxels in slice z along straight or 45-degree runs through the points, distance r. */
	void path(int z, int r, int... xy) {
		for (int p = 2; p < xy.length; p += 2) {
			int x0 = xy[p - 2], y0 = xy[p - 1], x1 = xy[p], y1 = xy[p + 1];
			int n = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
			for (int i = 0; i <= n; i++) {
				int x = x0 + Integer.signum(x1 - x0) * i, y = y0 + Integer.signum(y1 - y0) * i;
				skeleton[z][y * W + x] = 255;
				dist[z][y * W + x] = (short) r;
			}
		}
	}

	/** Shows skeleton and distance map, the root selected on the skeleton, and runs a command. */
	ImagePlus runOn(String className, String options, int rx, int ry, int rslice, short[][]... more) {
		ImagePlus skel = show("Skeleton", skeleton, W, W);
		show("Dist", dist, W, W);
		for (int i = 0; i < more.length; i++) show("Tumor", more[i], W, W);
		select(skel, rx, ry, rslice);
		run(className, options);
		return skel;
	}

	/** Stem from the root (10,20) up to a junction at (10,10), arms to the leaves (7,10) and (13,10). */
	void tShape() {
		path(2, 2, 10, 20, 10, 10);
		path(2, 2, 7, 10, 13, 10);
	}

	/** A tumor blob at x 20..22, y 9..11 of slice 2: 7 voxels from the leaf (13,10), 13 from (7,10). */
	short[][] tumor() {
		short[][] tumor = new short[D][W * W];
		for (int y = 9; y <= 11; y++)
			for (int x = 20; x <= 22; x++) tumor[2][y * W + x] = 255;
		return tumor;
	}

	/** The DFS log field (tab separated) of the first edge line starting with prefix. */
	String field(String prefix, int index) {
		for (String line : log().split("\n"))
			if (line.startsWith(prefix)) return line.split("\t")[index];
		throw new AssertionError("no line " + prefix);
	}

	@Test
	public void cutEdge1ShowsTheTreeAndAveragesTheLeafLengths() {
		tShape();
		runOn("Graph_CutEdge1_", "skeletonimage=Skeleton distimage=Dist", 10, 20, 3);
		short[][] tree = result("Tree");
		assertEquals(255, tree[2][15 * W + 10]);
		assertEquals(255, tree[2][10 * W + 8]);
		assertEquals(255, tree[2][10 * W + 12]);
		assertEquals(0, tree[2][25 * W + 25]);
		result("RemovedTree");
		assertTrue(log().contains("root coordinate(10,20,2)"));
		// Both leaves lie 13 from the root: the stem is 10 long, each arm 3.
		assertTrue(log().contains("Average Total Length\t13.0"));
	}

	@Test
	public void cutEdge1TakesASkeletonRunningThroughFirstAndLastSlice() {
		for (int z = 0; z < D; z++) path(z, 2, 5, 5, 5, 5);
		runOn("Graph_CutEdge1_", "skeletonimage=Skeleton distimage=Dist", 5, 5, 1);
		assertEquals(255, result("Tree")[2][5 * W + 5]);
	}

	@Test
	public void aRectangleSelectionIsNoRoot() {
		tShape();
		path(2, 2, 0, 0, 3, 0);
		ImagePlus skel = show("Skeleton", skeleton, W, W);
		show("Dist", dist, W, W);
		skel.setSlice(3);
		skel.setRoi(new Roi(8, 18, 4, 4));
		run("Graph_CutEdge1_", "skeletonimage=Skeleton distimage=Dist");
		assertTrue(log().contains("Select ROI"));
		assertEquals(null, WindowManager.getImage("Tree"));
	}

	@Test
	public void multiGraphTracesAPathIntoTheLastSlice() {
		for (int z = 0; z < D; z++) path(z, 2, 5, 5, 5, 5);
		new MultiGraph(skeleton, W, W, D, new ArrayList<Point3D>(Arrays.asList(new Point3D(5, 5, 0))));
	}

	@Test
	public void edgeRadiusAveragesEveryVoxelOfThePath() {
		path(2, 4, 5, 5, 5, 5);
		path(2, 2, 6, 5, 6, 5);
		path(2, 5, 7, 5, 7, 5);
		runOn("Graph_CutEdge1_", "skeletonimage=Skeleton distimage=Dist", 5, 5, 3);
		// (4 + 2 + 5) / 3
		assertEquals(11f / 3, Float.parseFloat(field("node:( 5 , 5 , 2 )\t0\t", 8)), 1e-5);
	}

	@Test
	public void edgeWeightLooksAtTheNeighboursOfEachEnd() {
		// Edge (10,10)-(14,10) of length 4. (10,10) branches to (25,2) and (25,18), (14,10) up
		// and down to (14,5) and (14,15), each 5 long. The weight is 100 * sqrt((5 - 4) / 5).
		path(2, 2, 10, 10, 13, 10);
		path(2, 2, 10, 10, 10, 3, 11, 2, 25, 2);
		path(2, 2, 10, 10, 10, 17, 11, 18, 25, 18);
		path(2, 2, 14, 5, 14, 15);
		runOn("Graph_CutEdge1_", "skeletonimage=Skeleton distimage=Dist", 25, 2, 3);
		assertEquals(44.72136, Float.parseFloat(field("node:( 10 , 10 , 2 )\t1\t10\t10\t2\t1\t4.0", 10)), 1e-4);
	}

	@Test
	public void tumorPassLeadsToTheLeafNearestTheTumor() {
		tShape();
		runOn("Tumor_Pass", "skeletonimage=Skeleton distimage=Dist tumorimage=Tumor", 10, 20, 3, tumor());
		short[][] pass = result("Tumor_Pass");
		assertEquals(255, pass[2][15 * W + 10]);
		assertEquals(255, pass[2][10 * W + 12]);
		assertEquals(0, pass[2][10 * W + 8]);
	}

	@Test
	public void tumorPass2LeadsToEveryLeafWithinTheMargin() {
		tShape();
		runOn("Tumor_Pass2", "skeletonimage=Skeleton distimage=Dist tumorimage=Tumor margin[mm]=10", 10, 20, 3, tumor());
		short[][] pass = result("Tumor_Pass");
		assertEquals(255, pass[2][10 * W + 12]);
		assertEquals(0, pass[2][10 * W + 8]);
		WindowManager.getImage("Tumor_Pass").close();
		run("Tumor_Pass2", "skeletonimage=Skeleton distimage=Dist tumorimage=Tumor margin[mm]=20");
		pass = result("Tumor_Pass");
		assertEquals(255, pass[2][10 * W + 12]);
		assertEquals(255, pass[2][10 * W + 8]);
	}

	/** Builds the graph as the commands do, root at (1,3), and shows CutEdge. */
	short[][] cutBendedEdge() {
		Graph_2 graph = new Graph_2(skeleton, dist, W, W, D, 1, 3, 2);
		graph.Dijkstra(false);
		graph.CutBendedEdge();
		return result("CutEdge");
	}

	@Test
	public void cutBendedEdgeMarksAStep() {
		path(2, 2, 1, 3, 17, 3, 18, 4, 18, 12, 19, 13, 30, 13);
		assertEquals(255, cutBendedEdge()[2][8 * W + 18]);
	}

	@Test
	public void cutBendedEdgeTakesAnEdgeBetweenAdjacentNodes() {
		// Two end nodes side by side: the root (1,3) and the leaf (2,3), joined by an edge of no voxels.
		path(2, 2, 1, 3, 2, 3);
		cutBendedEdge();
	}

	@Test
	public void cutBendedEdgeLeavesASingleRightAngle() {
		path(2, 2, 1, 3, 17, 3, 18, 4, 18, 28);
		for (short[] slice : cutBendedEdge())
			for (short v : slice) assertEquals(0, v);
	}

	@Test
	public void errorPaths() {
		ImagePlus skel = show("Skeleton", skeleton, W, W);
		run("Graph_CutEdge1_", "");
		assertTrue(log().contains("You need at least two images."));
		show("Small", new short[D][16 * 16], 16, 16);
		run("Graph_CutEdge1_", "skeletonimage=Skeleton distimage=Small");
		assertTrue(log().contains("The sizes of two Images are different."));
		run("Tumor_Pass", "");
		assertTrue(log().contains("You need at least three images."));
		tShape();
		show("Dist", dist, W, W);
		show("Tumor", new short[D][W * W], W, W);
		run("Graph_CutEdge1_", "skeletonimage=Skeleton distimage=Dist");
		assertTrue(log().contains("Select ROI"));
		select(skel, 10, 20, 3);
		run("Tumor_Pass", "skeletonimage=Skeleton distimage=Dist tumorimage=Tumor");
		assertTrue(log().contains("Not found Tumor."));
	}
}
