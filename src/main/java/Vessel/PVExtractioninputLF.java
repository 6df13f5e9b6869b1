/*
 * Grows a vessel region through a 3D short-valued volume, stored as one width*height array per
 * slice, from a seed voxel while a threshold drops by one each round from StartTh down to just
 * above EndTh. Grown voxels are appended to PV_vox and marked in PortalVesselData. After each
 * round but the first, ErrorRemover moves large connected blobs added in that round into VeinData,
 * and voxels marked there stop growing. PortalVesselExtract resets all shared arrays on entry and
 * smooths both masks slice by slice with Morphology at the end; DisplayPortalVessel shows the
 * masks left by its latest call.
 */
package Vessel;

import MyFilter.Morphology;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ShortProcessor;

import java.util.ArrayList;
import java.util.List;

public class PVExtractioninputLF {

	/**
	 * Voxels in the order they were added, each with its parent's step plus one. The growth loop
	 * reads it by position, and entries are only cleared at the start of PortalVesselExtract, so
	 * voxels later moved to VeinData stay listed.
	 */
	private VesselVoxel3 PV_vox = new VesselVoxel3();
	private VesselVoxel3 Vein_vox = new VesselVoxel3();

	/**
	 * Per-slice masks indexed [z][x + y*Width]: voxels currently in the grown region, and voxels
	 * excluded from it (removed blobs plus a one-voxel border); growth adds a voxel only if it is
	 * in neither.
	 */
	private boolean [][] PortalVesselData;
	private boolean [][] VeinData;
	/**
	 * Growth step of each reached voxel: 0 at the seed, the parent's value plus one elsewhere, and
	 * -1 after the reset for voxels never reached.
	 */
	private short [][] PVIndex;

	private int Width;
	private int Height;
	private int Depth;

	/**
	 * Rounds run at thresholds StartTh down to EndTh+1; with the defaults 80 and 50 that is 30
	 * rounds, 80 through 51.
	 */
	private short StartTh = 80;
	private short EndTh = 50;

	/**
	 * depth is the slice count. Thresh replaces the lower threshold EndTh.
	 */
	public PVExtractioninputLF(int width,int height,int depth,short Thresh){
		this.Width = width;
		this.Height = height;
		this.Depth = depth;
		EndTh = Thresh;
		this.PortalVesselData = new boolean [this.Depth][this.Width * this.Height];
		this.VeinData = new boolean [this.Depth][this.Width * this.Height];
		this.PVIndex = new short [this.Depth][this.Width * this.Height];

		for(int slices = 0; slices < this.Depth; slices++){
			for(int i = 0; i < this.Width * this.Height; i++){
				this.PortalVesselData[slices][i] = false;
				this.VeinData[slices][i] = false;
			}
		}
	}

	/**
	 * Keeps the default lower threshold of 50.
	 */
	public PVExtractioninputLF(int width,int height,int depth){
		this.Width = width;
		this.Height = height;
		this.Depth = depth;
		this.PortalVesselData = new boolean [this.Depth][this.Width * this.Height];
		this.VeinData = new boolean [this.Depth][this.Width * this.Height];
		this.PVIndex = new short [this.Depth][this.Width * this.Height];

		for(int slices = 0; slices < this.Depth; slices++){
			for(int i = 0; i < this.Width * this.Height; i++){
				this.PortalVesselData[slices][i] = false;
				this.VeinData[slices][i] = false;
			}
		}
	}


	/**
	 * Same extraction without writing the mask into a caller array.
	 */
	public int PortalVesselExtract(short[][] vesselData,int PV_x_seed,int PV_y_seed,int PV_z_seed,int PVM,int Error_Erase,boolean debug) {
		return this.PortalVesselExtract(vesselData,null,PV_x_seed,PV_y_seed,PV_z_seed,PVM,Error_Erase,debug);
	}


