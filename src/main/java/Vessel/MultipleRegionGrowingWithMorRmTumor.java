/*
 * Grows PV and HV vessel label volumes from seeds in a 16-bit stack by lowering a shared intensity
 * threshold one step per round, keeping every region out of a tumour mask. The constructor builds
 * the mask from nonzero tumorD voxels, dilates it three times, and picks each seed's start
 * threshold from its brightest neighbour. It then runs rounds that call RegionGrowing for each
 * seed whose threshold has been reached. The occupancy, removed and tumour masks are shared across
 * all calls, and a step that grows too large is undone whole and walled off. The label slices,
 * attached to the caller's stacks, are closed at the end.
 */
package Vessel;

import Graph.Point3D;

import MyFilter.Morphology;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import java.util.ArrayList;

public class MultipleRegionGrowingWithMorRmTumor {

	/**
	 * Cap on a seed's start threshold; rounds then run down to EndTh, so at most from 90 down to
	 * 40.
	 */
	static final short StartTh = 90;
	static final short EndTh = 40;
	/**
	 * This is the largest short value, so a step must add more than 32767 voxels to be undone.
	 */
	static final short RemoveTh = 32767;
	static final short ToleranceVal = 20;
	private short[][] PVData;
	private short[][] HVData;
	private short[][] OverlapData;
	private int width;
	private int height;
	private int depth;
	private boolean[][] PVboolean;
	private boolean[][] PVRemovedboolean;
	private boolean[][] HVboolean;
	private boolean[][] HVRemovedboolean;
	/**
	 * Dilated tumour mask; voxels set here are never added to either region.
	 */
	private boolean[][] Tumorboolean;


	/**
	 * tumorD must have depth slices, each at least width*height long, because it is read at every
	 * mask index. At least one PV seed is needed, as the loop reads PVthlistAll.get(0).
	 */
	MultipleRegionGrowingWithMorRmTumor(ArrayList<Point3D> PVseedlist,ArrayList<Point3D> HVseedlist,ImagePlus imp,ImageStack PVImageS, ImageStack HVImageS,short[][] tumorD) {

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

		Tumorboolean = new boolean[depth][width * height];//Tumor

		short[][] rawdata = new short[depth][width * height];
		ImageStack ImageSource = imp.getStack();
		IJ.log(""+ImageSource.getSize());
		IJ.log("w="+width+",h="+height+",d="+depth);
		IJ.log("Copy data...");

		for (int z = 0; z < depth; z++) {

			PVImageS.addSlice("", PVData[z]);
			HVImageS.addSlice("", HVData[z]);
			rawdata[z] = (short[])ImageSource.getPixels(z+1);

		}
		//add tumor
		for(int i=0;i<depth;i++){
			// Any nonzero tumour value counts as tumour.
			for(int j=0;j<Tumorboolean[i].length;j++){
				if(tumorD[i][j] != 0){
					Tumorboolean[i][j] = true;
				}else{
					Tumorboolean[i][j] = false;
				}
			}
		}

		IJ.log("Tumor Dilation3D");
		Morphology mor = new Morphology(1);
		// Three in-place passes of Dilation3D run before any growing, so every growth step sees
		// the dilated mask.
		for(int i=0;i<3;i++){
			mor.Dilation3D(Tumorboolean, Tumorboolean, depth, height,width );
		}

		//test Region growing
		ArrayList<ArrayList<Point3D>> PVRegionlistAll = new ArrayList<ArrayList<Point3D>>();
		ArrayList<ArrayList<Point3D>> HVRegionlistAll = new ArrayList<ArrayList<Point3D>>();

		ArrayList<Short> PVthlistAll =  new ArrayList<Short>();
		ArrayList<Short> HVthlistAll =  new ArrayList<Short>();

		IJ.log("Select Th");
		// PV seeds search a 7x7x7 cube and HV seeds a 5x5x5 cube for their brightest voxel; above
		// StartTh the seed moves there and starts at StartTh, so a maximum of 120 gives 90.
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
				// Set acts on the same object that heads this seed's region list.
				PVseedlist.get(j).Set(nowX,nowY,nowZ);
				th = StartTh;
			}

