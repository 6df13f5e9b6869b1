/*
 * Grows two kinds of labelled vessel regions, PV and HV, from seed points in a 16-bit image stack
 * by lowering one shared intensity threshold a step at a time. The constructor first picks a start
 * threshold for each seed. It then runs rounds in which every seed that has reached the current
 * threshold is grown by RegionGrowing, which flood-fills over the raw data and writes 255 into
 * PVData or HVData. The occupancy and removed masks are shared by all seeds, so regions never
 * claim each other's voxels and later rounds skip blocked voxels. Oversized steps are handed to
 * ErrorRemover, and after all rounds each label slice is closed morphologically.
 */
package Vessel;

import Graph.Point3D;

import MyFilter.Morphology;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import java.util.ArrayList;

public class MultipleRegionGrowingWithMor {

	/**
	 * Cap on a seed's start threshold: a seed with a brighter voxel nearby is moved onto that
	 * voxel and starts at this value.
	 */
	static final short StartTh = 80;

	/**
	 * The loop stops after the round run at this value, so the lowest threshold used is 50 unless
	 * every seed starts lower.
	 */
	static final short EndTh = 50;

	/**
	 * A RegionGrowing step that adds at least this many voxels is passed to ErrorRemover, which
	 * also uses it as the minimum size of a connected piece to erase.
	 */
	static final short RemoveTh = 1500;
	/**
	 * Distance in x or y from a PV region's seed beyond which PV growth may continue from voxels
	 * above the seed's slice.
	 */
	static final short ToleranceVal = 20;
	private short[][] PVData;
	private short[][] HVData;
	private short[][] OverlapData;
	private int width;
	private int height;
	private int depth;
	/**
	 * Set for voxels currently in any PV region; both types check it, so PV and HV never share a
	 * voxel.
	 */
	private boolean[][] PVboolean;
	/**
	 * Voxels erased by ErrorRemover plus a one-voxel border around them; PV growth never enters
	 * these again.
	 */
	private boolean[][] PVRemovedboolean;
	private boolean[][] HVboolean;
	private boolean[][] HVRemovedboolean;