	/**
	 * The seed must lie inside the volume, since its own value is read before any bounds check.
	 * Returns the entry count of PV_vox, which includes voxels later moved to VeinData and is
	 * taken before morphology, so it can differ from the final mask.
	 */
	public int PortalVesselExtract(short[][] vesselData,short[][] PVResult,int PV_x_seed,int PV_y_seed,int PV_z_seed,int PVM,int Error_Erase,boolean debug) {
		if (debug == true) {
			IJ.log("Start PortalVesselExtract");
		}

		List<Integer> signalSurface = new ArrayList<Integer>();
		List<Short> ThreshList = new ArrayList<Short>();

		int MaxX=PV_x_seed, MaxY=PV_y_seed, MaxZ=PV_z_seed;
		int seedX,seedY,seedZ;
		int GrowingCount;

		int nX,nY,nZ;
		short nThresh;


		// Every mask and index is reset so repeated calls on one instance start from an empty
		// region.
		for(int k = 0; k < Depth; k++){
			for(int j = 0; j < Height; j++){
				for(int i = 0; i < Width; i++){
					PortalVesselData[k][i + j * Width] = false;
					VeinData[k][i + j * Width] = false;
					PVIndex[k][i + j * Width]=-1;
				}
			}
		}

		PV_vox.ClearVoxel();
		Vein_vox.ClearVoxel();

		/*seed決め*/
		short maxSD = vesselData[PV_z_seed][PV_x_seed + PV_y_seed * Width];
		// The seed moves to the brightest voxel in the 5x5x5 cube around the given point, clipped
		// at the volume edges; strict < keeps the first maximum found. Example: seed value 100 and
		// a neighbour at offset (+1,-1,0) with 120 moves the seed to that neighbour.
		for (int a = -2; a <= 2; a++) {
			if ((PV_x_seed + a) >= 0 && (PV_x_seed + a) < Width) {
				for (int b = -2; b <= 2; b++) {
					if ((PV_y_seed + b) >= 0 && (PV_y_seed + b) < Height) {
						for (int c = -2; c <= 2; c++) {
							if ((PV_z_seed + c) >= 0 && (PV_z_seed + c) < Depth) {
								if (maxSD < vesselData[PV_z_seed+c][PV_x_seed + a + (PV_y_seed + b) * Width]) {
									maxSD = vesselData[PV_z_seed+c][PV_x_seed + a + (PV_y_seed + b) * Width];
									MaxX = PV_x_seed + a;
									MaxY = PV_y_seed + b;
									MaxZ = PV_z_seed + c;
								}
							}
						}
					}
				}
			}
		}
		seedX=MaxX;
		seedY=MaxY;
		seedZ=MaxZ;
		// The seed is the root of the growth tree at step 0 and joins the region before any
		// threshold is tested, even if its value is below every threshold.
		PVIndex[seedZ][seedX + seedY * Width]=0;

		PV_vox.AddCoordinates(seedX,seedY,seedZ, 0);
		PortalVesselData[seedZ][seedX + seedY * Width]=true;
		if(debug == true) {
			IJ.log("Xseed:"+Integer.toString(seedX));
		}
		if(debug == true) {
			IJ.log("Yseed:"+Integer.toString(seedY));
		}
		if(debug == true) {
			IJ.log("Zseed:"+Integer.toString(seedZ));
		}

		short T_beg=StartTh;

		short T_end=EndTh;

		if(debug == true) {
			IJ.log("T_beg:\t"+T_beg);
		}
		// lower the threshold step by step, growing the region from the seed at each level
		for (short currentThr = T_beg; currentThr > T_end; currentThr--) {
			// Each round restarts at the first voxel of PV_vox, so voxels from earlier rounds are
			// re-examined against the lower threshold, and voxels appended behind the cursor are
			// expanded in the same round, breadth-first.
			int current_seed = 0;
			// GrowingCount is one more than the voxels added this round; ErrorRemover reads that
			// many entries from the tail of PV_vox.
			GrowingCount=1;

			// Marks only the voxels added in this round; ErrorRemover searches for connected blobs
			// within it.
			boolean[][] infearea=new boolean[Depth][Width * Height];

			do{
				// Voxels that are in VeinData, such as those of a moved blob, stay in the list but
				// are never expanded.
				if (VeinData[PV_vox.GetCZ(current_seed)][PV_vox.GetCX(current_seed) + PV_vox.GetCY(current_seed) * Width] == false) {
					for(int adjslice=-1;adjslice<=1;adjslice++){
						for(int adjaY=-1;adjaY<=1;adjaY++){
							for(int adjaX=-1;adjaX<=1;adjaX++){
								if(!(adjaX==0 && adjaY==0 && adjslice==0)){
									nX= PV_vox.GetCX(current_seed) + adjaX;
									nY= PV_vox.GetCY(current_seed) + adjaY;
									nZ= PV_vox.GetCZ(current_seed) + adjslice;

									if (nX >= 0 && nX < Width && nY >= 0 && nY < Height && 0 <= nZ && nZ < Depth) {

										// No expansion from voxels in slices with index above
										// seedZ that lie within 29 voxels of the seed in both x
										// and y. Example: seed (100,100,10): a voxel at
										// (120,90,11) is not expanded; ones at (130,90,11) or
										// (120,90,10) are.
										if(PV_vox.GetCZ(current_seed)<=seedZ || !((PV_vox.GetCX(current_seed)<seedX + 30) && (PV_vox.GetCX(current_seed)>seedX - 30) && (PV_vox.GetCY(current_seed)<seedY + 30) && (PV_vox.GetCY(current_seed)>seedY - 30))){

											if ((PortalVesselData[nZ][nX + nY * Width] == false) && (VeinData[nZ][nX + nY * Width] == false)){
												nThresh = vesselData[nZ][nX + nY * Width];
												// Strictly above the current threshold: at level 80
												// a value of 80 is rejected, at level 79 it is
												// taken.
												if(nThresh>currentThr){

													// PVIndex and the fourth AddCoordinates value both
													// record the parent's step plus one.
													PVIndex[nZ][nX + nY * Width] = (short) (PV_vox.GetIndex(current_seed) + 1);

													PV_vox.AddCoordinates(nX,nY,nZ, PV_vox.GetIndex(current_seed)+1);
													infearea[nZ][nX + nY * Width] = true;
													PortalVesselData[nZ][nX + nY * Width] = true;

													GrowingCount++;

												}
											}
										}
									}
								}
							}
						}
					}


				}
				// The round ends when the cursor reaches the end of the list. The loop condition
				// keeps the first round going until then; later rounds also end once GrowingCount
				// reaches PVM, which is checked only after a whole voxel's neighbours are added,
				// so it can exceed PVM by up to 25.
				if ((current_seed+1) < PV_vox.Size()) {
					current_seed = current_seed + 1;
				} else {
					break;
				}
			}while((GrowingCount<PVM) || (currentThr == T_beg));


			signalSurface.add(new Integer(GrowingCount));
			ThreshList.add(new Short(currentThr));

			if(debug == true) {
				IJ.log(currentThr+"\t"+Integer.toString(PV_vox.Size())+"\t"+Integer.toString(GrowingCount));
			}
			// Skipped in the first round and when GrowingCount is below Error_Erase, since no blob
			// added this round can then reach Error_Erase voxels.
			if(GrowingCount >= Error_Erase && currentThr != T_beg){

				ErrorRemover(Error_Erase,GrowingCount,current_seed,infearea);

			}
		}

		IJ.log("Morphology");
		Morphology morphology=new Morphology(1);


		// Each slice is passed on its own, with the same array as source and destination. SetLoop
		// is called before every operation because the one Morphology object carries the repeat
		// count between calls.
		for(int k = 0; k < Depth; k++){
			morphology.SetLoop(2);
			morphology.Closing(PortalVesselData[k], PortalVesselData[k], Height, Width);
			morphology.SetLoop(2);
			morphology.Dilation(VeinData[k], VeinData[k], Height, Width);
			morphology.SetLoop(3);
			morphology.Erosion(VeinData[k], VeinData[k], Height, Width);
		}


		// Only region voxels are written, as 255; other entries keep what the caller put there.
		// PVResult must have the shape [Depth][Width*Height].
		if(PVResult!=null){
			for(int k = 0; k < Depth; k++){
				for(int j = 0; j < Height; j++){
					for(int i = 0; i < Width; i++){
						if(PortalVesselData[k][i + j * Width]==true){
							PVResult[k][i + j * Width]=255;
						}
					}
				}
			}
		}


		return PV_vox.Size();
	}

