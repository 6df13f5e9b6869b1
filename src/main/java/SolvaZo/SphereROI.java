/*
 * Grows a thresholded region inside a ball-shaped mask around a centre voxel. It then splits the
 * voxels where that region meets the ball's surface into connected patches, and wraps each patch
 * as a CrossSection whose parent is the seed cross section. RegionGrowing runs the whole sequence:
 * it seeds from the seed section's voxels, expands by 26-connectivity above an intensity threshold
 * (skipping labelled areas when any are present), marks and smooths the surface contact voxels,
 * runs CSDetection and then CheckNeedSubCS. CheckNeedSubCS starts a child ROI of the same radius
 * for each child section whose surface-area ratio to its parent exceeds 1.5, and grows that child
 * recursively. The boolean used array is shared by every ROI in that tree, and CheckCSError later
 * inspects the sections that GetDistalROICS gathers, using the threshold that RegionGrowing
 * stored.
 */
package SolvaZo;

import SolvaZo.Voxel.Voxel;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import java.util.ArrayList;

public class SphereROI extends SolvaZo_2{
	
	
	/**
	 * Ball radius in voxels. The constructor passes 2*Radius+1 as each cube side, and every sphere
	 * loop maps an offset in -Radius..Radius to a local index by adding Radius.
	 */
	private short  Radius;
	
	/**
	 * Child cross sections found on this ball's surface, in discovery order. Sections marked as
	 * errors stay in the list with their flag set.
	 */
	private ArrayList<CrossSection> CSList; //bronch piece
	/**
	 * Seed voxels first, then every voxel this ROI claimed, all in image coordinates. The list
	 * doubles as the breadth-first queue of RegionGrowing.
	 */
	private ArrayList<Voxel> RegionVoxelList; //voxels of the grown region inside this roi
	
	/**
	 * Local mask [z][y*Width+x] of grown voxels that touch the ball's edge, widened by the
	 * smoothing passes and later grouped into cross sections.
	 */
	private boolean[][] BorderVoxel;
	/**
	 * Allocated only by CheckTumorInROI when a labelled voxel falls inside the ball. RegionGrowing
	 * reads it only when that method returned true, because otherwise it is still null.
	 */
	private boolean[][] RestrictedArea;
	
	private SphereROI ParentROI;
	private ArrayList<SphereROI> SubROIList;
	
