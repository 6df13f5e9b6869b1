/*
 * Segments a vessel from a 3D short-valued volume by region growing from a seed while the
 * intensity threshold is lowered one step per round. The constructor sizes the masks;
 * PortalVesselExtract clears them and moves the seed to the brightest nearby voxel. For each
 * threshold it then grows through 26-neighbours and passes the voxels added that round to
 * ErrorRemover, which moves large connected groups from the vessel mask into a dilated vein mask.
 * Per-slice morphology then adjusts both masks, which can be written to labelField.
 * DisplayPortalVessel shows the masks left by the last extraction.
 */
package Vessel;

import MyFilter.Morphology;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.util.ArrayList;
import java.util.List;

public class PVExtraction80kv {
	/**
	 * Grown voxels in the order they were added; each entry holds coordinates and an index one
	 * larger than the index of the voxel it grew from.
	 */
	private VesselVoxel3 PV_vox = new VesselVoxel3();
	private VesselVoxel3 Vein_vox = new VesselVoxel3();
	/**
	 * Masks are indexed [z][y*Width+x], one flattened slice per z.
	 */
	private boolean PortalVesselData[][];
	private boolean VeinData[][];
	/**
	 * -1 marks voxels not reached; otherwise holds the growth step count from the seed, which is
	 * 0.
	 */
	private short PVIndex[][];
	private int Width, Height, Depth;
	private final short StartTh = 100;
	private final short EndTh = 40-0; //Bits to CT value
	

	public PVExtraction80kv(int Width, int Height, int Depth) {
		this.Width = Width;
		this.Height = Height;
		this.Depth = Depth;
		
		PortalVesselData =new boolean[Depth][Width*Height];
		VeinData =new boolean[Depth][Width*Height];
		PVIndex =new short[Depth][Width*Height];
		for(int z=0; z<Depth; z++){
			for(int i=0; i<Width*Height; i++){
				PortalVesselData[z][i] = false;
				VeinData[z][i] = false;
			}
		}
	}
	
	/**
	 * Same extraction without writing a label volume.
	 */
	public int PortalVesselExtract(short Data[][], int x_seed, int y_seed, int z_seed, int Sigma_T, int Sigma_vein, boolean EN_Debug){
		return PortalVesselExtract(Data, null, x_seed, y_seed, z_seed, Sigma_T, Sigma_vein, EN_Debug);
	}