	/**
	 * Needs at least one PV seed, because the threshold loop reads PVthlistAll.get(0). Seeds must
	 * lie inside the stack, and pixels must be 16-bit since each slice is cast to short[]. Seed
	 * points may be moved in place.
	 */
	MultipleRegionGrowingWithMor(ArrayList<Point3D> PVseedlist,ArrayList<Point3D> HVseedlist,ImagePlus imp,ImageStack PVImageS, ImageStack HVImageS) {
		
		IJ.log("Start MultipleRegionGrowing");
		this.width = imp.getWidth();
		this.height = imp.getHeight();
		this.depth = imp.getStackSize();
		PVData = new short[depth][width * height];
		HVData = new short[depth][width * height];
		PVboolean = new boolean[depth][width * height];//PV
		PVRemovedboolean = new boolean[depth][width * height];//PV
		HVboolean = new boolean[depth][width * height];//HV
		HVRemovedboolean = new boolean[depth][width * height];//HV

		short[][] rawdata = new short[depth][width * height];
		ImageStack ImageSource = imp.getStack();
		IJ.log(""+ImageSource.getSize());
		IJ.log("w="+width+",h="+height+",d="+depth);
		IJ.log("Copy data...");
		for (int z = 0; z < depth; z++) {
			// The label arrays are attached to the caller's stacks here, before they are filled,
			// so the stacks receive the results written later.
			PVImageS.addSlice("", PVData[z]);
			HVImageS.addSlice("", HVData[z]);
			rawdata[z] = (short[])ImageSource.getPixels(z+1);
		}

		//test Region growing
		ArrayList<ArrayList<Point3D>> PVRegionlistAll = new ArrayList<ArrayList<Point3D>>();
		ArrayList<ArrayList<Point3D>> HVRegionlistAll = new ArrayList<ArrayList<Point3D>>();

		ArrayList<Short> PVthlistAll =  new ArrayList<Short>();
		ArrayList<Short> HVthlistAll =  new ArrayList<Short>();

		IJ.log("Select Th");
		// A PV seed's start threshold is the brightest raw value in the 7x7x7 cube around it,
		// clipped at the borders, starting from the seed's own value; the position of that maximum
		// is kept.
		for(int j=0;j< PVseedlist.size();j++){
			PVRegionlistAll.add(new ArrayList<Point3D>());

			//start pos
			PVRegionlistAll.get(j).add(PVseedlist.get(j));

			int x = PVseedlist.get(j).GetX();
			int y = PVseedlist.get(j).GetY();
			int z = PVseedlist.get(j).GetZ();
			short th=rawdata[z][y*width+x];

			int nowX=x;
			int nowY=y;
			int nowZ=z;
			for(int x2=-3;x2<=3;x2++){
				for(int y2=-3;y2<=3;y2++){
					for(int z2=-3;z2<=3;z2++){
						if(((x+x2)>=0)&&((x+x2)<width)&&((y+y2)>=0)&&((y+y2)<height)&&((z+z2)>=0)&&((z+z2)<depth)){
							if(th<rawdata[z+z2][(y+y2)*width+(x+x2)]){
								th=rawdata[z+z2][(y+y2)*width+(x+x2)];
								nowX=x+x2;
								nowY=y+y2;
								nowZ=z+z2;
							}
						}
					}
				}
			}

			//cal start
			if(th>StartTh){
				// A nearby maximum above StartTh moves the seed onto it and caps the threshold: a
				// maximum of 95 gives 80, while a maximum of 70 leaves the seed in place at 70.
				// Set acts on the same object that heads this seed's region list.
				PVseedlist.get(j).Set(nowX,nowY,nowZ);
				th = StartTh;
			}

			PVthlistAll.add(th);
			IJ.log("PVTh"+j+" = "+ th);
		}
		IJ.log("");
		// HV seeds follow the same rule with a smaller 5x5x5 search cube.
		for(int j=0;j< HVseedlist.size();j++){
			HVRegionlistAll.add(new ArrayList<Point3D>());

			//start pos
			HVRegionlistAll.get(j).add(HVseedlist.get(j));

			int x = HVseedlist.get(j).GetX();
			int y = HVseedlist.get(j).GetY();
			int z = HVseedlist.get(j).GetZ();
			short th=rawdata[z][y*width+x];

			int nowX=x;
			int nowY=y;
			int nowZ=z;
			for(int x2=-2;x2<=2;x2++){
				for(int y2=-2;y2<=2;y2++){
					for(int z2=-2;z2<=2;z2++){
						if(((x+x2)>=0)&&((x+x2)<width)&&((y+y2)>=0)&&((y+y2)<height)&&((z+z2)>=0)&&((z+z2)<depth)){
							if(th<rawdata[z+z2][(y+y2)*width+(x+x2)]){
								th=rawdata[z+z2][(y+y2)*width+(x+x2)];
								nowX=x+x2;
								nowY=y+y2;
								nowZ=z+z2;
							}
						}
					}
				}
			}
			if(th>StartTh){
				HVseedlist.get(j).Set(nowX,nowY,nowZ);
				th = StartTh;
			}
			
			HVthlistAll.add(th);
			IJ.log("HVTh"+j+" = "+ th);
		}

		// Header for the per-round log, with one column per PV seed and then one per HV seed.
		String header = "ExtractionNum\nTh";
		for(int i=0;i<PVthlistAll.size();i++){
			header += "\tPV"+i;
		}
		for(int i=0;i<HVthlistAll.size();i++){
			header += "\tHV"+i;
		}

		IJ.log("\n"+header);
		short maxTh;
		// Each round grows at the highest pending threshold; a seed at that value grows and drops
		// to one below, so it joins every later round. For example, thresholds 80 and 65 give
		// rounds 80 to 66 for the first seed alone, then both seeds grow from 65 down to 50.
		do {
			//start th select
			maxTh = PVthlistAll.get(0);
			for (int i = 1; i < PVthlistAll.size(); i++) {
				if (maxTh < PVthlistAll.get(i)) {
					maxTh = PVthlistAll.get(i);
				}
			}
			for (int i = 0; i < HVthlistAll.size(); i++) {
				if (maxTh < HVthlistAll.get(i)) {
					maxTh = HVthlistAll.get(i);
				}
			}

			String str = String.valueOf(maxTh);
			for (int i = 0; i < PVseedlist.size(); i++) {
				if (PVthlistAll.get(i) < maxTh) {
					str += "\t/";
				} else {
					// Type 0 selects the PV masks, and 255 is the label written.
					int count = RegionGrowing(maxTh, PVRegionlistAll.get(i), rawdata, (short) 255, (byte) 0);
					str += "\t" + count;
					PVthlistAll.set(i, (short) (maxTh - 1));
				}
			}

			for (int i = 0; i < HVseedlist.size(); i++) {
				if (HVthlistAll.get(i) < maxTh) {
					str += "\t/";
				} else {
					int count = RegionGrowing(maxTh, HVRegionlistAll.get(i), rawdata, (short) 255, (byte) 1);
					str += "\t" + count;
					HVthlistAll.set(i, (short) (maxTh - 1));
				}
			}
			IJ.log(str);
		}while(maxTh>EndTh);

		// Closing runs after all growing, slice by slice, with each label slice as both source and
		// target, so it does not change which voxels the masks block.
		Morphology mor=new Morphology(1);
		for(int z=0;z<depth;z++){
			IJ.log("mor..."+z);
			mor.Closing(PVData[z], PVData[z], height, width);
			mor.Closing(HVData[z], HVData[z], height, width);
		}

		return;
	}