	/**
	 * Intensity threshold stored by RegionGrowing. CheckVesselConnection compares pixels against
	 * it, so RegionGrowing must run on this ROI before CheckCSError does.
	 */
	private short Th;
	
	
	/**
	 * Builds a cube of side 2R+1 with the ball mask filled in and the centre set to inG. Radius
	 * must be assigned before CreateRoi runs, because CreateRoi reads it.
	 */
	SphereROI(short R,Voxel inG){
		super((short)(R*2+1),(short)(R*2+1),(short)(R*2+1));
		Radius=R;
		CreateRoi();
		CSList = new ArrayList<CrossSection>();
		RegionVoxelList = new ArrayList<Voxel>();
		SubROIList = new ArrayList<SphereROI>();
		// Indexed [z][y*Width+x] in ROI-local coordinates, like the Roi mask it is tested against.
		BorderVoxel=new boolean[Depth][Width*Height];
		SetCenter(inG);
	}

	
	/**
	 * Runs region growing inside the roi and collects the child cross sections.
	 * **/
	public void RegionGrowing(ImagePlus imp,ImagePlus label,CrossSection CS1,boolean[][] used,short inTh){
		int imp_w=imp.getWidth();
		int imp_h=imp.getHeight();
		int imp_d=imp.getStackSize();
		ImageStack imp_stack = imp.getStack();
		ImageStack label_stack = label.getStack();
		// CS1 must supply at least one voxel, because the growing loop below reads index 0 before
		// it ever checks the list size.
		short VoxelNum = CS1.GetCSVoxelSize();
		Th=inTh;
		// Offset from local to image coordinates: image = local + case. For example, with centre x
		// 50 and Radius 5 (Width 11, so Width/2 is 5), case_x is 45, so local x 0 is image x 45.
		// Coordinates are held as short, so image sizes must fit that range.
		short case_x = (short) (Center.GetX()-Width/2);
		short case_y = (short) (Center.GetY()-Height/2);
		short case_z = (short) (Center.GetZ()-Depth/2);
		for(int i=0;i<VoxelNum;i++){
			RegionVoxelList.add(CS1.GetCSVoxel(i));
		}
		
		// The rows are replaced by the stacks' own pixel arrays. The short[] cast needs 16-bit
		// stacks, and Java compares shorts as signed, so raw values above 32767 read as negative
		// against Th.
		short imp_pixel[][]=new short[imp_d][imp_w*imp_h];
		short label_pixel[][]=new short[imp_d][imp_w*imp_h];
		for(int d=0;d<imp_d;d++){
			imp_pixel[d]=(short[]) imp_stack.getPixels(d+1);
			label_pixel[d]=(short[]) label_stack.getPixels(d+1);
		}
		
		// Fills RestrictedArea when the label image is nonzero anywhere inside the ball; the
		// branch below then also refuses restricted voxels.
		boolean DetectTumor = CheckTumorInROI(label_pixel,imp_d,imp_h,imp_w,CS1);
		if(DetectTumor)IJ.log("Found Tumor");
		
		// CS1 must have a parent cross section here, because its centroid is read.
		Voxel parentG = CS1.GetParentCS().GetG();
		Voxel currentG = CS1.GetG();
		short vector_parent_child[] = new short[3];
		vector_parent_child[0] = (short) (currentG.GetX()-parentG.GetX());
		vector_parent_child[1] = (short) (currentG.GetY()-parentG.GetY());
		vector_parent_child[2] = (short) (currentG.GetZ()-parentG.GetZ());
		
		int originNum = 0;
		// Breadth-first growth: each visited voxel appends qualifying neighbours to the list it is
		// iterating, so the loop ends once no new voxel is added.
		do{
			Voxel originV = RegionVoxelList.get(originNum);
			short originV_x = originV.GetX();
			short originV_y = originV.GetY();
			short originV_z = originV.GetZ();
			
			// Origin position in the local cube. Seed voxels come from the parent's surface, so
			// they can lie outside this cube, which is why these values are range-checked before
			// use as indices.
			short Roi_x = (short) (originV_x - case_x);
			short Roi_y = (short) (originV_y - case_y);
			short Roi_z = (short) (originV_z - case_z);
			
			//---------------------------------------------------------------
			
			for(int x = -1;x<=1;x++){
				for(int y = -1;y<=1;y++){
					for(int z = -1;z<=1;z++){
						short CheckX = (short) (originV_x + x);
						short CheckY = (short) (originV_y + y);
						short CheckZ = (short) (originV_z + z);
						
						short RoiX = (short) (Roi_x + x);
						short RoiY = (short) (Roi_y + y);
						short RoiZ = (short) (Roi_z + z);
						
						// A neighbour outside the ball mask stops growth in that direction. If it
						// is one of the six face neighbours, the origin is marked as a border
						// voxel. For example, with Radius 5 an origin at local (0,5,5) has its x-1
						// face neighbour at RoiX -1, so the origin becomes a border voxel.
						if(RoiX<0||RoiX>=Width||RoiY<0||RoiY>=Height||RoiZ<0||RoiZ>=Depth||!Roi[RoiZ][RoiY*Width+RoiX]){
							if(Math.abs(x)+Math.abs(y)+Math.abs(z)==1){
								// Border voxels can be recorded only for origins inside the cube;
								// seed voxels outside it are never marked.
								if(Roi_x<0||Roi_x>=Width||Roi_y<0||Roi_y>=Height||Roi_z<0||Roi_z>=Depth){
								}else{
									BorderVoxel[Roi_z][Roi_y*Width+Roi_x]=true;
								}
							}
							continue;//no region growing outside the roi
						}
						if(CheckX<0||CheckX>=imp_w||CheckY<0||CheckY>=imp_h||CheckZ<0||CheckZ>=imp_d)continue;
						// used spans the whole image and is shared by all ROIs, so a voxel claimed
						// by any earlier ROI is never added again. Seed voxels are not tested
						// against it.
						if(used[CheckZ][CheckY*imp_w+CheckX])continue;
						
						//grow where the pixel is above the threshold
						if(!DetectTumor){
							if(imp_pixel[CheckZ][CheckY*imp_w+CheckX]>Th){
								RegionVoxelList.add(new Voxel(CheckX,CheckY,CheckZ)); 
								used[CheckZ][CheckY*imp_w+CheckX]=true;
							}
						}else{
							if(imp_pixel[CheckZ][CheckY*imp_w+CheckX]>Th&&!RestrictedArea[RoiZ][RoiY*Width+RoiX]){
								RegionVoxelList.add(new Voxel(CheckX,CheckY,CheckZ));
								used[CheckZ][CheckY*imp_w+CheckX]=true;
							}
						}
					}
				}
			}//26-neighbourhood of one voxel
			originNum++;
		}while(originNum<RegionVoxelList.size());
		
		//----------------------------------------------------------
		//smooth the border on the sphere surface twice
		for(int smooth = 0;smooth<2;smooth++){
			// Each pass collects its additions separately and merges them afterwards, so voxels
			// added in a pass do not change the neighbour counts read in that same pass.
			boolean[][] smoothBool = new boolean[Depth][Width*Height];
			for(int x = -Radius;x<=Radius;x++){
				short deep_r = (short) Math.sqrt(Radius*Radius-x*x);
				for(int y = -deep_r;y<=deep_r;y++){
					short temp_deep_r = (short) Math.sqrt(Radius*Radius-x*x-y*y);
					// For each (x,y) column only z = -temp and z = +temp are visited: the step of
					// 2*temp jumps from one to the other. When temp is 0 a step of 1 visits only z
					// = 0. For example, with Radius 3 at x=0, y=0, temp is 3, so z takes -3 and
					// then 3.
					short step = temp_deep_r == 0 ? (short) 1 : temp_deep_r;
					for(int z = -temp_deep_r;z<=temp_deep_r;z+=2*step){
						int Cx = x + Radius;
						int Cy = y + Radius;
						int Cz = z + Radius;
						if(BorderVoxel[Cz][Cy*Width+Cx])continue;
						byte count = 0;
						for(int ix=-1;ix<=1;ix++){
							for(int iy = -1;iy<=1;iy++){
								for(int iz = -1;iz<=1;iz++){
									int checkIX = Cx + ix;
									int checkIY = Cy + iy;
									int checkIZ = Cz + iz;
									if(checkIX<0||checkIX>=Width||checkIY<0||checkIY>=Height||checkIZ<0||checkIZ>=Depth)continue;
									if(!Roi[checkIZ][checkIY*Width+checkIX])continue;
									// Counts border voxels among up to 26 neighbours inside the
									// mask. The centre itself is not a border voxel here, so it
									// never counts.
									if(BorderVoxel[checkIZ][checkIY*Width+checkIX]) count++;
								}
							}
						}
						
						// A surface voxel joins the border once at least five of its neighbours
						// are border voxels, which fills small gaps in a patch.
						if(count>4) smoothBool[Cz][Cy*Width+Cx]=true;
					}
				}
			}
			for(int x = -Radius;x<=Radius;x++){
				short deep_r = (short) Math.sqrt(Radius*Radius-x*x);
				for(int y = -deep_r;y<=deep_r;y++){
					short temp_deep_r = (short) Math.sqrt(Radius*Radius-x*x-y*y);
					short step = temp_deep_r == 0 ? (short) 1 : temp_deep_r;
					for(int z = -temp_deep_r;z<=temp_deep_r;z+=2*step){
						int Cx = x + Radius;
						int Cy = y + Radius;
						int Cz = z + Radius;
						
						BorderVoxel[Cz][Cy*Width+Cx] =  BorderVoxel[Cz][Cy*Width+Cx] | smoothBool[Cz][Cy*Width+Cx];
					}
				}
			}
		}
		
		
		// Order matters: CSDetection groups the smoothed border, and CheckNeedSubCS needs the
		// CSList that CSDetection fills.
		CSDetection(CS1);
		CheckNeedSubCS(imp,label,used,Th);
	}
	
