/*
 * Lets the user pick a skeleton stack and a distance stack from the open images and takes a root
 * voxel from the first vertex of a polygon or point selection on the skeleton's current slice.
 * Both pixel arrays and the root build a Graph_2, then Dijkstra runs with true. The run is timed,
 * the result is shown through Display, and the elapsed whole seconds are logged.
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

public class Graph_CutEdge1_ implements PlugIn{
	/**
	 * Root voxel coordinates set in run from the selection; rz is 0-based.
	 */
	Roi roi;
	int rx;
	int ry;
	int rz;
	Graph_2 graph;

	@Override
	public void run(String arg) {

		String title = "GraphTest1";

		int[] wList = WindowManager.getIDList();

		// Two open windows are required because the two dialog choices default to the first and
		// second titles.
		if(wList == null || wList.length < 2){
			IJ.error(title, "You need at least two images.");
			return;
		}

		String[] wTitles = new String[wList.length];
		for(int i=0; i<wList.length; i++){
			wTitles[i] = WindowManager.getImage(wList[i]).getTitle();
		}

		GenericDialog Patameter = new GenericDialog("Parameter (" + title + ")");
		Patameter.addChoice("SkeletonImage", wTitles, wTitles[0]);
		Patameter.addChoice("DistImage", wTitles, wTitles[1]);
		Patameter.showDialog();
		if(Patameter.wasCanceled())return;

		//Image
		ImagePlus Skeleton = WindowManager.getImage(Patameter.getNextChoice());
		ImagePlus Dist = WindowManager.getImage(Patameter.getNextChoice());

		ImageStack StackSkeleton = Skeleton.getStack();
		ImageStack StackDist = Dist.getStack();

		//Image Size
		final int sx = Skeleton.getWidth();
		final int sy = Skeleton.getHeight();
		final int sz = Skeleton.getStackSize();

		// Both stacks must match in width, height and depth so one slice index k and offset j*sx+i
		// address the same voxel in each.
		if((sx != Dist.getWidth()) || (sy != Dist.getHeight()) || (sz != Dist.getStackSize())){
			IJ.error(title, "The sizes of two Images are different.");
			return;
		}

		short[][] SkeletonPixels = new short[sz][sy*sx];
		short[][] DistPixels = new short[sz][sy*sx];
		// ImageStack slices are 1-based, hence k+1; the short[] cast requires 16-bit stacks.
		for(int k=0; k<sz; k++){
			SkeletonPixels[k] = (short[])StackSkeleton.getPixels(k+1);
			DistPixels[k] = (short[])StackDist.getPixels(k+1);
		}
		
		roi = Skeleton.getRoi();
		if(!(roi instanceof PolygonRoi)){IJ.error("Select ROI");return;}
		rz = Skeleton.getCurrentSlice() - 1; 
		if(roi instanceof PolygonRoi){
			PolygonRoi proi = (PolygonRoi)roi;
			final Rectangle roiRect = roi.getBounds();
			final int[] xpoly = proi.getXCoordinates();
			final int[] ypoly = proi.getYCoordinates();
			// Polygon coordinates are relative to the bounding box, so the box origin is added:
			// bounds x 40 and xpoly[0] 5 give rx 45.
			rx = roiRect.x+xpoly[0];
			ry = roiRect.y+ypoly[0];
			IJ.log("root coordinate(" + rx + "," + ry + "," + rz + ")");
		}

		long starttime, endtime, lapstime;

		starttime = System.currentTimeMillis();	

		graph = new Graph_2(SkeletonPixels,DistPixels,sx,sy,sz,rx,ry,rz);
		graph.Dijkstra(true);

		// End time is taken before Display, so the logged time covers graph building and Dijkstra
		// only.
		endtime = System.currentTimeMillis();

		graph.Display();

		// Integer division truncates, so 2999 ms logs as 2 sec.
		lapstime =(endtime - starttime)/1000;

		IJ.log("ExtractionTime "+lapstime+" sec");

		return;

	}

}