	public int PortalVesselExtract(short Data[][], short labelField[][], int x_seed, int y_seed, int z_seed, int Sigma_T, int Sigma_vein, boolean EN_Debug){
		int PV_Added, PV_tmp;
		short x, y, z, i;
		short T_beg, T_end;
		List Rcnt, SeverL;
		int Xseed, Yseed, Zseed;
		boolean Next;
		
		
		if(EN_Debug) IJ.log("Start PortalVesselExtract");
		
		Rcnt = new ArrayList();
		SeverL = new ArrayList();

		for(z=0; z<Depth; z++){
			for(y=0; y<Height; y++){
				for(x=0; x<Width; x++){
					PortalVesselData[z][y*Width+x] = false;
					VeinData[z][y*Width+x] = false;
					PVIndex[z][y*Width+x] = -1;
				}
			}
		}
		PV_vox.ClearVoxel();
		Vein_vox.ClearVoxel();

		//Seeding
		short MaxCT = Data[z_seed][y_seed*Width+x_seed];
		short MaxCX = (short)x_seed;
		short MaxCY = (short)y_seed;
		short MaxCZ = (short)z_seed;
		// Searches a 5x5x5 window, clipped to the volume, for the brightest voxel. Only a strictly
		// larger value replaces the current best, so on ties the given seed is kept.
		for(i=-2; i<=2; i++){
			if(x_seed+i>=0 && x_seed+i<Width)
				for(int j=-2; j<=2; j++){
					if(y_seed+j>=0 && y_seed+j<Height)
						for(int k=-2; k<=2; k++){
							if(z_seed+k>=0 && z_seed+k<Depth){
								if(MaxCT<Data[z_seed+k][(y_seed+j)*Width+x_seed+i]){
									MaxCT = Data[z_seed+k][(y_seed+j)*Width+x_seed+i];
									MaxCX = (short)(x_seed + i);
									MaxCY = (short)(y_seed + j);
									MaxCZ = (short)(z_seed + k);
								}
							}
						}
				}
		}
		
		Xseed = MaxCX;
		Yseed = MaxCY;
		Zseed = MaxCZ;
		PVIndex[Zseed][Yseed*Width+Xseed] = 0;
		PV_vox.AddCoordinates(MaxCX, MaxCY, MaxCZ, 0);
		PortalVesselData[Zseed][Yseed*Width+Xseed] = true;
		if(EN_Debug) IJ.log("Xseed:" +Integer.toString(Xseed));
		if(EN_Debug) IJ.log("Yseed:" +Integer.toString(Yseed));
		if(EN_Debug) IJ.log("Zseed:" +Integer.toString(Zseed));

		// For a seed value of 1500, T_beg is 1450 and T_end is 1300, giving 150 rounds. For a seed
		// value of 1400, T_end would be 1200 and is raised to 1220.
		T_beg = (short)(Data[Zseed][Yseed*Width+Xseed]-50); //this is strange??
		T_end = (short)(Data[Zseed][Yseed*Width+Xseed]-50-150); //new T_end with less threshold

		//lower limit of the end threshold
		if(T_end < 1220)
			T_end = (short)1220;
		
		if(EN_Debug) IJ.log("T_beg:\t" +T_beg);
		// Each round rescans the whole list from index 0, so voxels from earlier rounds can expand
		// under the lower threshold. errormask2 is fresh each round and marks only that round's
		// additions.
		for(i=T_beg; i>T_end; i--){ 
			PV_tmp = 0;
			PV_Added = 1;
			boolean errormask2[][] = new boolean[Depth][Width*Height];

			do{
				x = (short) PV_vox.GetCX(PV_tmp);
				y = (short) PV_vox.GetCY(PV_tmp);
				z = (short) PV_vox.GetCZ(PV_tmp);
				
				//Vessel Vein Wall Extraction //Don't grow again
				if(VeinData[z][y*Width+x]==false){
					//26 neighbor search
					for(int kk=-1; kk<=1; kk++){  
						for(int jj=-1; jj<=1; jj++){
							for(int ii=-1; ii<=1; ii++){
								if(ii==0 && jj==0 && kk==0) continue;
								int nx = x+ii;
								int ny = y+jj;
								int nz = z+kk;
								//Wrong Little vein exclusion
								if(nx>=0 && nx<Width && ny>=0 && ny<Height && 0<= nz && nz <Depth){
									// The test uses the current voxel, not the neighbour. Voxels
									// in slices past the seed and within 29 of it in both x and y
									// add no neighbours.
									if((z > Zseed) && (x < Xseed+30) && (x > Xseed-30) && (y < Yseed+30) && (y > Yseed-30)){
											//No Change
									} else {
										
										if(PortalVesselData[nz][ny*Width+nx]) continue;
										if(VeinData[nz][ny*Width+nx]) continue;
											
										// The value must strictly exceed the round's threshold i.
										if(Data[nz][ny*Width+nx]>i){ //constant region growing
											PVIndex[nz][ny*Width+nx] = (short)(PV_vox.GetIndex(PV_tmp)+1);
											PV_vox.AddCoordinates(nx, ny, nz, PV_vox.GetIndex(PV_tmp)+1);
											errormask2[nz][ny*Width+nx] = true;
											PortalVesselData[nz][ny*Width+nx] = true;
											PV_Added++;
										}
									}
								}
							}
						}
					}
				}
					
				// Walking the growing list by PV_tmp gives breadth-first order. A round ends when
				// the list is exhausted or PV_Added reaches Sigma_T. The first round always runs
				// until the list is exhausted.
				if(PV_tmp+1<PV_vox.Size()){
					 PV_tmp++;
					 Next = true;
						
				}else{
					 Next = false;
				}
				
			//the first threshold grows without the Sigma_T limit
			} while(Next&&(PV_Added<Sigma_T||i==T_beg));
			
			// Records the count and the threshold for each round.
			Rcnt.add(new Integer(PV_Added));
			SeverL.add(new Short(i));
			if(EN_Debug) IJ.log(i+"\t"+Integer.toString(PV_vox.Size())+"\t"+Integer.toString(PV_Added));
			
			//Error Detection
			if(PV_Added>=Sigma_vein && i!=T_beg){
		
				ErrorRemover(Sigma_vein, PV_Added, PV_tmp, errormask2);
			}
		}
		
		IJ.log("Morphology");
		Morphology MOR= new Morphology(1);
		
		// Each slice is processed in 2D in place, with the same array as source and destination.
		// Vessel data gets a closing with loop 2. Vein data gets a dilation with loop 2, then an
		// erosion with loop 3.
		for(i=0; i<Depth; i++){
			MOR.SetLoop(2);
			MOR.Closing(PortalVesselData[i], PortalVesselData[i], Height, Width);
			MOR.SetLoop(2); 
			MOR.Dilation(VeinData[i], VeinData[i], Height, Width);
			MOR.SetLoop(3);
			MOR.Erosion(VeinData[i], VeinData[i], Height, Width);
		}
		
		
		// The vessel label 255 takes precedence over the vein label 127. Voxels in neither mask
		// keep their existing label values.
		if(labelField != null){
			for(z=0; z<Depth; z++){
				for(y=0; y<Height; y++){
					for(x=0; x<Width; x++){
						if(PortalVesselData[z][y*Width+x]){
							labelField[z][y*Width+x] = 255;
						}
						else if (VeinData[z][y*Width+x]){
							labelField[z][y*Width+x] = 127;
						}
					}
				}
			}
		}
		
		// ErrorRemover clears only mask flags, so this count still includes voxels later moved to
		// the vein mask.
		return PV_vox.Size();
	}
	