	/**
	 * Builds two 16-bit stacks, 255 where a mask is set: the region in "PortalVein" and VeinData
	 * in "Error". A voxel set in both masks appears only in the first stack. Before any extraction
	 * both stacks are all zero.
	 */
	public void DisplayPortalVessel(){


		ImageStack stack =new ImageStack(Width,Height);

		ImageStack stack2 =new ImageStack(Width,Height);
		for(int k = 0; k <Depth; k++){
			ShortProcessor ip = new ShortProcessor(Width,Height);
			ShortProcessor ip2 = new ShortProcessor(Width,Height);
			short[] pix = (short[]) ip.getPixels();
			short[] pix2 = (short[]) ip2.getPixels();

			for(int j = 0; j < Height; j++){
				for(int i = 0; i < Width; i++){
					int index = i + j * Width;
					if(PortalVesselData[k][i + j * Width] == true){
						pix[index] = (short)255;
					}else if(VeinData[k][i + j * Width] == true){
						pix2[index] = (short)255;
					}else{
						pix[index] = (short)0;
						pix2[index] = (short)0;
					}
				}
			}


			stack.addSlice("Processed Images", ip);
			stack2.addSlice("Processed Images", ip2);
		}
		IJ.log("END");
		ImagePlus imp = new ImagePlus("PortalVein", stack);
		imp.show();
		ImagePlus imp2 = new ImagePlus("Error",stack2);
		imp2.show();
	}