	/**
	 * Groups surface border voxels into 26-connected patches and adds one CrossSection per patch
	 * to CSList, with CS1 as its parent. Each new section is flagged TooSmall or TooLarge when its
	 * area ratio to CS1 is out of range.
	 */
	private void CSDetection(CrossSection CS1){
		short case_x = (short) (Center.GetX()-Width/2);
		short case_y = (short) (Center.GetY()-Height/2);
		short case_z = (short) (Center.GetZ()-Depth/2);
		
		double roiVoxelNum = 0;
		// Surface border voxels get the number of border voxels in their 3x3x3 block. That count
		// includes the voxel itself, so it runs from 1 to 27; every other cell stays 0.
		byte[][] GridVoxel = new byte[Depth][Width*Height];
		for(int x = -Radius;x<=Radius;x++){
			short deep_r = (short) Math.sqrt(Radius*Radius-x*x);
			for(int y = -deep_r;y<=deep_r;y++){
				short temp_deep_r = (short) Math.sqrt(Radius*Radius-x*x-y*y);
				short step = temp_deep_r == 0 ? (short) 1 : temp_deep_r;
				for(int z = -temp_deep_r;z<=temp_deep_r;z+=2*step){
						roiVoxelNum++;
						int Cx = x + Radius;
						int Cy = y + Radius;
						int Cz = z + Radius;
						if(!BorderVoxel[Cz][Cy*Width+Cx])continue;
						//number of border voxels around this one
						byte count = 0;
						for(int ix=-1;ix<=1;ix++){
							for(int iy = -1;iy<=1;iy++){
								for(int iz = -1;iz<=1;iz++){
									int checkIX = Cx + ix;
									int checkIY = Cy + iy;
									int checkIZ = Cz + iz;
									if(checkIX<0||checkIX>=Width||checkIY<0||checkIY>=Height||checkIZ<0||checkIZ>=Depth)continue;
									if(!Roi[checkIZ][checkIY*Width+checkIX])continue;
									if(BorderVoxel[checkIZ][checkIY*Width+checkIX]) count++;
								}
							}
						}
						GridVoxel[Cz][Cy*Width+Cx]=count;

				}
			}
		}
		roiVoxelNum = 4*Math.PI*Radius*Radius/roiVoxelNum;
		boolean[][] birth = new boolean[Depth][Width*Height];
		ArrayList<ArrayList<Voxel>> CS_Group= new ArrayList<ArrayList<Voxel>>(); 
		int NumCS=0;
		for(int Est_x = -Radius;Est_x<=Radius;Est_x++){
			short Est_deep_r = (short) Math.sqrt(Radius*Radius-Est_x*Est_x);
			for(int Est_y = -Est_deep_r;Est_y<=Est_deep_r;Est_y++){
				short Est_temp_deep_r = (short) Math.sqrt(Radius*Radius-Est_x*Est_x-Est_y*Est_y);
				short Est_step = Est_temp_deep_r == 0 ? (short) 1 : Est_temp_deep_r;
				for(int Est_z = -Est_temp_deep_r;Est_z<=Est_temp_deep_r;Est_z+=2*Est_step){
						
						
						short Roi_x = (short) (Est_x + Radius);
						short Roi_y = (short) (Est_y + Radius);
						short Roi_z = (short) (Est_z + Radius);
						
						short Current_x = (short) (Roi_x + case_x);
						short Current_y = (short) (Roi_y + case_y);
						short Current_z = (short) (Roi_z + case_z);
						
						// Every unvisited surface border voxel starts a new group, stored in image
						// coordinates. The group index and the CSList index advance together
						// through NumCS.
						if(BorderVoxel[Roi_z][Roi_y*Width+Roi_x]&&!birth[Roi_z][Roi_y*Width+Roi_x]){
							CS_Group.add(new ArrayList<Voxel>());
							CS_Group.get(NumCS).add(new Voxel(Current_x,Current_y,Current_z));
							birth[Roi_z][Roi_y*Width+Roi_x]=true;
							
							float SurfArea=0;
							
							int originNum = 0;
							// Breadth-first flood through border voxels inside the mask. The
							// seed's own position comes from the surface scan, but the group may
							// spread to any border-marked voxel.
							do{
								Voxel originV = CS_Group.get(NumCS).get(originNum);
								short originV_x = originV.GetX();
								short originV_y = originV.GetY();
								short originV_z = originV.GetZ();
								
								short Roi_x2 = (short) (originV_x - case_x);
								short Roi_y2 = (short) (originV_y - case_y);
								short Roi_z2 = (short) (originV_z - case_z);
								
								
								for(int x = -1;x<=1;x++){
									for(int y = -1;y<=1;y++){
										for(int z = -1;z<=1;z++){
											short CheckX = (short) (originV_x + x);
											short CheckY = (short) (originV_y + y);
											short CheckZ = (short) (originV_z + z);
											
											short RoiX = (short) (Roi_x2 + x);
											short RoiY = (short) (Roi_y2 + y);
											short RoiZ = (short) (Roi_z2 + z);
											
											if(RoiX<0||RoiX>=Width||RoiY<0||RoiY>=Height||RoiZ<0||RoiZ>=Depth||!Roi[RoiZ][RoiY*Width+RoiX]){
												continue;//outside the roi
											}
											
											if(BorderVoxel[RoiZ][RoiY*Width+RoiX]&&!birth[RoiZ][RoiY*Width+RoiX]){
												CS_Group.get(NumCS).add(new Voxel(CheckX,CheckY,CheckZ));
												birth[RoiZ][RoiY*Width+RoiX]=true;
											}
											// A step is left out of SurfArea when either endpoint
											// has more than 6 border voxels in its block, or when
											// the two counts sum to exactly 9. Steps to mask
											// voxels outside the border (count 0) still add when
											// the origin's count is low.
											if(GridVoxel[Roi_z2][Roi_y2*Width+Roi_x2]>6||GridVoxel[RoiZ][RoiY*Width+RoiX]>6||GridVoxel[Roi_z2][Roi_y2*Width+Roi_x2]+GridVoxel[RoiZ][RoiY*Width+RoiX]==9)continue;
											
											// Case 0 is the voxel itself. Face steps add 1, and
											// both edge and corner diagonals add 1.4142135.
											switch (Math.abs(x)+Math.abs(y)+Math.abs(z)) {
											case 0:
												break;
											case 1:
												SurfArea+=1;
												break;
											default:
												SurfArea+=1.4142135f;
												break;
											}
										}
									}
								}//26-neighbourhood of one voxel
								originNum++;
							}while(originNum<CS_Group.get(NumCS).size());
							// The accumulated value is raised to at least 1 before it is passed to
							// SetCircumference.
							if(SurfArea<1)SurfArea=1;
							CSList.add(new CrossSection(CS_Group.get(NumCS)));
							
							CrossSection CS = CSList.get(NumCS);
							
							CS.SetCircumference(SurfArea);
							CS.SetParentCS(CS1);
							NumCS++;
							//compare the area with the parent cross section
							float areaEst = CS.GetSurfaceArea()/CS1.GetSurfaceArea();
							if(areaEst<0.1){
								IJ.log("Area too small Error"+":ParentArea = "+CS1.GetSurfaceArea()+" CurrentArea = "+CS.GetSurfaceArea());
								CS.SetErrorCS(true, CrossSection.ErrCase.TooSmall);
								continue;
							}
							if(areaEst>5&&CS.GetSurfaceArea()-CS1.GetSurfaceArea()>5){
								IJ.log("Area too large Error"+":ParentArea = "+CS1.GetSurfaceArea()+" CurrentArea = "+CS.GetSurfaceArea());
								CS.SetErrorCS(true, CrossSection.ErrCase.TooLarge);
								continue;
							}
						}
					}
			}
		}//each connected group of border voxels becomes one cross section
	}
		
	
	/**
	 * Creates a sub roi for every non-error cross section that grew too much
	 * **/
	private void CheckNeedSubCS(ImagePlus imp,ImagePlus label,boolean[][] used,short expandTh){
		// Spawned ROIs reuse this ROI's radius and the same used array, so they grow only into
		// voxels not yet claimed.
		final float areaTh = 1.5f;
		
		// The size is fixed before the loop. Sub ROIs fill their own CSList, so this list does not
		// change while it is walked.
		short ChildCSSize = (short) CSList.size();
		for(int i=0;i<ChildCSSize;i++){		
			CrossSection CS = CSList.get(i);
			if(CS.GetErrorCS()){
				continue;
			}
			float currentArea = CS.GetSurfaceArea();
			float parentArea = CS.GetParentCS().GetSurfaceArea();
			float areaEst = currentArea/parentArea;
			// For example, a parent area of 4 and a child area of 7 give a ratio of 1.75, so a sub
			// ROI is built, seeded with that child's voxels and centred on its centroid.
			if(areaEst>areaTh){
				IJ.log("Create Sub ROI..."+ " ParentArea = "+CS.GetParentCS().GetSurfaceArea()+" , CurrentArea = "+currentArea);
				CS.SetSubCS(true);
				SphereROI SubROI = new SphereROI(Radius,CS.GetG());
				// The sub ROI grows before SetParentROI runs, so its parent is still null during
				// its own RegionGrowing and any deeper spawns.
				SubROI.RegionGrowing(imp,label,CS,used,expandTh);
				SubROI.SetParentROI(this);
				SubROIList.add(SubROI);
				continue;
			}			
		}
	}
	
