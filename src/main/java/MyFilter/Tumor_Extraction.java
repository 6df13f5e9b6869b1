/*
 * Extracts a binary mask from an open 16-bit DICOM stack. setup reads voxel sizes from a DICOM
 * header in the source folder and asks for a threshold. run resamples the stack to those voxel
 * sizes and passes each slice to Tumor.Extraction, which sets pixels above the threshold to 255
 * and the rest to 0, then smooths the mask with one opening and one closing. The masks are shown
 * as a new stack titled "Tumor".
 */
package MyFilter;

import MyFilter.Interpolation.Interpolation;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.plugin.DICOM;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.io.File;

public class Tumor_Extraction implements PlugInFilter {
	private ImagePlus imp;
	private ImageStack stack;
	private DICOM dicom;
	/**
	 * Static, so the threshold entered persists as the dialog default for later runs in the same
	 * session.
	 */
	private static int Th = 1370;
	private double VoxelSizeX;
	private double VoxelSizeY;
	private double VoxelSizeZ;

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
		// Geometry comes from the header of the first listed file that holds the four labels read
		// below; subfolders and other files may come first.
		String Info = "";
		for (int f = 0; f < listing.length && !(Info.contains("Slice Thickness: ")
				&& Info.contains("Reconstruction Diameter: ") && Info.contains("Rows: ")
				&& Info.contains("Columns: ")); f++)
			Info = dicom.getInfo(listing[f].toString());

		String TEXT = "Slice Thickness: ";
		// Each value is the text between its label and the next newline. A missing label makes
		// substring or Double.valueOf throw.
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

		// Width and height both divide the reconstruction diameter, by columns and by rows, while
		// depth is the slice thickness.
		VoxelSizeX = FieldOfViewX / Double.valueOf(Info.substring(t, e));
		VoxelSizeY = FieldOfViewX / RowsValue;
		VoxelSizeZ = SliceThickness;

		GenericDialog dialog = new GenericDialog("Gaussian", IJ.getInstance());
		dialog.addNumericField("Threshold", Th, 0);
		dialog.showDialog();
		if (dialog.wasCanceled())
			return DONE;

		Th = (int) dialog.getNextNumber();
		if (dialog.invalidNumber()) {
			IJ.showMessage("Error", "Invalid input Number");
			return DONE;
		}
		// Negative thresholds become 0. Tumor.Extraction compares strictly, so with 1370 a pixel
		// of 1371 becomes 255 and one of 1370 becomes 0.
		if (Th < 0)
			Th = 0;

		return DOES_16;

	}

	public void run(ImageProcessor ip) {
		int s = imp.getStackSize();
		int x = imp.getWidth();
		int y = imp.getHeight();
		Interpolation interp = new Interpolation();
		long startTime = System.currentTimeMillis();

		IJ.log("Normalize voxel size...");

		// The new size is the pixel count times the voxel size, truncated, e.g. 512 columns at
		// 0.625 give 320.
		ImageStack NorVolumedata = new ImageStack((int) (x * VoxelSizeX),
				(int) (y * VoxelSizeY));
		interp.Interpolation2(stack, NorVolumedata, VoxelSizeX, VoxelSizeY,
				VoxelSizeZ, s, y, x);

		int w = NorVolumedata.getWidth();
		int h = NorVolumedata.getHeight();

		int size = NorVolumedata.getSize();

		ImageStack volumedata1 = new ImageStack(w, h);

		int t;
		short input[][] = new short[size][w * h];
		short output[][] = new short[size][w * h];

		for (t = 0; t < size; t++) {
			input[t] = (short[]) NorVolumedata.getPixels(t + 1);
		}

		IJ.log("Extraction Tumor");
		for (t = 0; t < size; t++) {

			// output[t] is filled in place and then added to the stack directly, so these arrays
			// are the pixels shown in the "Tumor" window.
			Tumor.Extraction(input[t], output[t], Th, h, w);

			volumedata1.addSlice(null, output[t]);
		}

		ImagePlus ImpOut1 = new ImagePlus("Tumor", volumedata1);
		ImpOut1.show();

		long endTime = System.currentTimeMillis();
		long sec = (endTime - startTime) / 1000;
		IJ.log("Time= " + sec + "sec");

	}
}