	// Moves large connected regions grown at the current threshold from the portal vessel into the vein data
	private int ErrorRemover(int Error_Erase,int GrowingCount,int current_seed,boolean[][] infearea){


		int nX,nY,nZ;

		// Walks the last GrowingCount entries of PV_vox, newest first. These are the round's new
		// voxels plus one older entry, which infearea does not mark.
		for(int i=PV_vox.Size()-1;i>=PV_vox.Size()-GrowingCount;i--){
			int PreX=PV_vox.GetCX(i);
			int PreY=PV_vox.GetCY(i);
			int PreZ=PV_vox.GetCZ(i);
			// Each still-marked voxel starts a flood fill over infearea. Clearing infearea as
			// voxels are queued means each blob is filled once, and its other members are passed
			// over when the walk reaches them.
			if(infearea[PreZ][PreX+PreY*Width]){

				// Coordinates are queued as short, which holds for dimensions up to 32767.
				ArrayList<Short> QueueX=new ArrayList<Short>();
				ArrayList<Short> QueueY=new ArrayList<Short>();
				ArrayList<Short> QueueZ=new ArrayList<Short>();

				boolean errorarea[][]=new boolean[Depth][Width * Height];

				int QPoint=0;
				int ErrorCounter=1;

				QueueX.add((short) PreX);
				QueueY.add((short) PreY);
				QueueZ.add((short) PreZ);

				infearea[PreZ][PreX+PreY*Width]=false;
				errorarea[PreZ][PreX+PreY*Width]=true;
				do{

					// The 27 offsets include the voxel itself; it is already cleared, so it adds
					// nothing.
					for(int adjslice=-1;adjslice<=1;adjslice++){
						for(int adjaX=-1;adjaX<=1;adjaX++){
							for(int adjaY=-1;adjaY<=1;adjaY++){
								nX= QueueX.get(QPoint)+adjaX;
								nY= QueueY.get(QPoint)+adjaY;
								nZ= QueueZ.get(QPoint)+adjslice;
								if (nX >= 0 && nX < Width && nY >= 0 && nY < Height && 0 <= nZ && nZ < Depth) {
									if(infearea[nZ][nX+nY*Width]){
										QueueX.add((short) nX);
										QueueY.add((short) nY);
										QueueZ.add((short) nZ);
										infearea[nZ][nX+nY*Width]=false;
										errorarea[nZ][nX+nY*Width]=true;
										ErrorCounter++;
									}

								}
							}
						}

					}
					// QPoint is the read cursor and ErrorCounter the number queued, so the fill
					// ends once every queued voxel has been expanded, leaving ErrorCounter as the
					// blob size.
					QPoint++;
				}while(QPoint<ErrorCounter);


				// Only blobs of at least Error_Erase voxels are moved; smaller ones stay in
				// PortalVesselData. Example: with Error_Erase 500 a 600-voxel blob is moved and a
				// 40-voxel blob stays.
				if(ErrorCounter>=Error_Erase){

					IJ.log("Error Detection");
					current_seed=current_seed-ErrorCounter;

					for(int k = 0; k < Depth; k++){

						for(int j = 0; j < Height; j++){

							for(int x = 0; x < Width; x++){

								// Each blob voxel leaves the region, and it and its 26 neighbours
								// inside the volume go into VeinData. Later rounds therefore
								// neither re-add voxels at the blob's border nor expand region
								// voxels that touch it.
								if(errorarea[k][x + j * Width] == true){

									PortalVesselData[k][x + j * Width] = false;
									for(int adjslice=-1;adjslice<=1;adjslice++){
										for(int adjaX=-1;adjaX<=1;adjaX++){
											for(int adjaY=-1;adjaY<=1;adjaY++){
												if(k+adjslice>=0 && k+adjslice<Depth && x+adjaX>=0 && x+adjaX<Width && j+adjaY>=0 && j+adjaY<Height){
													VeinData[k+adjslice][x + adjaX + (j + adjaY) * Width] = true;
												}
											}
										}

									}

								}
							}
						}

					}


				}

			}else if(!infearea[PreZ][PreX+PreY*Width]){
				if(!PortalVesselData[PreZ][PreX+PreY*Width]){
					current_seed--;
				}
			}
		}
		return current_seed;
	}


}
