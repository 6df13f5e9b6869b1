/*
 * Translates every slice of a 16-bit stack by a whole-pixel x and y offset entered in a dialog and
 * opens the result as a new stack, reading the source without writing to it. setup stores the
 * stack and the offsets, which run then reads. Pixels pushed past an edge are dropped and the
 * vacated border stays 0.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

public class Parallel_shift implements PlugInFilter {

	private ImageStack stack;
	/**
	 * Static so the last offsets reappear as dialog defaults the next time the filter runs.
	 */
	private static int shiftx = 0;
	private static int shifty = 0;

	public int setup(String arg, ImagePlus imp) {
		// If there is no image, getStack throws, and the filter ends with a message instead of
		// opening the dialog.
		try {
			stack = imp.getStack();
		} catch (Exception e) {
			IJ.showMessage("A stack must be open.");
			return DONE;
		}
		final GenericDialog ShiftParam = new GenericDialog("Parallel_shift", IJ.getInstance());
		ShiftParam.addNumericField("x:", shiftx, 0);
		ShiftParam.addNumericField("y:", shifty, 0);
		ShiftParam.showDialog();
		if(ShiftParam.wasCanceled())return DONE;
		shiftx = (int)ShiftParam.getNextNumber();
		shifty = (int)ShiftParam.getNextNumber();
		// Checked after both numbers are read, so a bad entry in either field stops the filter.
		if(ShiftParam.invalidNumber()){
			IJ.showMessage("Error", "Invalid input Number");
			return DONE;
		}
		// run() shifts the whole stack itself, so it is called once, not once per slice.
		return DOES_16;
	}

	public void run(ImageProcessor ip) {

		final int sz = stack.getSize();
		final int sx = stack.getWidth();
		final int sy = stack.getHeight();

		//srcPixels
		short[][] srcPixels = new short[sz][sx*sy];
		//dstPixels (uncovered area stays 0)
		short[][] dstPixels = new short[sz][sx*sy];

		//get source data
		for(int k=0; k<sz; k++){
			srcPixels[k] = (short[])stack.getPixels(k+1);
		}

		//shift
		for(int k=0; k<sz; k++){
			for(int j=0; j<sy; j++){
				for(int i=0; i<sx; i++){
					// Each source pixel moves to (i+shiftx, j+shifty) only if that lands inside
					// the frame; with sx 4 and shiftx 1, source column 3 is lost and result column
					// 0 keeps 0.
					if((i+shiftx < sx && i+shiftx >= 0) && (j+shifty < sy && j+shifty >= 0))dstPixels[k][(j+shifty)*sx+(i+shiftx)] = srcPixels[k][(j)*sx+(i)];
				}
			}
		}

		// Each slice's shifted array is wrapped in a new ShortProcessor of the same size and added
		// in slice order.
		ImageStack DstStack = new ImageStack(sx, sy);
		for(int i=0;i<sz;i++){
			ImageProcessor DstProc = new ShortProcessor(sx,sy);
			DstProc.setPixels(dstPixels[i]);
			DstStack.addSlice("DstImage", DstProc);
		}

		ImagePlus DstImage = new ImagePlus("Shifted Image", DstStack);
		DstImage.show();

	}

}
