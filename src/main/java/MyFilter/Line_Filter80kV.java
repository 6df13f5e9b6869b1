/*
 * Builds a filtered volume from an open 16-bit DICOM stack in ImageJ. setup reads voxel sizes from
 * a DICOM header in the image's source folder and takes filter parameters from a dialog. run
 * resamples the stack to those voxel sizes, passes each slice to filter.MedianFilter and the whole
 * volume to contrast.ChangeGaussContrast, both in place, then hands the result to LineFilter.
 * LineFilter writes into a second stack shown as "Line Filter". setup must succeed first, because
 * run relies on the voxel sizes and parameters it stores.
 */
package MyFilter;

import MyFilter.Contrast.Contrast;
import MyFilter.Interpolation.Interpolation;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.plugin.DICOM;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.io.File;

public class Line_Filter80kV implements PlugInFilter {
	private ImagePlus imp;
	private ImageStack stack;
	private DICOM dicom;
	/**
	 * average and sigma are static, so values entered in the dialog become its defaults for later
	 * runs in the same session. gamma12, gamma23 and alpha are instance fields.
	 */
	private static int average = 1290;
	private static double sigma = 70;
	private double VoxelSizeX;
	private double VoxelSizeY;
	private double VoxelSizeZ;
	private double gamma12 = 0.5;
	private double gamma23 = 0.5;
	private double alpha = 0.25;

	public int setup(String arg, ImagePlus imp) {
		this.imp = imp;
		try {
			stack = imp.getStack();
		} catch (Exception e) {
			IJ.showMessage("A stack must be open.");
			return DONE;
		}

		dicom = new DICOM();
		String path = imp.getOriginalFileInfo().directory;
		File dir = new File(path);
		File[] listing = dir.listFiles();
		if (listing == null) {
			return DONE;
		}
		// Header text is read from the first listed file that holds the four labels read below
		// (subfolders and other files may come first), so every slice is taken to share that
		// file's geometry.
		String Info = "";
		for (int f = 0; f < listing.length && !(Info.contains("Slice Thickness: ")
				&& Info.contains("Reconstruction Diameter: ") && Info.contains("Rows: ")
				&& Info.contains("Columns: ")); f++)
			Info = dicom.getInfo(listing[f].toString());

		String TEXT = "Slice Thickness: ";
		// Each header value is the text between its label and the next newline. If a label is
		// absent, indexOf gives -1 and the substring or Double.valueOf call throws, so the chosen
		// header must hold all four labels.
		int t = Info.indexOf(TEXT) + TEXT.length();
		int e = Info.indexOf("\n", t);
		double SliceThickness = Double.valueOf(Info.substring(t, e))
				.doubleValue();

		TEXT = "Reconstruction Diameter: ";
		t = Info.indexOf(TEXT) + TEXT.length();
		e = Info.indexOf("\n", t);
		double FieldOfViewX = Double.valueOf(Info.substring(t, e)).doubleValue();

		double RowsValue;

		TEXT = "Rows: ";
		t = Info.indexOf(TEXT) + TEXT.length();
		e = Info.indexOf("\n", t);
		RowsValue = Double.valueOf(Info.substring(t, e)).doubleValue();

		TEXT = "Columns: ";
		t = Info.indexOf(TEXT) + TEXT.length();
		e = Info.indexOf("\n", t);

		// Pixel size is the field of view divided by the matrix size, e.g. a diameter of 320 over
		// 512 columns gives 0.625. The same diameter is used for both axes.
		VoxelSizeX = FieldOfViewX / Double.valueOf(Info.substring(t, e));
		VoxelSizeY = FieldOfViewX / RowsValue;
		VoxelSizeZ = SliceThickness;

		IJ.log("VoxelSizeX" + (VoxelSizeX));
		IJ.log("VoxelSizeY" + (VoxelSizeY));
		IJ.log("VoxelSizeZ" + (VoxelSizeZ));

		GenericDialog dialog = new GenericDialog("Gaussian", IJ.getInstance());
		dialog.addNumericField("gamma12 0.0-", gamma12, 2);
		dialog.addNumericField("gamma23 0.0-", gamma23, 2);
		dialog.addNumericField("alpha 0.0-1.0", alpha, 2);
		dialog.addNumericField("average", average, 0);
		dialog.addNumericField("sigma", sigma, 1);
		dialog.showDialog();
		if (dialog.wasCanceled())
			return DONE;

		// Out-of-range entries are clamped rather than rejected: negative gammas and sigma become
		// 0 and alpha is held to 0..1. average is only truncated to an int, so 1290.9 becomes
		// 1290.
		gamma12 = dialog.getNextNumber();
		if (dialog.invalidNumber()) {
			IJ.showMessage("Error", "Invalid input Number");
			return DONE;
		}
		if (gamma12 < 0.0)
			gamma12 = 0.0;

		gamma23 = dialog.getNextNumber();
		if (dialog.invalidNumber()) {
			IJ.showMessage("Error", "Invalid input Number");
			return DONE;
		}
		if (gamma23 < 0.0)
			gamma23 = 0.0;

		alpha = dialog.getNextNumber();
		if (dialog.invalidNumber()) {
			IJ.showMessage("Error", "Invalid input Number");
			return DONE;
		}
		if (alpha < 0.0)
			alpha = 0.0;
		if (alpha > 1.0)
			alpha = 1.0;

		average = (int) dialog.getNextNumber();
		if (dialog.invalidNumber()) {
			IJ.showMessage("Error", "Invalid input Number");
			return DONE;
		}

		sigma = dialog.getNextNumber();
		if (dialog.invalidNumber()) {
			IJ.showMessage("Error", "Invalid input Number");
			return DONE;
		}
		if (sigma < 0.0)
			sigma = 0.0;

		IJ.log("gamma12" + (gamma12));
		IJ.log("gamma23" + (gamma23));
		IJ.log("alpha" + (alpha));
		IJ.log("average" + (average));
		IJ.log("sigma" + (sigma));

		return DOES_16;
	}

