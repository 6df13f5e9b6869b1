/*
 * Extracts the portal vein from a 16-bit CT stack as an ImageJ filter, with fixed limits and no
 * dialog. setup takes the root voxel from the first vertex of the polygon ROI on the current
 * slice, then finds or creates a stack titled PortalVein. run copies every input slice and passes
 * the copies, the PortalVein pixel arrays, the root, EndVxlNum and ErrRemoveTh to
 * PVExtraction80kv, then logs the elapsed time. setup fills xs, ys, zs and PortalVeindata before
 * run reads them.
 */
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

public class PVExtraction_80kV implements PlugInFilter {
	ImagePlus PortalVein = null;
	ImageStack PortalVeinStack = null;
	/**
	 * Its rows are the PortalVein slices' own pixel arrays, so the extractor's writes land
	 * directly in that image.
	 */
	short PortalVeindata[][];
	// 画像情報
	private ImagePlus imp;
	private ImageStack stack;
	private double VoxelSizeX;
	private double VoxelSizeY;
	private double VoxelSizeZ;
	// パラメータ
	static final int EndVxlNum = 8000;// 枝先の順方向ボクセル数
	static final int ErrRemoveTh = 1500;// 削除した枝数がこれを超えたら誤った抽出と判断して終了
	static double xseed = 152.67, yseed = 133.74;
	static int zseed = 28;
	double maxw = 348, maxh = 348;
	// 根の座標
	Roi roi;
	int xs, ys, zs;// ↑のため

	public int setup(String arg, ImagePlus imp) {
		IJ.log("80kV");
		this.imp = imp;
		try {
			stack = imp.getStack();
		} catch (Exception e) {
			IJ.showMessage("A stack must be open.");
			return DONE;
		}

		roi = imp.getRoi();
		// A missing ROI gives null here, which also fails the test and ends the plugin.
		if (!(roi instanceof PolygonRoi)) {
			IJ.error("Select ROI");
			return DONE;
		}

		zs = imp.getCurrentSlice() - 1;// 1原点のスライス番号を0原点に

		// Roiの種類で分岐
		if (roi instanceof PolygonRoi) {
			PolygonRoi p = (PolygonRoi) roi;
			Rectangle r = roi.getBounds();
			int xpoints[] = p.getXCoordinates();// 座標はバウンディング矩形からの相対値
			int ypoints[] = p.getYCoordinates();

			// The first vertex plus the bounding-box origin gives the root in image coordinates,
			// e.g. r.y=40 and ypoints[0]=3 give ys=43.
			xs = r.x + xpoints[0];
			ys = r.y + ypoints[0];
			IJ.log("root coordinate(" + xs + "," + ys + "," + zs + ")");
		}

		// Portal veinを開いているか確認
		int[] wList = WindowManager.getIDList();// IDを入れる配列
		String[] titles = new String[wList.length];

		for (int i = 0; i < wList.length; i++) {
			// 各画像のタイトルを取得
			titles[i] = WindowManager.getImage(wList[i]).getTitle();
			// The first exact title match wins, and slices 1 to slice are read, so that image must
			// be at least as deep as the input.
			if (titles[i].equals("PortalVein")) {
				IJ.log("found Image:PortalVein");
				int w = imp.getWidth();
				int h = imp.getHeight();
				int slice = imp.getStackSize();
				PortalVeindata = new short[slice][(h * w)];
				PortalVein = WindowManager.getImage(i + 1);
				PortalVeinStack = PortalVein.getStack();
				for (int j = 0; j < slice; j++) {
					PortalVeindata[j] = (short[]) PortalVeinStack.getPixels(j + 1);
				}
				break;
			}
		}

		// Otherwise an empty 16-bit stack of matching size is shown under the title PortalVein,
		// and later runs pick it up.
		if (PortalVein == null) {
			IJ.log("Not found Image:PortalVein");
			int w = imp.getWidth();
			int h = imp.getHeight();
			int slice = imp.getStackSize();
			PortalVeindata = new short[slice][(h * w)];
			PortalVein = new ImagePlus();
			PortalVeinStack = new ImageStack(w, h);
			for (int j = 0; j < slice; j++) {
				ImageProcessor ip = new ShortProcessor(w, h);
				PortalVeindata[j] = (short[]) ip.getPixels();
				PortalVeinStack.addSlice("", ip);
			}
			ImagePlus copy = new ImagePlus("PortalVein", PortalVeinStack);
			copy.show();
		}
		return DOES_16;
	}

	public void run(ImageProcessor ip) {
		// imgはオフセット0,stackはオフセット1的な
		
		int slice = imp.getStackSize();
		int width = imp.getWidth();
		int height = imp.getHeight();
		short[][] data = new short[slice][(width * height)];
		// data rows are the stack's live pixel arrays; backup_data holds element-by-element
		// copies.
		short[][] backup_data = new short[slice][(width * height)];

		IJ.log("Noise reduction");
		for (int j = 0; j < slice; j++) {
			data[j] = (short[]) stack.getPixels(j + 1);

			// コピー
			for (int i = 0; i < data[j].length; i++) {
				backup_data[j][i] = data[j][i];
			}

		}

		PVExtraction80kv PVE = new PVExtraction80kv(width, height, slice);
		IJ.log("Extraction");
		long startT = System.currentTimeMillis();
		// The extractor receives the copies, so anything it changes in them leaves the displayed
		// input stack as it was.
		PVE.PortalVesselExtract(backup_data, PortalVeindata, xs, ys, zs, EndVxlNum, ErrRemoveTh, true);
		long estT = System.currentTimeMillis();
		// Whole seconds only: 1500 ms logs as 1 sec.
		long time = (estT - startT) / 1000;
		IJ.log("ExtractionTime " + time + " sec");

	}

}
