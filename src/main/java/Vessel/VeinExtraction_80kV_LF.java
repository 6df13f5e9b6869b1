package Vessel;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.Rectangle;

/**
 * ImageJ filter that grows a vessel region from a ROI seed in the active 16-bit stack and writes
 * the result as 255 into a stack titled "HepaticVein".
 */
public class VeinExtraction_80kV_LF implements PlugInFilter{
	ImagePlus HepaticVein = null;
	ImageStack HepaticVeinStack = null;
	short[][] HepaticVeindata;
	  private ImagePlus imp;					//作業画像へのポインタ
	  private ImageStack stack;					//Original かつ 表示用
	  private double VoxelSizeX, VoxelSizeY, VoxelSizeZ;
	  /**
	   * Growth in one threshold pass stops at this many voxels. A pass that adds at least
	   * ErrRemoveTh voxels is checked for large connected components.
	   */
	  static final int EndVxlNum = 8000;//8000
	  static final int ErrRemoveTh = 1500;
	  static double xseed = 152.67, yseed = 133.74;
	  static int zseed = 28;
	  double maxw = 348;
	  double maxh = 348;
	  Roi roi;
	  int xs;//seedx
	  int ys;//seedy
	  int zs;//seedz
	  
	  
	public int setup(String arg, ImagePlus imp) {
		IJ.log("80kV");
		this.imp = imp;							//imp はrun()にて使用する
		try {
			stack = this.imp.getStack();
		} catch(Exception e) {
			IJ.showMessage("A stack must be open.");
			return DONE;
		}
		
	    roi = imp.getRoi();
	      if (!(roi instanceof PolygonRoi)) {
	      	IJ.error("Select ROI");   
	      	return DONE;
	      }
	      // The 1-based slice number, made 0-based for the z seed.
	      zs = imp.getCurrentSlice() - 1;
	      // The first polygon vertex is the seed. Polygon coordinates are relative to the bounds,
	      // hence the r.x and r.y offsets. Other ROI types were refused above.
	      if (roi instanceof PolygonRoi) {
	            final PolygonRoi proi = (PolygonRoi) roi;
	            final Rectangle r = roi.getBounds();
	            final int[] xpoints = proi.getXCoordinates();
	            final int[] ypoints = proi.getYCoordinates();
	            xs = r.x + xpoints[0];
	            ys = r.y + ypoints[0];
	            IJ.log("root coordinate("+xs+","+ys+","+zs+")");
	      }
	      int[] wList = WindowManager.getIDList();
	      String[] titles = new String[wList.length];
	      int flag=0;
	      int Size = imp.getStackSize();
	      int width = imp.getWidth();
	      int height = imp.getHeight();
	      int j, k = 0;
	      for (int i=0; i<wList.length; i++) {
	    	  ImagePlus found = WindowManager.getImage(wList[i]);
	    	  titles[i] = found.getTitle();
	    	  // A HepaticVein of another type or size is passed over, and a new one is made below.
	    	  if(titles[i].equals("HepaticVein") && found.getBitDepth() == 16 && found.getWidth() == width
	    			  && found.getHeight() == height && found.getStackSize() >= Size){
	    		  flag = 1;
	    		  k = i;
	    		  break;
	    	  }
	      }
	      if(flag == 1){
	    	  IJ.log("found Image:HepaticVein");
	    	  HepaticVeindata = new short[Size][width * height];
	    	  // getImage with a positive number counts open images from 1, so k + 1 matches
	    	  // wList[k].
	    	  HepaticVein = WindowManager.getImage(k + 1);
	    	  HepaticVeinStack = HepaticVein.getStack();
	    	  // These rows share the pixel arrays of the found stack, so run() writes straight
	    	  // into that image, which is 16-bit and has at least as many slices as the input.
	    	  for(j = 0; j < Size; j++)
	    		  HepaticVeindata[j] = (short[]) HepaticVeinStack.getPixels(j+1);
	      }
	      // Without that window, a blank 16-bit stack of the input size is created and shown, and
	      // its arrays receive the result.
	      if(HepaticVein == null){
	    	  IJ.log("Not found Image:HepaticVein");
	    	  HepaticVeindata = new short[Size][width * height];
	    	  HepaticVein = new ImagePlus();
	    	  HepaticVeinStack = new ImageStack(width, height);
	    	  for(j = 0; j < Size; j++){
	    		  ImageProcessor ip = new ShortProcessor(width, height);
		    	  HepaticVeindata[j] = (short[]) ip.getPixels();
		    	  HepaticVeinStack.addSlice("", ip);
	    	  }
	    	  new ImagePlus("HepaticVein", HepaticVeinStack).show();
	      }
		return DOES_16;
	}
	/**
	 * Processes the whole stack in one call; ip is ignored.
	 */
	public void run(ImageProcessor ip) {
		int Size = imp.getStackSize();
		int width = imp.getWidth();
		int height = imp.getHeight();
		
		// These rows alias the original stack pixels, which requires a 16-bit input.
		short[][] data = new short[Size][width * height];
		
		for(int i = 0; i < Size; i++)
			data[i] = (short[]) stack.getPixels(i+1);
		
		VeinExtractioninputLF veininput = new VeinExtractioninputLF(width,height,Size);
		
		IJ.log("Extraction");
		long startTime = System.currentTimeMillis();
		veininput.PortalVesselExtract(data, HepaticVeindata, xs, ys, zs, EndVxlNum, ErrRemoveTh, true);
		long endTime = System.currentTimeMillis();
		// Whole seconds, truncated: 1999 ms logs 1 sec.
		long processTime = (endTime - startTime) / 1000;
		IJ.log("ExtractionTime " + processTime + " sec");
		
	}
}
