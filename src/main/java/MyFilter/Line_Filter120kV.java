/*
 * ImageJ plug-in that runs the multi-scale line filter on a 16-bit CT stack. setup reads voxel
 * spacing from a DICOM header in the image's source directory and the filter parameters from a
 * dialog, and keeps both in fields. run is called only after setup returns DOES_16. It resamples
 * the stack to those spacings, median-filters each slice, adjusts contrast, and shows the
 * line-filter result in a new window.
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


public class Line_Filter120kV implements PlugInFilter
{
	private ImagePlus imp;
	private ImageStack stack;
	private DICOM dicom;
	/**
	 * These two fields are static, so the average and sigma entered in the dialog become the
	 * defaults for the next run in the same session, unlike gamma12, gamma23 and alpha.
	 */
	private static int average = 1200;
	private static double sigma = 60;
	private double VoxelSizeX, VoxelSizeY, VoxelSizeZ;
	private double gamma12 = 0.5, gamma23 = 0.5, alpha = 0.25;

	public int setup(String arg, ImagePlus imp)
	{
		this.imp = imp;

		try
		{
			this.stack = imp.getStack();
		}
		catch(Exception e)
		{
			IJ.showMessage("A stack must be open.");
			return DONE;
		}

		// ボクセルサイズ取得
		this.dicom = new DICOM();
		String currentFileName = imp.getOriginalFileInfo().directory;
		File currentDirectory = new File(currentFileName);
		// listFiles returns null when the path is not a readable directory. Its order is
		// unspecified, so the header comes from the first listed file that holds the four labels
		// read below; subfolders and other files may come first.
		File arrayDirectory[] = currentDirectory.listFiles();
		if(arrayDirectory == null)
		{
			return DONE;
		}
		String dicomInfo = "";
		for(int f = 0; f < arrayDirectory.length && !(dicomInfo.contains("Slice Thickness: ")
				&& dicomInfo.contains("Reconstruction Diameter: ") && dicomInfo.contains("Rows: ")
				&& dicomInfo.contains("Columns: ")); f++)
		{
			File currentFile = arrayDirectory[f];
			dicomInfo = dicom.getInfo(currentFile.toString());
		}
		// Each added offset is the label's length (17, 25, 6, 9), so the substring runs from just
		// after the label to the end of that line and is parsed as a number.
		int sliceStartPosition = dicomInfo.indexOf("Slice Thickness: ") + 17;
		int sliceEndPosition = dicomInfo.indexOf("\n", sliceStartPosition);
		double sliceThickness = Double.valueOf(dicomInfo.substring(sliceStartPosition, sliceEndPosition)).doubleValue();
		int diameterStartPosition = dicomInfo.indexOf("Reconstruction Diameter: ") + 25;
		int diameterEndPosition = dicomInfo.indexOf("\n", diameterStartPosition);
		double diameterValue = Double.valueOf(dicomInfo.substring(diameterStartPosition, diameterEndPosition));
		int RowsStartPosition = dicomInfo.indexOf("Rows: ") + 6;
		int RowsEndPosition = dicomInfo.indexOf("\n", RowsStartPosition);
		double RowsValue = Double.valueOf(dicomInfo.substring(RowsStartPosition, RowsEndPosition));
		int ColumnsStartPosition = dicomInfo.indexOf("Columns: ") + 9;
		int ColumnsEndPosition = dicomInfo.indexOf("\n", ColumnsStartPosition);
		double ColumnsValue = Double.valueOf(dicomInfo.substring(ColumnsStartPosition, ColumnsEndPosition));
		// In-plane spacing is the reconstruction diameter divided by the pixel count; for example,
		// 320 over 512 columns gives 0.625.
		this.VoxelSizeX = diameterValue / ColumnsValue;
		this.VoxelSizeY = diameterValue / RowsValue;
		this.VoxelSizeZ = sliceThickness;
		IJ.log("VoxelSizeX" + this.VoxelSizeX);
		IJ.log("VoxelSizeY" + this.VoxelSizeY);
		IJ.log("VoxelSizeZ" + this.VoxelSizeZ);

		// パラメータを選択するダイアログを表示
		GenericDialog dlg = new GenericDialog("Gaussian", IJ.getInstance());

		dlg.addNumericField("gamma12 0.0-", gamma12, 2);
		dlg.addNumericField("gamma23 0.0-", gamma23, 2);
		dlg.addNumericField("alpha 0.0-1.0", alpha, 2);
		dlg.addNumericField("average", average, 0);
		dlg.addNumericField("sigma", sigma, 1);
		dlg.showDialog();
		if(dlg.wasCanceled())
		{
  		return DONE;
  	}
  	// Values are read back in the order the fields were added. Any invalid entry aborts with DONE,
  	// negatives become 0, and alpha is clamped to 0..1, while average is only truncated to int.
  	gamma12 = dlg.getNextNumber();
  	if(dlg.invalidNumber())
    {
      IJ.showMessage("Error", "Invalid input Number");
      return DONE;
    }
    else if(gamma12 < 0)
    {
    	gamma12 = 0;
  	}
  	gamma23 = dlg.getNextNumber();
  	if(dlg.invalidNumber())
    {
      IJ.showMessage("Error", "Invalid input Number");
      return DONE;
    }
    else if(gamma23 < 0)
    {
    	gamma23 = 0;
  	}
  	alpha = dlg.getNextNumber();
  	if(dlg.invalidNumber())
    {
      IJ.showMessage("Error", "Invalid input Number");
      return DONE;
    }
    else if(alpha < 0)
    {
    	alpha = 0;
  	}
    else if(alpha > 1)
    {
    	alpha = 1;
  	}
  	average = (int)dlg.getNextNumber();
  	if(dlg.invalidNumber())
    {
      IJ.showMessage("Error", "Invalid input Number");
      return DONE;
    }
	sigma = dlg.getNextNumber();
  	if(dlg.invalidNumber())
    {
      IJ.showMessage("Error", "Invalid input Number");
      return DONE;
    }
    else if(sigma < 0)
    {
    	sigma = 0;
  	}

	IJ.log("gamma12" + gamma12);
	IJ.log("gamma23" + gamma23);
	IJ.log("alpha" + alpha);
	IJ.log("average" + average);
	IJ.log("sigma" + sigma);
		// run casts slice pixels to short[], which holds only for the 16-bit images declared here.
		return DOES_16;
	}

	public void run(ImageProcessor ip)
	{
		int nStackSize = imp.getStackSize();
		int nWidthSize = imp.getWidth();
		int nHeightSize = imp.getHeight();
		Interpolation cInterpolation = new Interpolation();
		Filter cFilter = new Filter();
		long startTime = System.currentTimeMillis();

		IJ.log("Normalize voxel size...");
		// The resampled size is the pixel count times the spacing, truncated; for example, 512
		// columns at 0.625 give 320.
		ImageStack InterStack = new ImageStack((int)(nWidthSize * this.VoxelSizeX), (int)(nHeightSize * this.VoxelSizeY));
		cInterpolation.Interpolation2(this.stack, InterStack, this.VoxelSizeX, this.VoxelSizeY, this.VoxelSizeZ, nStackSize, nHeightSize, nWidthSize);
		int nWidthSize2 = InterStack.getWidth();
		int nHeightSize2 = InterStack.getHeight();
		ImagePlus impInter = new ImagePlus("Interpolated Images", InterStack);
		impInter.show();

		int nStackSize2 = InterStack.getSize();
		ImageStack filteredStack = new ImageStack(nWidthSize2,nHeightSize2);

		// 変数宣言
		short inputImage[][] = new short[nStackSize2][nWidthSize2 * nHeightSize2];
		short temp[][] = new short[nStackSize2][nWidthSize2 * nHeightSize2];

		IJ.log("Noise Reduction...");
		for(int z = 0; z < nStackSize2; z++)
		{
			// ImageJ numbers stack slices from 1.
			inputImage[z] = (short[])InterStack.getPixels(z+1);

			for ( int i = 0; i < 1; i++){
				// Input and output are the same array, which MedianFilter allows because it copies
				// its results back only after all medians are taken.
				cFilter.MedianFilter(inputImage[z], inputImage[z], nHeightSize2, nWidthSize2);
			}
		}

		IJ.log("adjust cotrast...");
		Contrast cont = new Contrast();
		cont.ChangeGaussContrast(inputImage,inputImage,nStackSize2, nHeightSize2, nWidthSize2,(short)average,sigma);

		for(int z = 0; z < nStackSize2; z++)
		{
			// Each slice gets its own copy, so filteredStack's arrays stay separate from
			// inputImage, which the line filter reads.
			short[] originalTest = new short[nWidthSize2 * nHeightSize2];

			for(int i = 0; i < nWidthSize2 * nHeightSize2; i++)
			{
				originalTest[i] = inputImage[z][i];
			}

			filteredStack.addSlice(null, originalTest);
			// temp now holds filteredStack's own arrays, replacing those allocated above. The call
			// below uses scales 1.5, 3.0, 4.5, 6.0 and 7.5, and passes gamma23, gamma12 and alpha
			// as the three Hessian parameters, in that order.
			temp[z] = (short[])filteredStack.getPixels(z+1);
		}

		// 結果はtempを通してfilteredStackに書き込まれる
		cFilter.LineFilter(inputImage, temp, nHeightSize2, nWidthSize2, nStackSize2, 1.5, 1.5, 5, gamma23, gamma12, alpha);

		ImagePlus ShowImage = new ImagePlus("Line Filter", filteredStack);
		ShowImage.show();

		IJ.log("End");
	  long endTime = System.currentTimeMillis();
		// Integer division logs whole seconds, so 2999 ms logs 2.
		long time = (endTime - startTime) / 1000;
		IJ.log("Time= "+time+"sec");
	}
}