			PVthlistAll.add(th);
			IJ.log("PVTh"+j+" = "+ th);
		}
		IJ.log("");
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

		String header = "ExtractionNum\nTh";
		for(int i=0;i<PVthlistAll.size();i++){
			header += "\tPV"+i;
		}
		for(int i=0;i<HVthlistAll.size();i++){
			header += "\tHV"+i;
		}

		IJ.log("\n"+header);
		short maxTh;
		// Each round uses the highest pending threshold; seeds at that value grow and drop to one
		// below, so they join every later round, while seeds still below it log '/'.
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

		// The Morphology object that dilated the tumour mask is reused for closing, with its loop
		// count set to 2.
		mor.SetLoop(2);
		for(int z=0;z<depth;z++){
			IJ.log("mor..."+z);
			mor.Closing(PVData[z], PVData[z], height, width);
			mor.Closing(HVData[z], HVData[z], height, width);
		}

		return;
	}

	/**
	 * A breadth-first flood fill over the 26-neighbourhood that rescans the whole region list from
	 * the seed and appends as it goes. Neighbours must be strictly above Threshold and outside
	 * both regions, this type's removed mask and the tumour mask. Returns the number of voxels
	 * added, or 0 when the step was undone.
	 */
	private int RegionGrowing(int Threshold,ArrayList<Point3D> Reglist,short pixels[][],short ImageVal,byte type){
		int returnval = 0;

		// Size before the step; the undo below skips regions of ten points or fewer.
		int sCnt = Reglist.size();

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
						// The direction rule tests the expanded voxel, not its neighbour. HV grows
						// only from voxels at or above the seed's slice index. PV grows from
						// voxels at or below it, or from voxels at least ToleranceVal away from
						// the seed in x or y.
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
									&&(!NowRemoveBoolean[z+Z][(y+Y)*width+(x+X)] )
									&&(!Tumorboolean[z+Z][(y+Y)*width+(x+X)] )){
								if(pixels[z+Z][(y+Y)*width+(x+X)] > Threshold){
									Reglist.add(new Point3D((x+X), (y+Y), (z+Z)));
									NowData[z+Z][(y+Y)*width+(x+X)] = ImageVal;
									NowBoolean[z+Z][(y+Y)*width+(x+X)]=true;
									returnval++;
								}
							}
						}
					}
				}
			}
		}

		// undo this step's growth when it got too large
		if(returnval>RemoveTh&&sCnt>10){
			// This step's additions are the last returnval entries in the list, and removing from
			// the tail keeps the remaining indices valid. For example, 40000 additions to a
			// 500-point region leave it at 500 points and return 0.
			int listSize = Reglist.size();
			for(int id2 = listSize-1;id2>=listSize-returnval;id2--){
				int x2 = Reglist.get(id2).GetX();
				int y2 = Reglist.get(id2).GetY();
				int z2 = Reglist.get(id2).GetZ();

				// Each undone voxel and its 26 neighbours are barred from this type's future
				// growth; neighbours already in the region keep their labels.
				for(int Z2=-1;Z2<=1;Z2++){
					for(int Y2=-1;Y2<=1;Y2++){
						for(int X2=-1;X2<=1;X2++){
							if(((x2+X2)>=0)&&((x2+X2)<width)&&((y2+Y2)>=0)&&((y2+Y2)<height)&&(0<=(z2+Z2))&&((z2+Z2)<depth))
								NowRemoveBoolean[z2+Z2][(y2+Y2)*width+(x2+X2)]=true;
						}
					}
				}
				NowBoolean[z2][y2*width+x2] = false;
				NowData[z2][y2*width+x2]=0;
				Reglist.remove(id2);
			}
			
			returnval = 0;
		}
		return returnval;
	}
}