	public void SetParentROI(SphereROI ParentROI){
		this.ParentROI = ParentROI;
	}
	public SphereROI GetParentROI(){
		return ParentROI;
	}

	
	/**
	 * Flags structural and minimum-area errors among all distal cross sections under this ROI.
	 * Calling it needs Th already set by RegionGrowing, because CheckVesselConnection compares
	 * pixels against that field.
	 */
	public void CheckCSError(CrossSection CS1, ImagePlus imp,boolean[][] skeleton){
		float mAreaRt = CS1.GetMinPastArea();
		ArrayList<CrossSection> CSList = new ArrayList<CrossSection>();
		// This local list replaces the field of the same name for the rest of the method, so the
		// checks cover sections from sub ROIs too.
		CSList = GetDistalROICS();
		
		short ChildCSNum = (short) CSList.size();
		// With two or fewer distal sections no check or flag is applied.
		if(ChildCSNum<=2)return;
		
		CrossSection minCS = CSList.get(0);
		// Starts from the first section with a bound of 180; a later section replaces it only when
		// its Voxel.CalcDeg value, taken with the parent centroid and CS1's centroid, is smaller.
		float minDeg = 180;
		//distal cross section closest to the parent-to-current direction
		for(int i=0;i<ChildCSNum;i++){
			CrossSection CS = CSList.get(i);
			if(minDeg>Voxel.CalcDeg(CS1.GetParentCS().GetG(), CS1.GetG(), CS.GetG())){
				minDeg = Voxel.CalcDeg(CS1.GetParentCS().GetG(), CS1.GetG(), CS.GetG());
				minCS= CS;
			}
		}
		
	
		
		for(int i=0;i<ChildCSNum;i++){
			CrossSection CS = CSList.get(i);
			for(int j=i+1;j<ChildCSNum;j++){
				CrossSection neighborCS = CSList.get(j);
				// Ratio of the smaller area to the larger, always at most 1. For example, areas 8
				// and 10 give 0.8, which passes the 0.7 test.
				float CS_neighborRt = CS.GetSurfaceArea()/neighborCS.GetSurfaceArea();
				if(CS_neighborRt>1)CS_neighborRt=1/CS_neighborRt;
				//Area Difference 
				if(CS_neighborRt>0.7){
					IJ.log("\u3042");
					// A pair is flagged Struct only if the line between their centroids runs
					// mostly along the skeleton, and the Voxel.Distance_2line value exceeds the
					// radius of a circle with CS1's area, sqrt(area/3.14). The image must also
					// stay above Th beyond both ends of that line.
					if(CheckBetweenCSVessel(imp,skeleton,CSList,CS,neighborCS)){
						IJ.log("\u3044");
						if(Voxel.Distance_2line(CS1.GetG(),minCS.GetG(), CS.GetG(), neighborCS.GetG())>(float)Math.sqrt(CS1.GetSurfaceArea()/3.14)){
							IJ.log("\u3046");
							if(CheckVesselConnection(imp,CS.GetG(),neighborCS.GetG())){
								IJ.log("Found Structure Error");
								CS.SetErrorCS(true, CrossSection.ErrCase.Struct);
								neighborCS.SetErrorCS(true, CrossSection.ErrCase.Struct);
							}
							
						}
					}
				}

			}
			// Applied to every distal section, whether or not it was paired above. For example, a
			// minimum past area of 4 and a current area of 7 give 1.75, so the section is flagged
			// MinArea.
			if(CS.GetSurfaceArea()/mAreaRt>1.5){
				CS.SetErrorCS(true, CrossSection.ErrCase.MinArea);
				IJ.log("Found MinArea Size Error:"+"MinArea = "+mAreaRt+" CurrentArea = "+CS.GetSurfaceArea());
			}	
		}
	
	
	}
	
