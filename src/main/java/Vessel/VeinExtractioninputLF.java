/*
 * Grows a vessel region through a 16-bit volume held as one short array per slice, starting from a
 * seed voxel, while lowering an intensity threshold one step at a time. PortalVesselExtract resets
 * all masks, moves the seed, then for each threshold walks the growing voxel list in PV_vox and
 * appends neighbours that are bright enough. When one threshold adds a large connected burst,
 * ErrorRemover moves that burst out of PortalVesselData into VeinData, which later growth then
 * avoids. The masks are smoothed per slice, and the vessel mask is written into the caller's
 * output slices. DisplayPortalVessel reads the same masks.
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

public class VeinExtractioninputLF {
	/**
	 * Grown voxels in the order they were added, each tagged with its step count from the seed;
	 * the growth loop reads this list while appending to it.
	 */
	private VesselVoxel3 PV_vox = new VesselVoxel3();
	private VesselVoxel3 Vein_vox = new VesselVoxel3();
	/**
	 * Vessel mask, one row per slice, indexed y * Width + x.
	 */
	private boolean[][] PortalVesselData;
	/**
	 * Voxels excluded from growth: ErrorRemover sets them, and growth neither enters nor expands
	 * from them.
	 */
	private boolean[][] VeinData;
	/**
	 * Step count from the seed per voxel, or -1 if not reached; kept as a short, so it wraps past
	 * 32767 steps.
	 */
	private short[][] PVIndex;
	private int Width;
	private int Height;
	private int Depth;
	/**
	 * Thresholds run from StartTh down to EndTh + 1; with 100 and 40 that is 60 passes.
	 */
	private final short StartTh = 100;
	private final short EndTh   = 40;//40
	
	  public VeinExtractioninputLF(int width, int height, int size)
	  {
	    Width = width;
	    Height = height;
	    Depth = size;
	    PortalVesselData = new boolean[Depth][Width * Height];
	    VeinData= new boolean[Depth][Width * Height];
	    PVIndex =  new short[Depth][Width * Height];
	    for(int z=0; z < Depth; ++z){
	    	for(int i=0; i < Width * Height; ++i) {
	    		PortalVesselData[z][i] = false;
	    		VeinData[z][i] = false;
	    	}
	    }
	  }
	  /**
	   * Same extraction without an output volume; the final write-back is then skipped.
	   */
	  public int PortalVesselExtract(short[][] data, int xseed, int yseed, int zseed, int EndVxlNum, int ErrRemoveTh, boolean verbose){
		  return PortalVesselExtract(data, null, xseed, yseed, zseed, EndVxlNum, ErrRemoveTh, verbose);
	  }
	  /**
	   * Returns the length of the voxel list, which still counts voxels that ErrorRemover later
	   * dropped from the mask.
	   */
	  public int PortalVesselExtract(short[][] data, short[][] Hepaticvein, int xseed, int yseed, int zseed, int EndVxlNum, int ErrRemoveTh, boolean verbose){
		  if(verbose)
			  IJ.log("Start PortalVesselExtract");
		  
		  List<Integer> nlist = new ArrayList<Integer>();//追加体積
		  List<Short> alist = new ArrayList<Short>();//threshold
		  int LayerSize;
		  int flag;
		  
		  // Resets both masks and the step counts, so one instance can be reused for another seed.
		  for (int z = 0; z < Depth; ++z) {
			  for(int y = 0; y < Height ; ++y) {
				  for(int x = 0; x < Width; ++x) {
					  PortalVesselData[z][y*Width + x] = false;
					  VeinData[z][y*Width + x] = false;
					  PVIndex[z][y*Width + x] = -1;
				  }
			  }
		  }
		//血管ポリゴンデータをクリア
		  PV_vox.ClearVoxel();
		  Vein_vox.ClearVoxel();
		  int tmpxseed, tmpyseed, tmpzseed;	        
		  // Moves the seed to the brightest voxel in the 5x5x5 box around it, clipped at the
		  // volume edges. Because only a strictly greater value wins, a tie keeps the first voxel
		  // found; e.g. a seed value of 90 with 120 at (+1,-1,+1) moves the seed there.
		  short tmp = data[zseed][yseed * Width + xseed]; 
		  tmpxseed = xseed;
		  tmpyseed = yseed;
		  tmpzseed = zseed;
		  // move the seed to the brightest voxel in its 5x5x5 neighbourhood
		  for(int x = -2; x<=2; ++x){
			  if((xseed + x <0) || (xseed+x >= Width))
				  continue;
			  for(int y=-2; y<=2; ++y){
				  if((yseed +y < 0) || (yseed+y >= Height))
					  continue;
		          for(int z = -2; z <= 2; ++z){
		        	  if((zseed+z < 0) || (zseed+z >= Depth))
		        		  continue;
		        	  if(tmp < data[zseed+z][(yseed+y) * Width + xseed + x]){
		        		  tmp = data[zseed + z][(yseed + y) * Width + xseed + x]; 
		        		  tmpxseed = xseed + x;
		        		  tmpyseed = yseed + y;
		        		  tmpzseed = zseed + z;
		        	  }
		          }
			  }
		  }
		  xseed = tmpxseed;
		  yseed = tmpyseed;
		  zseed = tmpzseed;
		  
		  // The seed is step 0 and the first list entry, so each pass starts its walk from it.
		  PVIndex[zseed][yseed * Width + xseed] = 0;
		  PV_vox.AddCoordinates(xseed, yseed, zseed, 0);
		  PortalVesselData[zseed][yseed * Width + xseed] = true;
		  if(verbose)
			  IJ.log("Xseed:" + Integer.toString(xseed));
		  if(verbose)
			  IJ.log("Yseed:" + Integer.toString(yseed));
		  if(verbose)
			  IJ.log("Zseed:" + Integer.toString(zseed));
		  //閾値の最小値
		  int T_beg = StartTh, T_end = EndTh;
		  
		  
		  if(verbose)
			  IJ.log("T_beg:\t" + T_beg);
		
		  int index = 0;
		  //抽出開始
		  for (short threshold = (short) T_beg; threshold > T_end; --threshold) {
			  // LayerSize counts the seed plus the voxels added at this threshold; EndVxlNum caps
			  // it.
			  LayerSize = 1;
			  index = 0;
			  // Marks only the voxels added in this pass, so ErrorRemover can tell the new layer
			  // from older growth.
			  boolean[][] tmpdata = new boolean[Depth][Width * Height];
			  int j,i,z;
	          do {
	        	  int x = PV_vox.GetCX(index);
	        	  int y = PV_vox.GetCY(index);
	        	  int Z = PV_vox.GetCZ(index);
	        	  int tmpx, tmpy, tmpz;
	        	  // A voxel moved into VeinData stays in the list but spreads no further.
	        	  if(VeinData[Z][y * Width + x] == true);
	        	  else{
	        	  for (z = -1; z <= 1; ++z) {
				        for (j = -1; j <= 1; ++j) {
					          for (i = -1 ; i <= 1; ++i) {
							            if ((i != 0) || (j != 0) || (z != 0)) {
							              tmpx = x + i;
							              tmpy = y + j;
							              tmpz = Z + z;
							              //zが正の範囲に収まっているかの確認
							              if ((tmpx >= 0) && (tmpx < Width) &&
							                  (tmpy >= 0) && (tmpy < Height)) {
							        	  // Only voxels at or past the seed slice spread, so
							        	  // growth can step one slice below zseed but no further.
							        	  if((0<= tmpz) && (tmpz < Depth) && (Z >= zseed)){
							                if (!PortalVesselData[tmpz][tmpy * Width + tmpx] && !VeinData[tmpz][tmpy * Width + tmpx]) {
							                  if (data[tmpz][tmpy * Width + tmpx]	> threshold) {
							                    // A child gets its parent's step count plus one.
							                    PVIndex[tmpz][tmpy * Width + tmpx] = (short) (PV_vox.GetIndex(index) + 1);
							                    PV_vox.AddCoordinates(tmpx, tmpy, tmpz, PV_vox.GetIndex(index) + 1);
							                    tmpdata[tmpz][tmpy * Width + tmpx] =true;
							                    PortalVesselData[tmpz][tmpy * Width + tmpx] = true;
							                    ++LayerSize;
							                  }
							                }
							        	  }
							              }
							            }
							          }
							        }
	        	  }
	        	  }//else 
						// The walk restarts at 0 for every threshold and runs on through entries
						// appended during the same pass, which makes it a breadth-first flood at
						// the current threshold.
						if(index + 1 < PV_vox.Size()){
						    ++index;
						    flag = 1;
						}
				        else
				        	flag = 0;
			      }//do
			      while(flag != 0 && LayerSize < EndVxlNum);
				    // Records the added volume and threshold for each pass.
				    nlist.add(new Integer(LayerSize));
				    alist.add(new Short(threshold));
				    if(verbose)
				    	IJ.log( threshold + "\t" + Integer.toString(PV_vox.Size()) + "\t" + Integer.toString(LayerSize));
				    // The first threshold is exempt, so the initial flood from the seed is never
				    // removed, however large.
				    if(LayerSize >= ErrRemoveTh){
				    	if(threshold != T_beg){
				    		ErrorRemover(ErrRemoveTh, LayerSize, index, tmpdata);
				    	}
				    }
			      }//for
		  
		  						IJ.log("Morphology");
			  					// Each slice of both masks goes through the Morphology filter in
			  					// place, with source and target the same array; SetLoop is called
			  					// before every operation to set its repeat count.
			  					Morphology morphology = new Morphology(1);
			  					for(int z = 0; z < Depth; ++z){
			  						morphology.SetLoop(2);
			  						morphology.Closing(PortalVesselData[z], PortalVesselData[z], Height, Width);
			  						morphology.SetLoop(2);
			  						morphology.Dilation(VeinData[z], VeinData[z], Height, Width);
			  						morphology.SetLoop(3);
			  						morphology.Erosion(VeinData[z], VeinData[z], Height, Width);
			  					}
		  					
			  					// Only vessel voxels are written, as 255; other output values are
			  					// left as they were.
			  					for(int z = 0; z < Depth; ++z){
			  						for(int y = 0; y < Height; ++y){
			  							for(int x = 0; x < Width; ++x){
			  								if(Hepaticvein != null && PortalVesselData[z][y * Width + x] == true){
			  									Hepaticvein[z][y * Width + x] = (short) 255;
			  								}
			  							}
			  						}
			  					}
		  
		  return PV_vox.Size();
	  };
	  
	 
	  /**
	   * Shows the masks as two 16-bit stacks, "HepaticVein" for vessel voxels and "Error" for
	   * excluded ones, with vessel taking priority where both are set.
	   */
	  public void DisplayPortalVessel() {
		  ImageStack ResultImage = new ImageStack(Width, Height);
		  ImageStack NewResultImage = new ImageStack(Width, Height);
		  for (int z = 0; z < Depth; ++z) {
	          ImageProcessor ip = new ShortProcessor(Width, Height);
	          ImageProcessor Errip = new ShortProcessor(Width, Height);
	          short[] data0 = (short[]) ip.getPixels();
	          short[] data1 = (short[]) Errip.getPixels();
	          for (int y = 0; y < Height; ++y) {
	            for (int x = 0; x < Width; ++x) {
	              int tmpalt = y * Width + x;
	              //255だけ表示
	              if (PortalVesselData[z][y * Width + x] == true) {
	            	  data0[tmpalt] = (short) 255;
	              }else if(VeinData[z][y * Width + x] == true)
	            	  data1[tmpalt] = (short) 255;
	              else {
	            	  data0[tmpalt] = (short) 0;
	            	  data1[tmpalt] = (short) 0;
	              }
	            }
	          }
	          ResultImage.addSlice("Processed Images", ip);
	          NewResultImage.addSlice("Processed Images", Errip);
	        } 
		  	IJ.log("END");
		  new ImagePlus("HepaticVein", ResultImage).show();
		  new ImagePlus("Error", NewResultImage).show();
	  }
	  /**
	   * Splits this pass's new voxels into 26-connected groups and removes each group whose size
	   * reaches ErrRemoveTh. E.g. with a limit of 1500, a group of 1600 is removed while one of
	   * 300 stays.
	   */
	  private int ErrorRemover(int ErrRemoveTh, int LayerSize, int index, boolean[][] tmpdata){
		  int x, y, z;
		  int tmpx, tmpy, tmpz;
		  int m, j, i;
		  int count = 0;
		  int size = PV_vox.Size();	  

		  // Scans the last LayerSize list entries, newest first; LayerSize includes the seed's
		  // count of 1, so one older entry is also visited, and tmpdata rejects it.
		  for(int count_null = size-1; count_null >= size - LayerSize; --count_null){
			  x = PV_vox.GetCX(count_null);
			  y = PV_vox.GetCY(count_null);
			  z = PV_vox.GetCZ(count_null);
			  // Flood-fills through tmpdata and clears each voxel as it is queued, so every voxel
			  // joins one group only and later scans skip it.
			  if(tmpdata[z][y * Width + x] == true){
				  // collect the connected region of voxels added in this layer
				  boolean[][] Error0 = new boolean[Depth][Width * Height];
				  ArrayList<Short> Array_x = new ArrayList<Short>();
			      ArrayList<Short> Array_y = new ArrayList<Short>();
			      ArrayList<Short> Array_z = new ArrayList<Short>();
			      Array_x.add((short)x);
			      Array_y.add((short)y);
			      Array_z.add((short)z);
			      tmpdata[z][y * Width + x] = false;
			      Error0[z][y * Width + x] = true;
			      count=1;
			      int Erroradd=0;
			      do{
			    	  short Short_x = Array_x.get(Erroradd);
			    	  short Short_y = Array_y.get(Erroradd);
			    	  short Short_z = Array_z.get(Erroradd);		  
				      for(m = -1 ;m <= 1; ++m){
				    	  for(j = -1; j <= 1; ++j){
				    		  for(i = -1; i <= 1; ++i){
				    			  tmpx = Short_x + i;
									tmpy = Short_y + j;
									tmpz = Short_z + m;
									if ((tmpx >= 0) && (tmpx < Width) && (tmpy >= 0) && (tmpy < Height)) {
										  if((0<= tmpz) && (tmpz < Depth)){
											if(tmpdata[tmpz][tmpy * Width + tmpx] == true){
												Array_x.add((short) tmpx);
												Array_y.add((short) tmpy);
												Array_z.add((short) tmpz);
												tmpdata[tmpz][tmpy * Width + tmpx] = false;
												Error0[tmpz][tmpy * Width + tmpx] = true;
												++count;
												}
										  }
									}
				    	  }//i
				      }//j
				      }//m
				      ++Erroradd;
			      }while(Erroradd < Array_x.size());
				  if(count >= ErrRemoveTh){
					  IJ.log("Error Detection");
					  index -= count;
					  for (int k = 0; k < Depth; ++k)
					        for (int l = 0; l < Height; ++l)
					          for (int n = 0; n < Width; ++n)
					            if (Error0[k][l * Width + n] == true) {
					            	// The removed voxel and its 3x3x3 neighbourhood go into
					            	// VeinData, which keeps growth from re-entering the gap next
					            	// pass.
					            	PortalVesselData[k][l * Width + n] = false;
					            	for(int o = -1 ;o <= 1; ++o){
								    	  for(int p = -1; p <= 1; ++p){
								    		  for(int q = -1; q <= 1; ++q){
								    			  if((k+o >= 0) && (k+o < Depth) && (l+p >= 0) && (l+p < Height) && (n+q >= 0) && (n+q < Width))
								    				  VeinData[k+o][(l+p) * Width + n +q] = true;
								    		  }
								    	  }
								      }
					            	
					            }
				  }
			  }else if((tmpdata[z][y * Width + x] == false) && (PortalVesselData[z][y * Width + x] == false)){
				  // Counts a list entry that is in neither this pass's layer nor the vessel mask.
				  index -= 1;
			  }
		  }
		  // The adjusted index is computed from the removed group sizes; the voxel list itself is
		  // not shortened.
		  return index;
	  }
}
