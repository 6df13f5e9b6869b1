/*
 * Asks for skeleton, distance and tumor stacks plus a margin of 10 or 20 (labelled mm), checks
 * that the three stacks match in size, and reads the root voxel from the first vertex of the
 * skeleton's polygon or point selection on its current slice. Skeleton and distance pixels and the
 * root build a Graph_2. Dijkstra runs with false, and GetTumorPass2 then gets the tumor ImagePlus
 * together with the margin. The total time is logged in whole seconds.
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

public class Tumor_Pass2 implements PlugIn{
	Roi roi;
	int rx;
	int ry;
	int rz;
	Graph_2 graph;
	/**
	 * Margin picked in the dialog; only 10 or 20 can be chosen, so it always fits a short.
	 */
	short Margin;

	@Override
	public void run(String arg) {

		String title = "Tumor_Pass";

		int[] wList = WindowManager.getIDList();

		if(wList == null || wList.length < 3){
			IJ.error(title, "You need at least three images.");
			return;
		}

		String[] wTitles = new String[wList.length];
		for(int i=0; i<wList.length; i++){
			wTitles[i] = WindowManager.getImage(wList[i]).getTitle();
		}

		//Set Margin
		String[] margin_choice= {"10","20"};

		// getNextChoice returns answers in the order the choices were added, so the reads below
		// must keep the order skeleton, distance, tumor, margin.
		GenericDialog Patameter = new GenericDialog("Parameter (" + title + ")");
		Patameter.addChoice("SkeletonImage ", wTitles, wTitles[0]);
		Patameter.addChoice("DistImage     ", wTitles, wTitles[1]);
		Patameter.addChoice("TumorImage    ", wTitles, wTitles[2]);
		Patameter.addChoice("Margin[mm]    ", margin_choice, margin_choice[0]);
		Patameter.showDialog();
		if(Patameter.wasCanceled())return;

		//Image
		ImagePlus Skeleton = WindowManager.getImage(Patameter.getNextChoice());
		ImagePlus Dist = WindowManager.getImage(Patameter.getNextChoice());
		ImagePlus Tumor = WindowManager.getImage(Patameter.getNextChoice());
		// Because the choice list holds only "10" and "20", Short.valueOf always parses, e.g. "10"
		// to 10, which is unboxed into the short field.
		Margin = Short.valueOf(Patameter.getNextChoice());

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

		// With the check above, this makes all three stacks share the skeleton's width, height and
		// depth.
		if((sx != Tumor.getWidth()) || (sy != Tumor.getHeight()) || (sz != Tumor.getStackSize())){
			IJ.error(title, "The sizes of two Images are different.");
			return;
		}

		short[][] SkeletonPixels = new short[sz][sy*sx];
		short[][] DistPixels = new short[sz][sy*sx];

		// Slices are fetched with the 1-based index k+1; the casts need 16-bit data, while the
		// tumor stack stays an ImagePlus.
		for(int k=0; k<sz; k++){
			SkeletonPixels[k] = (short[])StackSkeleton.getPixels(k+1);
			DistPixels[k] = (short[])StackDist.getPixels(k+1);
		}
		
		roi = Skeleton.getRoi();
		if(!(roi instanceof PolygonRoi)){IJ.error("Select ROI:Root Point");return;}
		// 0-based z from the 1-based current slice, e.g. slice 5 gives rz 4.
		rz = Skeleton.getCurrentSlice() - 1; 
		if(roi instanceof PolygonRoi){
			PolygonRoi proi = (PolygonRoi)roi;
			final Rectangle roiRect = roi.getBounds();
			final int[] xpoly = proi.getXCoordinates();
			final int[] ypoly = proi.getYCoordinates();
			// Bounding-box origin plus first vertex offset: box x 20 and xpoly[0] 7 give rx 27.
			rx = roiRect.x+xpoly[0];
			ry = roiRect.y+ypoly[0];
			IJ.log("root coordinate(" + rx + "," + ry + "," + rz + ")");
		}

		long starttime, endtime, lapstime;

		starttime = System.currentTimeMillis();	

		graph = new Graph_2(SkeletonPixels,DistPixels,sx,sy,sz,rx,ry,rz);
		
		// Dijkstra runs first on the same graph that GetTumorPass2 then uses with the margin.
		graph.Dijkstra(false);
		graph.GetTumorPass2(Tumor,Margin);
		endtime = System.currentTimeMillis();
		// Integer division truncates, so 1500 ms logs as 1 sec.
		lapstime =(endtime - starttime)/1000;
		IJ.log("ExtractionTime "+lapstime+" sec");

		return;

	}

}