	/**
	 * Returns true when more than 80% of the voxels sampled on the straight line between the two
	 * centroids are set in skeleton. The skeleton is indexed [z][y*imp_w+x].
	 */
	private boolean CheckBetweenCSVessel(ImagePlus imp,boolean[][] skeleton,ArrayList<CrossSection> CSList,CrossSection CS1,CrossSection CS2){
		int imp_w = imp.getWidth();
		
		// This local fraction takes the place of the intensity field Th within this method.
		float Th = 0.8f; //required fraction of skeleton voxels on the line
		
		Voxel vs = CS1.GetG();
		Voxel ve = CS2.GetG();
		// The axis to step along is the first of x, y, z whose coordinates differ, not the longest
		// one. The other two coordinates follow the slopes a and b.
		if(ve.GetX()-vs.GetX()!=0){
			//step along x, a and b are the y and z slopes
			float a,b,k;
			float Dx;
			a = (float)(ve.GetY()-vs.GetY())/(ve.GetX()-vs.GetX());
			b = (float)(ve.GetZ()-vs.GetZ())/(ve.GetX()-vs.GetX());
			// When a slope exceeds 1 the step shrinks to 1/k, so no coordinate moves more than one
			// voxel per sample. For example, from (0,0,0) to (2,6,1), a is 3 and Dx is 1/3, so y
			// advances about one voxel per step.
			k = Math.max(Math.abs(a), Math.abs(b));
			if(k>1){
				Dx = 1/k;
			}else{
				Dx = 1;
			}
			
			
			short StartX = vs.GetX();
			short FinX = ve.GetX();
			short StartY = vs.GetY();
			short StartZ = vs.GetZ();
			
			// Swaps the ends so sampling always runs from the smaller coordinate to the larger
			// one.
			if(ve.GetX()<vs.GetX()){
				a = (float)(vs.GetY()-ve.GetY())/(vs.GetX()-ve.GetX());
				b = (float)(vs.GetZ()-ve.GetZ())/(vs.GetX()-ve.GetX());
				k = Math.max(Math.abs(a), Math.abs(b));
				if(k>1){
					Dx = 1/k;
				}else{
					Dx = 1;
				}
				StartX = ve.GetX();
				FinX = vs.GetX();
				StartY = ve.GetY();
				StartZ = ve.GetZ();
			}
			
			short skeletonNum = 0;
			short skeletonAll = 0;
			for(float t=StartX;t<=FinX;t+=Dx){
				float YC = a*(t-StartX)+StartY;
				float ZC = b*(t-StartX)+StartZ;
				short renewalX,renewalY,renewalZ;
				renewalX = (short) Math.round(t);
				renewalY = (short) Math.round(YC);
				renewalZ = (short) Math.round(ZC);
				if(skeleton[renewalZ][renewalY*imp_w+renewalX])skeletonNum++;
				skeletonAll++;
			}
			// At least one sample is always taken because t starts at StartX and StartX is at most
			// FinX, so the divisor is never zero.
			if((float)skeletonNum/skeletonAll>Th){
				return true;
			}else{
				return false;
			}
				
				
		//x unchanged: step along y
		}else if(ve.GetY()-vs.GetY()!=0){
			float a,b,k;
			float Dy;
			b = (float)(ve.GetX()-vs.GetX())/(ve.GetY()-vs.GetY());
			a = (float)(ve.GetZ()-vs.GetZ())/(ve.GetY()-vs.GetY());
			k = Math.max(Math.abs(b), Math.abs(a));
			if(k>1){
				Dy = 1/k;
			}else{
				Dy = 1;
			}
			
			short StartY = vs.GetY();
			short FinY = ve.GetY();
			short StartX = vs.GetX();
			short StartZ = vs.GetZ();
			
			if(ve.GetY()<vs.GetY()){
				b = (float)(vs.GetX()-ve.GetX())/(vs.GetY()-ve.GetY());
				a = (float)(vs.GetZ()-ve.GetZ())/(vs.GetY()-ve.GetY());
				k = Math.max(Math.abs(b), Math.abs(a));
				if(k>1){
					Dy = 1/k;
				}else{
					Dy = 1;
				}
				StartY = ve.GetY();
				FinY = vs.GetY();
				StartX = ve.GetX();
				StartZ = ve.GetZ();
			}
			
			short skeletonNum = 0;
			short skeletonAll = 0;
			for(float t=StartY;t<=FinY;t+=Dy){
				float XC = b*(t-StartY)+StartX;
				float ZC = a*(t-StartY)+StartZ;
				short renewalX,renewalY,renewalZ;
				renewalX = (short) Math.round(XC);
				renewalY = (short) Math.round(t);
				renewalZ = (short) Math.round(ZC);
				if(skeleton[renewalZ][renewalY*imp_w+renewalX])skeletonNum++;
				skeletonAll++;
			}
			if((float)skeletonNum/skeletonAll>Th){
				return true;
			}else{
				return false;
			}
			
			
		//x and y unchanged: step along z
		}else if(ve.GetZ()-vs.GetZ()!=0){
			float a,b,k;
			float Dz;
			b = (float)(ve.GetX()-vs.GetX())/(ve.GetZ()-vs.GetZ());
			a = (float)(ve.GetY()-vs.GetY())/(ve.GetZ()-vs.GetZ());
			k = Math.max(Math.abs(a), Math.abs(b));
			if(k>1){
				Dz = 1/k;
			}else{
				Dz = 1;
			}
			
			
			short StartZ = vs.GetZ();
			short FinZ = ve.GetZ();
			short StartY = vs.GetY();
			short StartX = vs.GetX();
			
			if(ve.GetZ()<vs.GetZ()){
				b = (float)(vs.GetX()-ve.GetX())/(vs.GetZ()-ve.GetZ());
				a = (float)(vs.GetY()-ve.GetY())/(vs.GetZ()-ve.GetZ());
				k = Math.max(Math.abs(a), Math.abs(b));
				if(k>1){
					Dz = 1/k;
				}else{
					Dz = 1;
				}
				StartZ = ve.GetZ();
				FinZ = vs.GetZ();
				StartX = ve.GetX();
				StartY = ve.GetY();
			}
			
			short skeletonNum = 0;
			short skeletonAll = 0;
			for(float t=StartZ;t<=FinZ;t+=Dz){
				float XC = b*(t-StartZ)+StartX;
				float YC = a*(t-StartZ)+StartY;
				short renewalX,renewalY,renewalZ;
				renewalX = (short) Math.round(XC);
				renewalY = (short) Math.round(YC);
				renewalZ = (short) Math.round(t);
				if(skeleton[renewalZ][renewalY*imp_w+renewalX])skeletonNum++;
				skeletonAll++;
			}
			if((float)skeletonNum/skeletonAll>Th){
				return true;
			}else{
				return false;
			}
			
			
				
		}else{
			// Identical centroids give no line to sample, so the pair counts as not joined.
			return false;
		}
		
	}
	