	/**
	 * A breadth-first flood fill over the 26-neighbourhood: the loop walks the region list from
	 * its first entry while appending to it, so voxels added here are expanded in the same call
	 * and all earlier voxels are rescanned at the new threshold. A neighbour joins when its raw
	 * value is strictly above Threshold and it is outside both regions and this type's removed
	 * mask. Returns the count added, less any voxels ErrorRemover erased.
	 */
	private int RegionGrowing(int Threshold,ArrayList<Point3D> Reglist,short pixels[][],short ImageVal,byte type){
		int returnval = 0;

		// Region size before this call; regions of ten points or fewer are exempt from error
		// removal.
		int sCnt = Reglist.size();
		// Marks only this call's additions, for ErrorRemover's component search.
		boolean[][] nowIteration = new boolean[depth][width*height];

		// Index 0 holds the seed, the reference point for the direction rule below.
		int startx=Reglist.get(0).GetX();
		int starty=Reglist.get(0).GetY();
		int startz=Reglist.get(0).GetZ();

		short[][] NowData;
		boolean[][] NowBoolean ,OtherBoolean,NowRemoveBoolean;
		if(type==0){
			NowData = PVData;
			NowBoolean = PVboolean;
			OtherBoolean = HVboolean;
			NowRemoveBoolean = PVRemovedboolean;
		}else{
			NowData = HVData;
			NowBoolean = HVboolean;
			OtherBoolean = PVboolean;
			NowRemoveBoolean = HVRemovedboolean;
		}
		int x,y,z;
		for (int id = 0; id< Reglist.size(); id++) {
			x=Reglist.get(id).GetX();
			y=Reglist.get(id).GetY();
			z=Reglist.get(id).GetZ();

			for(int Z=-1;Z<=1;Z++){
				for(int Y=-1;Y<=1;Y++){
					for(int X=-1;X<=1;X++){
						// The direction rule tests the voxel being expanded, not its neighbour. HV
						// expands only from voxels at the seed's slice index or higher. PV expands
						// from voxels at or below the seed's slice index, or from voxels at least
						// ToleranceVal away in x or y. With a seed at (100,100,10), PV voxel
						// (110,105,12) is not expanded, but (125,100,12) is, since 125 is at least
						// 120.
						if(((x+X)>=0)&&((x+X)<width)&&
								((y+Y)>=0)&&((y+Y)<height)&&
								(0<=(z+Z))&&((z+Z)<depth)){
							//type==0:PV >=z, type==1:HV=<z
							if(
									((type==0
									&&(startz>=z||
											(startx>=x+ToleranceVal)||(startx<=x-ToleranceVal)||
											(starty>=y+ToleranceVal)||(starty<=y-ToleranceVal) ) )
										||(type==1&&z>=startz) )
								&&(!NowBoolean[z+Z][(y+Y)*width+(x+X)] )
								&&(!OtherBoolean[z+Z][(y+Y)*width+(x+X)] )
								&&(!NowRemoveBoolean[z+Z][(y+Y)*width+(x+X)] )){
								if(pixels[z+Z][(y+Y)*width+(x+X)] > Threshold){
									Reglist.add(new Point3D((x+X), (y+Y), (z+Z)));
									NowData[z+Z][(y+Y)*width+(x+X)] = ImageVal;
									nowIteration[z+Z][(y+Y)*width+(x+X)]=true;
									NowBoolean[z+Z][(y+Y)*width+(x+X)]=true;
									returnval++;
								}
							}
						}
					}
				}
			}
		}

		// A step adding 2000 voxels to a 50-point region is checked; the same step from a bare
		// seed of size 1 is not.
		if((returnval>=RemoveTh)&&(sCnt>10)){
			returnval = ErrorRemover(Reglist,nowIteration,RemoveTh,returnval,type);
		}
		return returnval;
	}

