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

/**
 * Takes a skeleton stack, a distance stack and a root point from two open images, and passes them
 * to Graph_2.
 */
public class Graph_CutEdge1_ implements PlugIn {
	Roi roi;
	int rx,ry,rz;

	Graph_2 graph;

	public void run(String arg) {

		String title = "GraphTest1";
		String[] imgName;
		ImagePlus imgs,imgd;
		int[] wList = WindowManager.getIDList();

		// Both choices default to the first two open windows, so fewer than two images cannot fill
		// the dialog.
		if (wList == null || wList.length < 2){
			IJ.error(title,"You need at least two images.");
			return;
		}

		imgName = new String[wList.length];
		for (int i=0; i < wList.length; i++){
			imgName[i] = WindowManager.getImage(wList[i]).getTitle();
		}

		GenericDialog gd = new GenericDialog("Parameter (" + title + ")");

		gd.addChoice("SkeletonImage", imgName, imgName[0]);
		gd.addChoice("DistImage", imgName, imgName[1]);

		gd.showDialog();
		if (gd.wasCanceled()) return;

		imgs = WindowManager.getImage(gd.getNextChoice());
		imgd = WindowManager.getImage(gd.getNextChoice());

//		size and ROI
		ImageStack skel = imgs.getStack();
		ImageStack dist = imgd.getStack();
		int w = imgs.getWidth();
		int h = imgs.getHeight();
		int d = imgs.getStackSize();

		// Both stacks are copied slice by slice into arrays of the same shape, so width, height
		// and slice count must all match.
		if(w != imgd.getWidth() || h != imgd.getHeight() || d != imgd.getStackSize()){
			IJ.error(title,"The sizes of two Images are different.");
			return;
		}

		short[][] originSkel = new short[d][h*w];
		short[][] originDist = new short[d][h*w];
		for(int i=0;i<d;i++){
			// Stack slices are 1-based, and the cast requires 16-bit images.
			originSkel[i] = (short[])skel.getPixels(i+1);
			originDist[i] = (short[])dist.getPixels(i+1);
		}

		roi = imgs.getRoi();
		if(roi == null){
			IJ.error("Select ROI");
			return;
		}

		rz = imgs.getCurrentSlice();
		if(roi instanceof PolygonRoi){

			PolygonRoi proi = (PolygonRoi)roi;
			Rectangle r = roi.getBounds();

			int np = proi.getNCoordinates();
			int[] x = proi.getXCoordinates();
			int[] y = proi.getYCoordinates();

			// Polygon coordinates are relative to the bounding box, so adding the box origin gives
			// the first vertex in image coordinates.
			rx = r.x+x[0];
			ry = r.y+y[0];
			IJ.log("root coordinate("+rx+","+ry+","+rz+")");

		}
		// fixed root coordinate
		rx = 142;
		ry = 126;
		rz = 98;
	long start = System.currentTimeMillis();

		graph = new Graph_2(originSkel,originDist,w,h,d,rx,ry,rz);

		graph.Dijkstra(true);

		long end = System.currentTimeMillis();

		graph.Display();

		// Integer division drops the fraction, so a 2.9 s run logs 0 from under 1 s and 2 here.
		long time = (end-start)/1000;
		IJ.log("ExtractionTime "+time+" sec");
	}


}