	/**
	 * Checks that the vessel continues beyond both cross sections
	 * along the line through their centres.
	 * **/
	
	private boolean CheckVesselConnection(ImagePlus imp,Voxel vs,Voxel ve){
		int imp_w = imp.getWidth();
		int imp_h = imp.getHeight();
		int imp_d = imp.getStackSize();
		// Each end must have at least 70% of its samples above the field Th; a sample outside the
		// image counts in the total but never as a hit.
		float Th2 = 0.7f;
		ImageStack imp_stack = imp.getStack();
		short imp_pixel[][]=new short[imp_d][imp_w*imp_h];
		for(int d=0;d<imp_d;d++){
			imp_pixel[d]=(short[]) imp_stack.getPixels(d+1);
		}
			
		if(ve.GetX()-vs.GetX()!=0){
			//step along x, a and b are the y and z slopes
			float a,b,k;
			float Dx;
			a = (float)(ve.GetY()-vs.GetY())/(ve.GetX()-vs.GetX());
			b = (float)(ve.GetZ()-vs.GetZ())/(ve.GetX()-vs.GetX());
			k = Math.max(Math.abs(a), Math.abs(b));
			if(k>1){
				Dx = 1/k;
			}else{
				Dx = 1;
			}
			
			short StartX = vs.GetX();
			short FinX = ve.GetX();
			short StartY = vs.GetY();
			short StartZ = vs.GetZ();
			
			if(ve.GetX()<vs.GetX()){
				a = (float)(vs.GetY()-ve.GetY())/(vs.GetX()-ve.GetX());
				b = (float)(vs.GetZ()-ve.GetZ())/(vs.GetX()-ve.GetX());
				k = Math.max(Math.abs(a), Math.abs(b));
				if(k>1){
					Dx = 1/k;
				}else{
					Dx = 1;
				}
				StartX = ve.GetX();
				FinX = vs.GetX();
				StartY = ve.GetY();
				StartZ = ve.GetZ();
			}
			
			short Onum = 0;
			short Innum = 0;
			// Walks outward past the larger end for Radius*Dx/2 along the stepping axis, which is
			// about Radius/2 steps whatever the slope. For example, Radius 10 with Dx 1 samples
			// FinX through FinX+5, six points.
			for(float t=FinX;t<=FinX + Radius*Dx/2;t+=Dx){
				float YC = a*(t-StartX)+StartY;
				float ZC = b*(t-StartX)+StartZ;
				short renewalX,renewalY,renewalZ;
				renewalX = (short) Math.round(t);
				renewalY = (short) Math.round(YC);
				renewalZ = (short) Math.round(ZC);
				if(renewalX>=0&&renewalX<imp_w&&
						renewalY>=0&&renewalY<imp_h&&
						renewalZ>=0&&renewalZ<imp_d&&
						imp_pixel[renewalZ][renewalY*imp_w+renewalX]>Th){
					Onum++;
				}
				Innum++;
			}
			// The first end that falls short logs its fraction and ends the check with false, so
			// the other end is not sampled.
			if((float)Onum/Innum<Th2){
				IJ.log(""+(float)Onum/Innum);
				return false;
			}
			
			Onum = 0;
			Innum = 0;
			// Same walk in the opposite direction, starting at the smaller end and moving away
			// from the other centroid.
			for(float t=StartX;t>=StartX - Radius*Dx/2;t-=Dx){
				float YC = a*(t-StartX)+StartY;
				float ZC = b*(t-StartX)+StartZ;
				short renewalX,renewalY,renewalZ;
				renewalX = (short) Math.round(t);
				renewalY = (short) Math.round(YC);
				renewalZ = (short) Math.round(ZC);
				if(renewalX>=0&&renewalX<imp_w&&
						renewalY>=0&&renewalY<imp_h&&
						renewalZ>=0&&renewalZ<imp_d&&
						imp_pixel[renewalZ][renewalY*imp_w+renewalX]>Th){
					Onum++;
				}
				Innum++;
			}
			if((float)Onum/Innum<Th2){
				IJ.log(""+(float)Onum/Innum);
				return false;
			}
			return true;
			
		}else if(ve.GetY()-vs.GetY()!=0){//x unchanged: step along y
			float a,b,k;
			float Dy;
			b = (float)(ve.GetX()-vs.GetX())/(ve.GetY()-vs.GetY());
			a = (float)(ve.GetZ()-vs.GetZ())/(ve.GetY()-vs.GetY());
			k = Math.max(Math.abs(b), Math.abs(a));
			if(k>1){
				Dy = 1/k;
			}else{
				Dy = 1;
			}
			short StartY = vs.GetY();
			short FinY = ve.GetY();
			short StartX = vs.GetX();
			short StartZ = vs.GetZ();
			
			if(ve.GetY()<vs.GetY()){
				b = (float)(vs.GetX()-ve.GetX())/(vs.GetY()-ve.GetY());
				a = (float)(vs.GetZ()-ve.GetZ())/(vs.GetY()-ve.GetY());
				k = Math.max(Math.abs(b), Math.abs(a));
				if(k>1){
					Dy = 1/k;
				}else{
					Dy = 1;
				}
				StartY = ve.GetY();
				FinY = vs.GetY();
				StartX = ve.GetX();
				StartZ = ve.GetZ();
			}
			
			short Onum = 0;
			short Innum = 0;
			for(float t=FinY;t<=FinY + Radius*Dy/2;t+=Dy){
				float XC = b*(t-StartY)+StartX;
				float ZC = a*(t-StartY)+StartZ;
				short renewalX,renewalY,renewalZ;
				renewalX = (short) Math.round(XC);
				renewalY = (short) Math.round(t);
				renewalZ = (short) Math.round(ZC);
				if(renewalX>=0&&renewalX<imp_w&&
						renewalY>=0&&renewalY<imp_h&&
						renewalZ>=0&&renewalZ<imp_d&&
						imp_pixel[renewalZ][renewalY*imp_w+renewalX]>Th){
					Onum++;
				}
				Innum++;
			}		
			if((float)Onum/Innum<Th2){
				IJ.log(""+(float)Onum/Innum);
				return false;
			}
			
			Onum = 0;
			Innum = 0;
			for(float t=StartY;t>=StartY - Radius*Dy/2;t-=Dy){
				float XC = b*(t-StartY)+StartX;
				float ZC = a*(t-StartY)+StartZ;
				short renewalX,renewalY,renewalZ;
				renewalX = (short) Math.round(XC);
				renewalY = (short) Math.round(t);
				renewalZ = (short) Math.round(ZC);
				if(renewalX>=0&&renewalX<imp_w&&
						renewalY>=0&&renewalY<imp_h&&
						renewalZ>=0&&renewalZ<imp_d&&
						imp_pixel[renewalZ][renewalY*imp_w+renewalX]>Th){
					Onum++;
				}
				Innum++;
			}
			if((float)Onum/Innum<Th2){
				IJ.log(""+(float)Onum/Innum);
				return false;
			}
			return true;
			

			
		//x and y unchanged: step along z
		}else if(ve.GetZ()-vs.GetZ()!=0){
			float a,b,k;
			float Dz;
			b = (float)(ve.GetX()-vs.GetX())/(ve.GetZ()-vs.GetZ());
			a = (float)(ve.GetY()-vs.GetY())/(ve.GetZ()-vs.GetZ());
			k = Math.max(Math.abs(a), Math.abs(b));
			if(k>1){
				Dz = 1/k;
			}else{
				Dz = 1;
			}
			
			short StartZ = vs.GetZ();
			short FinZ = ve.GetZ();
			short StartY = vs.GetY();
			short StartX = vs.GetX();
			
			if(ve.GetZ()<vs.GetZ()){
				b = (float)(vs.GetX()-ve.GetX())/(vs.GetZ()-ve.GetZ());
				a = (float)(vs.GetY()-ve.GetY())/(vs.GetZ()-ve.GetZ());
				k = Math.max(Math.abs(a), Math.abs(b));
				if(k>1){
					Dz = 1/k;
				}else{
					Dz = 1;
				}
				StartZ = ve.GetZ();
				FinZ = vs.GetZ();
				StartX = ve.GetX();
				StartY = ve.GetY();
			}
			
			short Onum = 0;
			short Innum = 0;
			for(float t=FinZ;t<=FinZ + Radius*Dz/2;t+=Dz){
				float XC = b*(t-StartZ)+StartX;
				float YC = a*(t-StartZ)+StartY;
				short renewalX,renewalY,renewalZ;
				renewalX = (short) Math.round(XC);
				renewalY = (short) Math.round(YC);
				renewalZ = (short) Math.round(t);
				if(renewalX>=0&&renewalX<imp_w&&
						renewalY>=0&&renewalY<imp_h&&
						renewalZ>=0&&renewalZ<imp_d&&
						imp_pixel[renewalZ][renewalY*imp_w+renewalX]>Th){
					Onum++;
				}
				Innum++;
			}
			
			if((float)Onum/Innum<Th2){
				IJ.log(""+(float)Onum/Innum);
				return false;
			}
			
			Onum = 0;
			Innum = 0;
			for(float t=StartZ;t>=StartZ - Radius*Dz/2;t-=Dz){
				float XC = b*(t-StartZ)+StartX;
				float YC = a*(t-StartZ)+StartY;
				short renewalX,renewalY,renewalZ;
				renewalX = (short) Math.round(XC);
				renewalY = (short) Math.round(YC);
				renewalZ = (short) Math.round(t);
				if(renewalX>=0&&renewalX<imp_w&&
						renewalY>=0&&renewalY<imp_h&&
						renewalZ>=0&&renewalZ<imp_d&&
						imp_pixel[renewalZ][renewalY*imp_w+renewalX]>Th){
					Onum++;
				}
				Innum++;
			}
			if((float)Onum/Innum<Th2){
				IJ.log(""+(float)Onum/Innum);
				return false;
			}
			return true;
			
			
				
		}else{
			return false;
		}
		
	}
	
	
	/**
	 * Takes the largest Voxel.Distance_2line value between the line from CS1's centroid to each
	 * other section and the line joining CS_1 and CS_2. It returns true when dist_th is no more
	 * than that largest value.
	 */
	private boolean CheckCSLineDist(CrossSection CS1,ArrayList<CrossSection> CSList,CrossSection CS_1,CrossSection CS_2,float dist_th){
		// Despite its name, this holds a running maximum. If every section is skipped it stays 0,
		// so the result is true only for dist_th of 0 or less.
		float dist_min = 0;
		short ChildCSNum = (short) CSList.size();
		Voxel CS_1_root = CS1.GetG();
		Voxel CS_1_g = CS_1.GetG();
		Voxel CS_2_g = CS_2.GetG();
		for(int k=0;k<ChildCSNum;k++){
			CrossSection CS = CSList.get(k);
			if(CS.equals(CS_1)||CS.equals(CS_2))continue;
			float dist = Voxel.Distance_2line(CS_1_root,CS.GetG(), CS_1_g, CS_2_g);
			if(dist>dist_min)dist_min = dist; 
		}
		if(dist_th<=dist_min)return true;
		return false;
	}



