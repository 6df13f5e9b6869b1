/*
 * Picks skeleton, distance and tumor stacks from the open images, checks that all three share one
 * size, and takes the root voxel from the first vertex of a polygon or point selection on the
 * skeleton's current slice. The skeleton and distance pixels plus the root build a Graph_2.
 * Dijkstra runs with false, and GetTumorPass then receives the tumor ImagePlus itself rather than
 * its pixel arrays. The combined run time is logged in whole seconds.
 */
import Graph.Graph_2;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.plugin.PlugIn;

import java.awt.Rectangle;

public class Tumor_Pass implements PlugIn{
	Roi roi;
	int rx;
	int ry;
	int rz;
	Graph_2 graph;

	@Override
	public void run(String arg) {

		String title = "Tumor_Pass";

		int[] wList = WindowManager.getIDList();

		// Three windows are needed because the three choices default to the first three titles.
		if(wList == null || wList.length < 3){
			IJ.error(title, "You need at least three images.");
			return;
		}

		String[] wTitles = new String[wList.length];
		for(int i=0; i<wList.length; i++){
			wTitles[i] = WindowManager.getImage(wList[i]).getTitle();
		}

		GenericDialog Patameter = new GenericDialog("Parameter (" + title + ")");
		Patameter.addChoice("SkeletonImage", wTitles, wTitles[0]);
		Patameter.addChoice("DistImage", wTitles, wTitles[1]);
		Patameter.addChoice("TumorImage", wTitles, wTitles[2]);
		Patameter.showDialog();
		if(Patameter.wasCanceled())return;

		//Image
		ImagePlus Skeleton = WindowManager.getImage(Patameter.getNextChoice());
		ImagePlus Dist = WindowManager.getImage(Patameter.getNextChoice());
		ImagePlus Tumor = WindowManager.getImage(Patameter.getNextChoice());

		ImageStack StackSkeleton = Skeleton.getStack();
		ImageStack StackDist = Dist.getStack();

		//Image Size
		final int sx = Skeleton.getWidth();
		final int sy = Skeleton.getHeight();
		final int sz = Skeleton.getStackSize();

		if((sx != Dist.getWidth()) || (sy != Dist.getHeight()) || (sz != Dist.getStackSize())){
			IJ.error(title, "The sizes of two Images are different.");
			return;
		}

		// Distance and tumor are each compared with the skeleton, so passing both checks means all
		// three have equal dimensions.
		if((sx != Tumor.getWidth()) || (sy != Tumor.getHeight()) || (sz != Tumor.getStackSize())){
			IJ.error(title, "The sizes of two Images are different.");
			return;
		}

		short[][] SkeletonPixels = new short[sz][sy*sx];
		short[][] DistPixels = new short[sz][sy*sx];

		// Only skeleton and distance slices are unpacked; the short[] casts need 16-bit stacks,
		// and slices are 1-based, hence k+1.
		for(int k=0; k<sz; k++){
			SkeletonPixels[k] = (short[])StackSkeleton.getPixels(k+1);
			DistPixels[k] = (short[])StackDist.getPixels(k+1);
		}
		
		roi = Skeleton.getRoi();
		if(!(roi instanceof PolygonRoi)){IJ.error("Select ROI:Root Point");return;}
		// The current slice is 1-based in ImagePlus, so subtracting 1 gives the 0-based z used for
		// the slice arrays.
		rz = Skeleton.getCurrentSlice() - 1; 
		// Only polygon-type selections, which include point selections, get here; they set rx and ry.
		if(roi instanceof PolygonRoi){
			PolygonRoi proi = (PolygonRoi)roi;
			final Rectangle roiRect = roi.getBounds();
			final int[] xpoly = proi.getXCoordinates();
			final int[] ypoly = proi.getYCoordinates();
			// Vertex coordinates are offsets within the bounding box; a box at (12,30) with first
			// vertex (3,4) gives root (15,34).
			rx = roiRect.x+xpoly[0];
			ry = roiRect.y+ypoly[0];
			IJ.log("root coordinate(" + rx + "," + ry + "," + rz + ")");
		}

		long starttime, endtime, lapstime;

		starttime = System.currentTimeMillis();	

		graph = new Graph_2(SkeletonPixels,DistPixels,sx,sy,sz,rx,ry,rz);
		
		// Dijkstra runs first on the same graph that GetTumorPass is called on right after.
		graph.Dijkstra(false);
		graph.GetTumorPass(Tumor);
		endtime = System.currentTimeMillis();
		// Time covers graph construction, Dijkstra and GetTumorPass, truncated to whole seconds.
		lapstime =(endtime - starttime)/1000;
		IJ.log("ExtractionTime "+lapstime+" sec");

		return;

	}

}