	/**
	 * A voxel set in both masks appears only in the "PortalVein" stack.
	 */
	public void DisplayPortalVessel(){
		
		ImageStack imageStack = new ImageStack(Width, Height);
		ImageStack imageStackvein = new ImageStack(Width, Height);
		for(int i=0; i<Depth; i++){		
			ImageProcessor imageProcessor = new ShortProcessor(Width, Height);
			ImageProcessor imageProcessorvein = new ShortProcessor(Width, Height);
			
			short[] pixels = (short[]) imageProcessor.getPixels();
			short[] pixelsvein = (short[]) imageProcessorvein.getPixels();
			short j, k;
			for (j = 0; j < Height; j++) {
				for (k = 0; k < Width; k++) {
					int idx =  j*Width+k;

					if(PortalVesselData[i][j*Width+k] == true){
						pixels[idx] = (short)255;
					}
					else if(VeinData[i][j*Width+k] == true){	
						pixelsvein[idx] = (short)255;
					}
					else {
						pixels[idx] = (short)0;
						pixelsvein[idx] = (short)0;
					}
				}
			}
			imageStack.addSlice("Processed Images", imageProcessor);
			imageStackvein.addSlice("Processed Images", imageProcessorvein);
		}
		IJ.log("END");
		new ImagePlus("PortalVein", imageStack).show();
		new ImagePlus("Error", imageStackvein).show();
	}

	
	/**
	 * Walks the last NumOfError entries of PV_vox backwards; for example, with Size 500 and
	 * NumOfError 40, indices 499 down to 460. Each entry still marked in ErrorData seeds a
	 * 26-connected flood fill over ErrorData, and the fill clears what it visits so every
	 * component is counted once. A component of at least Sigma_Vein voxels is removed from
	 * PortalVesselData. Its 3x3x3 neighbourhood is set in VeinData.
	 */
	private int ErrorRemover(int Sigma_Vein, int NumOfError, int PV_tmp, boolean ErrorData[][]){
		int i;
		int tmpV, nx, ny, nz; 

		boolean Loop;
		int SrcIndex, SearchRsl;
		ArrayList<Short> TmpStackX = new ArrayList<Short>();
		ArrayList<Short> TmpStackY = new ArrayList<Short>();
		ArrayList<Short> TmpStackZ = new ArrayList<Short>();
		boolean SearchData[][] = new boolean[Depth][Width*Height];

		int VoxSize = PV_vox.Size();
		for(i=VoxSize-1; i>=VoxSize-NumOfError; i--){
			tmpV = i;
			nx = PV_vox.GetCX(tmpV);
			ny = PV_vox.GetCY(tmpV);
			nz = PV_vox.GetCZ(tmpV);

			//**Check difference
			if(ErrorData[nz][ny*Width+nx] == true){
				// SearchData is reset for each component so that only the current component is
				// removed.
				for(int j=0; j<Depth; j++){
					for(int k=0; k<Width*Height; k++)
						SearchData[j][k] = false;
				}
				TmpStackX.clear();
				TmpStackY.clear();
				TmpStackZ.clear();		
				TmpStackX.add((short)nx); //Error Voxel List
				TmpStackY.add((short)ny);
				TmpStackZ.add((short)nz);
				ErrorData[nz][ny*Width+nx] = false;
				
				SearchData[nz][ny*Width+nx] = true;
				SrcIndex=0;
				SearchRsl=1;
				do{
					nx = (int)TmpStackX.get(SrcIndex);
					ny = (int)TmpStackY.get(SrcIndex);
					nz = (int)TmpStackZ.get(SrcIndex);
					
					for(int kk=-1; kk<=1; kk++){
						for(int jj=-1; jj<=1; jj++){
							for(int ii=-1; ii<=1; ii++){
								int x, y, z; 
								x=nx+ii;
								y=ny+jj;
								z=nz+kk;
								if(x>=0&&x<Width&&y>=0&&y<Height && 0<=z && z<Depth){
									// The centre offset is also visited, but it was already
									// cleared, so it is not added twice.
									if(ErrorData[z][y*Width+x]==true){
										TmpStackX.add((short)x);
										TmpStackY.add((short)y);
										TmpStackZ.add((short)z);
										ErrorData[z][y*Width+x] = false;
										SearchData[z][y*Width+x] = true;
										SearchRsl++;
									}
								}
							}
						}
					}
					SrcIndex++;
					Loop = (SrcIndex<TmpStackX.size());
				} while(Loop);
				
				if (SearchRsl>=Sigma_Vein){
					IJ.log("Error Detection");				
					// Lowers the search position by the size of the removed component.
					PV_tmp -= SearchRsl;					
					for(int j=0; j<Depth; j++){
						for(int k=0; k<Height; k++){
							for(int l=0; l<Width; l++){
								if(SearchData[j][k*Width+l] == true){
									PortalVesselData[j][k*Width+l] = false;
									for(int kk=-1; kk<=1; kk++){
										for(int jj=-1; jj<=1; jj++){
											for(int ii=-1; ii<=1; ii++){
												if(j+kk>=0 && j+kk<Depth && k+jj>=0 && k+jj<Height && l+ii>=0 && l+ii<Width)
													VeinData[j+kk][(k+jj)*Width+l+ii] = true;
											}
										}
									}
								}
							}
						}
					}
				}
			}else{
				// Entries that are no longer vessel and were already consumed by an earlier fill
				// also lower PV_tmp by one.
				if(PortalVesselData[nz][ny*Width+nx]==false&&ErrorData[nz][ny*Width+nx]==false) PV_tmp--;
			}
		}
		return PV_tmp;
	}
}