	/**
	 * Returns this ROI's sections that did not spawn a sub ROI, followed depth-first by each sub
	 * ROI's own result. A section that was expanded is thereby replaced by the sections found
	 * beyond it.
	 */
	public ArrayList<CrossSection> GetDistalROICS(){
		ArrayList<CrossSection> outCS = new ArrayList<CrossSection>();
		short iniSize = (short) CSList.size();
		for(int i=0;i<iniSize;i++){
			CrossSection buildCS = CSList.get(i);
			if(buildCS.GetSubCS()){
				continue;
			}
			outCS.add(buildCS);
		}
		
		short SubSize = (short) SubROIList.size();
		for(int i=0;i<SubSize;i++){
			SphereROI Sub = SubROIList.get(i);
			outCS.addAll(Sub.GetDistalROICS());
		}
		return outCS;
	}

	/**
	 * Sets Roi for every integer offset with floor square roots bounding y and z, so it fills
	 * whole columns rather than only the two surface ends. For example, with Radius 2, x=1 and y=1
	 * give floor(sqrt(2)) = 1, so z runs from -1 to 1.
	 */
	@Override
	public final void CreateRoi() {
		for(int x = -Radius;x<=Radius;x++){
			short deep_r = (short) Math.sqrt(Radius*Radius-x*x);
			for(int y = -deep_r;y<=deep_r;y++){
				short temp_deep_r = (short) Math.sqrt(Radius*Radius-x*x-y*y);
				for(int z = -temp_deep_r;z<=temp_deep_r;z++){
					int Cx = x + Radius;
					int Cy = y + Radius;
					int Cz = z + Radius;
					Roi[Cz][Cy*Width+Cx] = true;
				}
			}
		}
	}
	
	
	