	public void run(ImageProcessor ip) {
		int s = imp.getStackSize();
		int x = imp.getWidth();
		int y = imp.getHeight();
		Interpolation interp = new Interpolation();
		Filter filter = new Filter();

		long startTime = System.currentTimeMillis();
		IJ.log("Normalize voxel size...");

		// The resampled size is the original pixel count times the voxel size, truncated, e.g. 512
		// columns at 0.625 give a width of 320.
		ImageStack NorVolumedata = new ImageStack((int) (x * VoxelSizeX),
				(int) (y * VoxelSizeY));
		interp.Interpolation2(stack, NorVolumedata, VoxelSizeX, VoxelSizeY,
				VoxelSizeZ, s, y, x);

		int w = NorVolumedata.getWidth();
		int h = NorVolumedata.getHeight();

		ImagePlus imp2 = new ImagePlus("Interpolated Images", NorVolumedata);
		imp2.show();

		int size = NorVolumedata.getSize();

		ImageStack volumedata2 = new ImageStack(w, h);

		int t, u;
		short input[][] = new short[size][w * h];
		short output[][] = new short[size][w * h];

		IJ.log("Noise Reduction...");
		for (t = 0; t < size; t++) {
			// input[t] becomes the interpolated stack's own slice array, so the in-place steps
			// below also change the pixels of the "Interpolated Images" window.
			input[t] = (short[]) NorVolumedata.getPixels(t + 1);
			for (u = 0; u < 1; u++) {
				filter.MedianFilter(input[t], input[t], h, w);
			}
		}

		IJ.log("adjust cotrast...");
		Contrast contrast = new Contrast();
		contrast.ChangeGaussContrast(input, input, size, h, w, (short) average,
				sigma);

		for (t = 0; t < size; t++) {

			// Each slice is copied into a fresh array before it is added, so volumedata2 starts as
			// a copy of the contrast-adjusted data and can be overwritten without touching input.
			short pixels[] = new short[w * h];
			for (int i = 0; i < w * h; i++) {
				pixels[i] = input[t][i];
			}

			volumedata2.addSlice(null, pixels);

			// output[t] is the array just passed to addSlice, so whatever LineFilter writes into
			// output appears in the "Line Filter" window.
			output[t] = (short[]) volumedata2.getPixels(t + 1);
		}

		filter.LineFilter(input, output, h, w, size, 1.5, 1.5, 5, gamma23,
				gamma12, alpha);

		ImagePlus ImpOut = new ImagePlus("Line Filter", volumedata2);
		ImpOut.show();

		IJ.log("End");
		long endTime = System.currentTimeMillis();
		// Integer division truncates, so 2999 ms is logged as 2 sec.
		long sec = (endTime - startTime) / 1000;
		IJ.log("Time= " + sec + "sec");
	}
}