	//single remove
	private int ErrorRemover(ArrayList<Point3D> Reglist,boolean[][]nowIteration,short removTh,int beforCnt,byte type){
		short[][] NowData;
		boolean[][] NowBoolean ,OtherBoolean,NowRemoveBoolean;
		if(type==0){
			NowData = PVData;
			NowBoolean = PVboolean;
			OtherBoolean = HVboolean;
			NowRemoveBoolean = PVRemovedboolean;
		}else{
			NowData = HVData;
			NowBoolean = HVboolean;
			OtherBoolean = PVboolean;
			NowRemoveBoolean = HVRemovedboolean;
		}
		// Walking backward reaches this call's additions first; a cleared flag means the point was
		// already grouped into a component.
		for(int id=Reglist.size()-1;id>=0;id--){
			int x2=Reglist.get(id).GetX();
			int y2=Reglist.get(id).GetY();
			int z2=Reglist.get(id).GetZ();
			if(nowIteration[z2][y2*width+x2]){
				// collect the connected component of voxels added in this iteration
				boolean[][]testboolean = new boolean[depth][width*height];
				// Coordinates are stored as short, so each dimension must stay below 32768.
				ArrayList<Short> testxlist = new ArrayList<Short>();
				ArrayList<Short> testylist = new ArrayList<Short>();		
				ArrayList<Short> testzlist = new ArrayList<Short>();
				testxlist.add((short)x2);
				testylist.add((short)y2);
				testzlist.add((short)z2);
				nowIteration[z2][y2*width+x2]=false;
				testboolean[z2][y2*width+x2]=true;
				int count=1;
				int x,y,z;
				int testid=0;
				// testid walks the lists while neighbours are appended, and the search ends when
				// it catches up with the list size. Clearing each flag as it is queued puts every
				// voxel into only one component.
				while(true){
					x=testxlist.get(testid);
					y=testylist.get(testid);
					z=testzlist.get(testid);
					for(int Z=-1;Z<=1;Z++){
						for(int Y=-1;Y<=1;Y++){
							for(int X=-1;X<=1;X++){
								if( ((x+X)>=0)&&((x+X)<width)&&
										((y+Y)>=0)&&((y+Y)<height)&&
										(0<=(z+Z))&&((z+Z)<depth) && nowIteration[z+Z][(y+Y)*width+(x+X)]
										){
									testxlist.add((short)(x+X));
									testylist.add((short)(y+Y));
									testzlist.add((short)(z+Z));
									nowIteration[z+Z][(y+Y)*width+(x+X)] = false;
									testboolean[z+Z][(y+Y)*width+(x+X)] = true;
									count++;
								}
							}
						}
					}
					testid++;
					if(testid>=testxlist.size())break;
				}
				if(count>=removTh){
					beforCnt-=count;
					// The whole volume is scanned to find this component's voxels through
					// testboolean.
					for(z=0;z<depth;z++){
						for(y=0;y<height;y++){
							for(x=0;x<width;x++){
								if(testboolean[z][y*width+x]){
									NowData[z][y*width+x] = 0;
									NowBoolean[z][y*width+x] = false;
									NowRemoveBoolean[z][y*width+x] = true;
									
									for(int Z=-1;Z<=1;Z++){
										for(int Y=-1;Y<=1;Y++){
											for(int X=-1;X<=1;X++){
												if(((x+X)>=0)&&((x+X)<width)&&((y+Y)>=0)&&((y+Y)<height)&&(0<=(z+Z))&&((z+Z)<depth))
													NowRemoveBoolean[z+Z][(y+Y)*width+(x+X)]=true;
											}
										}
									}
								}
							}
						}
					}
				}
			}

		}

		return beforCnt;
	}	

}