	//marks labelled voxels inside the roi and the surface beyond their centroid as restricted
	private boolean CheckTumorInROI(short[][] label,int depth,int row,int col,CrossSection CS){
		// Marks every labelled voxel inside the ball and inside the image as restricted and
		// averages their offsets from the centre. It then also restricts the surface points on the
		// far side of a plane through 0.8 times that mean offset.
		short case_x = (short) (Center.GetX()-Width/2);
		short case_y = (short) (Center.GetY()-Height/2);
		short case_z = (short) (Center.GetZ()-Depth/2);
		
		boolean detectTumor = false;
		
		int restrictCS_X = 0;
	    int restrictCS_Y = 0;
	    int restrictCS_Z = 0;
	    int restrictedVoxelnum = 0;
		for(int x = -Radius;x<=Radius;x++){
			short deep_r = (short) Math.sqrt(Radius*Radius-x*x);
			for(int y = -deep_r;y<=deep_r;y++){
				short temp_deep_r = (short) Math.sqrt(Radius*Radius-x*x-y*y);
				for(int z = -temp_deep_r;z<=temp_deep_r;z++){
					int Cx = x + Radius;
					int Cy = y + Radius;
					int Cz = z + Radius;
					int CheckCX = Cx+case_x;
					int CheckCY = Cy+case_y;
					int CheckCZ = Cz+case_z;
					if(CheckCX<0||CheckCX>=col||CheckCY<0||CheckCY>=row||CheckCZ<0||CheckCZ>=depth)continue;
					if(label[CheckCZ][CheckCY*col+CheckCX]==0)continue;
					// RestrictedArea is allocated only on the first hit, so with no hit it keeps
					// whatever it held before.
					if(!detectTumor){
						detectTumor=true;
						RestrictedArea = new boolean[Depth][Width*Height];
					}
					RestrictedArea[Cz][Cy*Width+Cx]=true;
					restrictCS_X+=x;
					restrictCS_Y+=y;
					restrictCS_Z+=z;
					restrictedVoxelnum++;
				}
			}
		}
		if(!detectTumor)return detectTumor;
		
		// Integer division truncates toward zero; for example, offsets summing to -7 over 2 voxels
		// give -3.
		restrictCS_X=restrictCS_X/restrictedVoxelnum;
		restrictCS_Y=restrictCS_Y/restrictedVoxelnum;
		restrictCS_Z=restrictCS_Z/restrictedVoxelnum;
		
		short a = (short) (0.8*restrictCS_X);
		short b = (short) (0.8*restrictCS_Y);
		short c = (short) (0.8*restrictCS_Z);
		for(int x = -Radius;x<=Radius;x++){
			short deep_r = (short) Math.sqrt(Radius*Radius-x*x);
			for(int y = -deep_r;y<=deep_r;y++){
				short temp_deep_r = (short) Math.sqrt(Radius*Radius-x*x-y*y);
				short step = temp_deep_r == 0 ? (short) 1 : temp_deep_r;
				for(int z = -temp_deep_r;z<=temp_deep_r;z+=2*step){
					// Keeps surface points p with (p - m)·m > 0, where m = (a,b,c). For example, a
					// mean x offset of 5 gives a = 4, so with b and c at 0, surface points with x
					// > 4 are restricted. A mean that truncates to (0,0,0) restricts no surface
					// points.
					if(a*(x-a)+b*(y-b)+c*(z-c)<=0)continue;
					int Cx = x + Radius;
					int Cy = y + Radius;
					int Cz = z + Radius;
					RestrictedArea[Cz][Cy*Width+Cx]=true;
				}
			}
		}
	    		
	    return detectTumor;
	    		
	   
		
	}
	
	/**
	 * Logs and returns whether the Voxel.Distance_2line value between the line from CS1 to its
	 * parent and the line joining CS_1 and CS_2 exceeds 1.5 times dist_th. For example, a
	 * threshold of 4 and a distance of 7 give 1.75, so it returns true.
	 */
	private boolean CheckDirectionVecDist(CrossSection CS1,CrossSection CS_1,CrossSection CS_2,float dist_th){
		
		CrossSection ParentCS = CS1.GetParentCS();
		Voxel CS1_g = CS1.GetG();
		Voxel Parent_CS_g = ParentCS.GetG();
		Voxel CS_1_g = CS_1.GetG();
		Voxel CS_2_g = CS_2.GetG();
		IJ.log("RootCSCoordinate("+CS1_g.GetX()+","+CS1_g.GetY()+","+CS1_g.GetZ()+")");
		float verticalDist = Voxel.Distance_2line(CS1_g, Parent_CS_g, CS_1_g, CS_2_g);
		IJ.log("DistTh = "+dist_th+", dist = "+verticalDist);
		if(verticalDist/dist_th>1.5)return true;
		return false;
	}
	
	/**
	 * Returns true when Voxel.CalcDeg, taken with CS1's centroid as the middle point, is below
	 * 100. The value is logged first.
	 */
	private boolean CheckRootCSiCSjDeg(CrossSection CS1,CrossSection CS_1,CrossSection CS_2){
		
		float deg = Voxel.CalcDeg(CS_1.GetG(), CS1.GetG(), CS_2.GetG());
		
		IJ.log("deg = "+deg);
		
		if(deg<100)return true;
		return false;
	}
	
	
	public int SubROIsize(){
		return SubROIList.size();
	}
	
	/**
	 * ArrayList.get throws IndexOutOfBoundsException for an index outside 0..SubROIsize()-1.
	 */
	public SphereROI GetSubROI(int subNum){
		return SubROIList.get(subNum);
	}


	/**
	 * Tab-separated pairs, label then value, for the radius and centre.
	 */
	@Override
	public String toString() {
		return "Radius"+"\t"+Radius+"\t"+"Center"+"\t"+Center.toString();
	}
	
}
