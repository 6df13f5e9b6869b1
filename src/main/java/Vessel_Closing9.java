/*
 * An ImageJ plugin for 16-bit stacks that grows a vessel region from one seed point. The setup
 * step asks for the seed position in mm and its slice. It then reads the Reconstruction Diameter
 * from a DICOM header in the image's source folder and takes it as the image's width and height in
 * mm. The run step median-filters each slice twice. It then converts the seed to pixel coordinates
 * and tries fifteen thresholds. Finally it repeats the extraction, with its last flag set to true,
 * at the threshold that gave the largest result.
 */
import MyFilter.Filter;

import Vessel.VesselExtraction;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.plugin.DICOM;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.io.File;

public class Vessel_Closing9 implements PlugInFilter{
	private ImagePlus imp;
	private ImageStack stack;

	final static int EndVxlNum = 30000;
	final static int ErrRemoveTh = 1500;
	/**
	 * These fields are static, so the values entered in the dialog become its defaults for the
	 * next run in the same session.
	 */
	static double xseed = 148.17;
	static double yseed = 175.36;
	static int zseed = 107;
	double maxw = 348, maxh = 348;
	short threshold = 1;

	public int setup(String arg, ImagePlus imp) {
		this.imp = imp;
		try{
			stack = imp.getStack();
		}catch(Exception e){
			IJ.showMessage("A stack must be open.");
			return DONE;
		}

		GenericDialog gd = new GenericDialog("PV Extract", IJ.getInstance());
		gd.addNumericField("seed x(mm)", xseed, 2);
		gd.addNumericField("seed y(mm)", yseed, 2);
		gd.addNumericField("seed slice number", zseed, 0);
		gd.showDialog();
		if (gd.wasCanceled()) {
			return DONE;
		}
		xseed = gd.getNextNumber();
		if (gd.invalidNumber()) {
			IJ.showMessage("Error", "Invalid input Number");
			return DONE;
		}
		yseed = gd.getNextNumber();
		if (gd.invalidNumber()) {
			IJ.showMessage("Error", "Invalid input Number");
			return DONE;
		}
		zseed = (int)gd.getNextNumber();
		if (gd.invalidNumber()) {
			IJ.showMessage("Error", "Invalid input Number");
			return DONE;
		}

		String info, path;
		DICOM dcm = new DICOM();
		int startVal, endVal;
		double diameter;


		path = imp.getOriginalFileInfo().directory;
		File flist = new File(path);
		File[] filein = flist.listFiles();
		// listFiles returns null when the path is not a readable directory; otherwise the DICOM
		// header of the first listed file that holds the four labels below is read.
		if(filein == null)
			return DONE;
		info = "";
		// The loop stops at the first file whose header holds all four labels. If no file holds
		// them, info keeps the last file's header.
		for(int f = 0; f < filein.length && !(info.contains("Slice Thickness: ")
				&& info.contains("Reconstruction Diameter: ") && info.contains("Rows: ")
				&& info.contains("Columns: ")); f++)
			info = dcm.getInfo(filein[f].toString());


		startVal = info.indexOf("Slice Thickness: ")+17;
		endVal = info.indexOf("\n", startVal);
		Double.valueOf(info.substring(startVal, endVal)).doubleValue();	// [mm]


		// The offset 25 is the label's length, so the parsed text runs from just after the label
		// to the next newline.
		startVal = info.indexOf("Reconstruction Diameter: ")+25;
		endVal = info.indexOf("\n", startVal);
		diameter = Double.valueOf(info.substring(startVal, endVal));	// [mm]

		startVal = info.indexOf("Rows: ")+6;
		endVal = info.indexOf("\n", startVal);
		Double.valueOf(info.substring(startVal, endVal)).doubleValue();	// [pixel]

		startVal = info.indexOf("Columns: ")+9;
		endVal = info.indexOf("\n", startVal);
		Double.valueOf(info.substring(startVal, endVal)).doubleValue();	// [pixel]

		maxw = maxh = diameter;
		// Only 16-bit images are accepted, which matches the short[] cast in run.
		return DOES_16;
	}


	public void run(ImageProcessor ip) {
		int i;
		int d = imp.getStackSize();
		int w = imp.getWidth();
		int h = imp.getHeight();

		Filter filter = new Filter();

		short[][] in = new short[d][h*w];

		IJ.log("NoiseReduction");

		for(i=0;i<d;i++){
			in[i] = (short[])stack.getPixels(i+1);

			// The same array is passed as both source and target of the filter.
			for( int j=0; j<2; j++ )
				filter.MedianFilter(in[i], in[i], h, w);	// Median Filter

		}

		VesselExtraction pvex = new VesselExtraction(in, w, h, d);

		// For example, with xseed 148.17, w 512 and a diameter of 348, 148.17*512/348 is about
		// 217.997, which ceil turns into pixel 218.
		int xi = (int)Math.ceil((xseed*w)/maxw);
		int yi = (int)Math.ceil((yseed*h)/maxh);
		int zi = zseed;

		int ma = Integer.MIN_VALUE;
		short th = threshold;

		// Since threshold is 1, the thresholds tried are 1, 3, ..., 29.
		for( i=threshold; i<threshold + 30; i+=2 ){
			int a = pvex.PortalVesselExtract(xi, yi, zi, i, EndVxlNum, ErrRemoveTh, false);
			// The comparison is strict, so on a tie the lower threshold is kept.
			if( ma < a ){
				ma = a;
				th = (short)i;
			}
			IJ.log("Th:\t"+i+"\t"+a);
		}

		pvex.PortalVesselExtract(xi, yi, zi, th, EndVxlNum, ErrRemoveTh, true);
	}

}
