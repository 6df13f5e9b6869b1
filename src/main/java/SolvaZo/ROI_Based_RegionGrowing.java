/*
 * Runs as an ImageJ plugin that grows a region through bright voxels of a line-filter stack, with
 * a tumor stack of the same size passed along to each ROI. The first vertex of a polygon ROI on
 * the line image gives a root, and 8-connected regions above Th are grown from it on the next
 * slice and on the current slice to form a parent and an initial cross-section. A stack of seed
 * cross-sections then drives the search: each pop builds a SphereROI around the seed's G, which
 * grows further into the shared RegionData mask and yields distal cross-sections to push. The
 * grown region, the Struct-flagged cross-sections and the ROI boxes are shown as three new stacks.
 */
package SolvaZo;

import SolvaZo.Voxel.Voxel;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.plugin.PlugIn;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Stack;

public class ROI_Based_RegionGrowing implements PlugIn {

	private					ImagePlus LineFilterImg;
	private					ImagePlus TumorImg;
	private					CrossSection InitialCS;
	private					boolean RegionData[][];
	private					ArrayList<SphereROI> ROIList;
	private					ArrayList<CrossSection> UsedCSList;
	private					Stack<CrossSection> SeedCSStack;			//Stack<CrossSection>typeでStack

	private final static short Th=40;
	
	@Override
	public void run(String arg) {
		short RootX=0,RootY=0;
		int	linecount=0;
		int tumorcount=1;
		boolean line=false;
		boolean tumor=false;
		
		SeedCSStack = new Stack<CrossSection>();
		UsedCSList	=	new ArrayList<CrossSection>();
		ROIList		=	new ArrayList<SphereROI>();
		final String pluginName = "ROI_Based_RegionGrowing";

		int[] wList = WindowManager.getIDList();
		// at least two images are open
		if (wList == null || wList.length < 2) {
			// print message "You need at least two images."
			IJ.error(pluginName, "You need at least two images.");
			return;
		}
		
		String[] ImgList = new String[wList.length];
		for (int i = 0; i < wList.length; i = i + 1) {
			ImgList[i] = WindowManager.getImage(wList[i]).getTitle();
		}
		
		GenericDialog dlg = new GenericDialog("Parameter (" + pluginName + ")");
		//Input LineFilterImg Name
		for (int i = 0; i < wList.length; i = i + 1) {
			if(line==false){
				if (ImgList[i].indexOf("Line") != -1) {
					linecount = i;
					line=true;
					if(line==true&&tumor==true)break;
				}
			}
			
			if(tumor==false){
				if (ImgList[i].indexOf("Tumor") != -1) {
					tumorcount=i;
					tumor=true;
					if(line==true&&tumor==true)break;
				}
			}
		}
		
		dlg.addChoice("LineFilterImg",ImgList, ImgList[linecount]);
		//Input TumorImg Name
		dlg.addChoice("TumorImg", ImgList, ImgList[tumorcount]);
		dlg.showDialog();
		if (dlg.wasCanceled())
			return;
		LineFilterImg=WindowManager.getImage(dlg.getNextChoice());
		TumorImg=WindowManager.getImage(dlg.getNextChoice());
		
		ImageStack LineImgStack =LineFilterImg.getStack();
		ImageStack TumorImgStack=TumorImg.getStack();

		//サイズチェック
		final int SizeX = LineFilterImg.getWidth();
		final int SizeY = LineFilterImg.getHeight();
		final int SizeZ = LineFilterImg.getStackSize();
		final int fSizeX = TumorImg.getWidth();
		final int fSizeY = TumorImg.getHeight();
		final int fSizeZ = TumorImg.getStackSize();
		if((SizeX!=fSizeX)||(SizeY!=fSizeY)||(SizeZ!=fSizeZ)){
			IJ.error(pluginName, "The sizes of two Images are different.");
			return;
		}
//-----------------------------------------------------------------------------
		//DataSet
		final short[][] LineImgData  = new short[SizeZ][SizeY * SizeX];
		final short[][] TumorImgData = new short[SizeZ][SizeY * SizeX];
		for (int Z = 0; Z < SizeZ; Z = Z + 1) {
			LineImgData [Z]= (short[])LineImgStack.getPixels(Z+1);
			TumorImgData[Z]= (short[])TumorImgStack.getPixels(Z+1);
		}

//-----------------------------------------------------------------------------	
		//preparation
		 //ROIの設定(2次元の場合Polygonのみ)
		Roi RoiData=LineFilterImg.getRoi();
		if(!(RoiData instanceof PolygonRoi)){
			IJ.error("Select ROI");
			return;
		}
		// ImageJ numbers slices from 1, so RootZ is the 0-based index used by the arrays.
		final short RootZ=(short)(LineFilterImg.getCurrentSlice()-1);
		// The parent cross section is taken on the next slice, so the root needs one after it.
		if(RootZ+1>=LineFilterImg.getStackSize()){
			IJ.error("Select ROI before the last slice");
			return;
		}
		if(RoiData instanceof PolygonRoi){
			PolygonRoi ROI_Poli= (PolygonRoi)RoiData;
			final Rectangle rect= RoiData.getBounds();
			
			final int[] x = ROI_Poli.getXCoordinates();
			final int[] y = ROI_Poli.getYCoordinates();
			// The polygon coordinates are relative to the bounds, so the origin is added back. The
			// first vertex is the root. Other ROI types were refused above.
			RootX = (short)(rect.x + x[0]);
			RootY = (short)(rect.y + y[0]);
			IJ.log("root coordinate("+RootX+","+RootY+","+RootZ+")");
		}

		//CrossSectionをつける
		final long time = System.currentTimeMillis();
		
		final int Width		= LineFilterImg.getWidth();
		final int Height	= LineFilterImg.getHeight();
		final int Depth		= LineFilterImg.getStackSize();

		final ArrayList<Voxel> ParentRootCSVoxel = new ArrayList<Voxel>();
		final ArrayList<Voxel> RootCSVoxel	= new ArrayList<Voxel>();
		//Cross Section追加
		IJ.log("Initialize Root CS...");
		IJ.log("Extract Parent Root CS...");		
		int rootindex=0;
		//初期Voxel(root点)ArrayListに保存
		ParentRootCSVoxel.add(new Voxel(RootX,RootY,(short)(RootZ+1)));
		//ArrayListの中身が全て終了状態にセットされたら終了
		//Regionの保存
		RegionData = new boolean[Depth][Width * Height];
		// A voxel is marked in RegionData when it is queued, so no voxel is queued twice and the
		// mask ends as the union of all grown regions.
		RegionData[RootZ+1][RootY * Width + RootX] = true;
		
		// This is a breadth-first fill: rootindex walks the list while new 8-neighbours on the
		// same slice are appended, and the loop ends when it catches up with the end. A pixel
		// joins only if it is inside the image, not yet marked and its line-filter value is
		// greater than Th, so a value of exactly 40 is left out.
		do {
			final Voxel v0=	ParentRootCSVoxel.get(rootindex);
			final short v0X=	v0.GetX();
			final short v0Y=	v0.GetY();	
			final short v0Z= (short)(RootZ+1);	
			short v1Z=v0Z;
			for(int i=-1;i<=1;i=i+1){
				for(int j=-1;j<=1;j=j+1){//XY平面の近傍8点を探索
					//探索点v1
					final short v1X=(short)(v0X+i);
					final short v1Y=(short)(v0Y+j);

					//ある程度の明るさ以上に関して
					if((v1X>=0&&v1X<Width)&&(v1Y>=0&&v1Y<Height)){
						//Regionに未だ属していない
						if(RegionData[v1Z][v1Y * Width + v1X]==false){
							if( LineImgData[v1Z][v1Y * Width + v1X]>Th ){
								final Voxel v1 = new Voxel(v1X,v1Y,v1Z);
								ParentRootCSVoxel.add(v1);
								RegionData[v1Z][v1Y * Width + v1X]= true;
							}
						}
					}
				}
			}
			rootindex=rootindex+1;
		} while (rootindex < ParentRootCSVoxel.size());

		//ParentCSにRootCSをセット
		final CrossSection ParentRootCS =new CrossSection(ParentRootCSVoxel);
		IJ.log("Parent_area = "+ParentRootCS.GetCSVoxelSize());
		IJ.log("Extract Root CS...");
		int index=0;
		//初期Voxel(root点)ArrayListに保存
		RootCSVoxel.add(new Voxel(RootX,RootY,RootZ));
		//ArrayListの中身が全て終了状態にセットされたら終了
		//Regionの保存
		RegionData[RootZ][RootY * Width + RootX] = true;

		// The same fill runs on the root slice itself; it shares RegionData with the parent fill
		// but writes a different slice.
		do {
			final Voxel v0=	RootCSVoxel.get(index);
			final short v0X=	v0.GetX();
			final short v0Y=	v0.GetY();	
			final short v0Z= RootZ;	
			short v1Z=v0Z;
			for(int i=-1;i<=1;i=i+1){
				for(int j=-1;j<=1;j=j+1){//XY平面の近傍8点を探索
					//探索点v1
					final short v1X=(short)(v0X+i);
					final short v1Y=(short)(v0Y+j);
					//ある程度の明るさ以上に関して
					if((v1X>=0&&v1X<Width)&&(v1Y>=0&&v1Y<Height)){
						//Regionに未だ属していない
						if(RegionData[v1Z][v1Y * Width + v1X]==false){
							if( LineImgData[v1Z][v1Y * Width + v1X]>Th ){
								final Voxel v1 = new Voxel(v1X,v1Y,v1Z);
								RootCSVoxel.add(v1);
								RegionData[v1Z][v1Y * Width + v1X] = true;
							}
						}
					}
				}
			}
			index=index+1;
		} while (index < RootCSVoxel.size());
		
		
		//InitialCSをセット
		InitialCS=new CrossSection(RootCSVoxel);
		InitialCS.SetParentCS(ParentRootCS);
		// The parent's area starts the running minimum that each later generation narrows.
		InitialCS.SetMinPastArea(ParentRootCS.GetSurfaceArea());
		IJ.log("InitialCS_area = "+InitialCS.GetCSVoxelSize());

		SeedCSStack.push(InitialCS);
		UsedCSList.add(InitialCS);

		//比較関数(Distal)セット	
		MyComparator c=new MyComparator();
		//ROIの親ＲＯＩを取得することができるようにするために
		Stack<SphereROI> ParentROIStack= new Stack<SphereROI>();
		//親ROI(1stCS)を保存
		ParentROIStack.push(new SphereROI(ParentRootCS.GetRad(),ParentRootCS.GetG()));

		IJ.log("\nStart ROI Based Region Growing...");
		int count=0;

		//Stackが空になるまで
		do{	
			count=count+1;
			final CrossSection ROI_SeedCS=SeedCSStack.pop();
			//半径決定（とりあえず直径）
			short D=(short)(2*ROI_SeedCS.GetRad());
			if(D<5)D=5;

			SphereROI NewROI = new SphereROI(D,ROI_SeedCS.GetG());
			//親ROIをセット
			NewROI.SetParentROI(ParentROIStack.pop());
			ROIList.add(NewROI);
			IJ.log("\nROI "+count+"( "+ROI_SeedCS.GetG().GetX()+","+ROI_SeedCS.GetG().GetY()+","+ROI_SeedCS.GetG().GetZ()+" )");
			
			// RegionData is passed on and grown in place, so voxels claimed by earlier ROIs are
			// already marked when later ones grow.
			NewROI.RegionGrowing(LineFilterImg,TumorImg,ROI_SeedCS,RegionData,Th);
			NewROI.CheckCSError(ROI_SeedCS,LineFilterImg,RegionData);

			//Distal CS取得
			ArrayList<CrossSection> DistalROICS=NewROI.GetDistalROICS();
			int size=DistalROICS.size();

			for(int i=0;i<size;i=i+1){
				CrossSection cs= DistalROICS.get(i);
				UsedCSList.add(cs);
				// This keeps the smallest area along the branch: a seed minimum of 120 and a
				// distal area of 80 give 80, the short cast dropping any fraction.
				cs.SetMinPastArea((short)Math.min(cs.GetSurfaceArea(),ROI_SeedCS.GetMinPastArea()));
			}

			//DistalROICSをPVの小さい順に並べて
			Collections.sort(DistalROICS,c);

			//Seed CrossSection Stack にPVの小さい順に格納
			for(int i=0;i<size;i=i+1){
				// Error cross-sections stay in UsedCSList for the output but are not grown
				// further.
				if(DistalROICS.get(i).GetErrorCS()==false){
					SeedCSStack.push(DistalROICS.get(i));
					ParentROIStack.push(NewROI);
				}
			}

		}while (!SeedCSStack.empty());
		
		final long Ntime = System.currentTimeMillis();
		// Integer division reports whole seconds, so 2999 ms shows as 2.
		final long exetime=(Ntime-time)/1000;
		IJ.log("ExtractionTime "+exetime+" sec");
//-----------------------------------------------------------------------------------------
		//結果
		final ImageStack StackPV=new ImageStack(SizeX,SizeY);
		final ImageStack StackCS=new ImageStack(SizeX,SizeY);
		final ImageStack StackROI=new ImageStack(SizeX,SizeY);
		
		// The output stacks hold 16-bit slices in which marked voxels are 255 and all others 0.
		final short PV[][]   =new short[SizeZ][SizeY * SizeX];
		final short CS[][]   =new short[SizeZ][SizeY * SizeX];
		final boolean ROI[][]=new boolean[SizeZ][SizeY * SizeX];
		final boolean SubROI[][]=new boolean[SizeZ][SizeY * SizeX];
		final short R[][]			=new short[SizeZ][SizeY * SizeX];
		
		for(int X=0;X<SizeX;X=X+1){
			for(int Y=0;Y<SizeY;Y=Y+1){
				for(int Z=0;Z<SizeZ;Z=Z+1){
					if(RegionData[Z][Y*SizeX+X]==true) PV[Z][Y*SizeX+X]=255;
				}
			}
		}
		final int cssize=UsedCSList.size();
		for(int i=0;i<cssize;i=i+1){
			final CrossSection cs=UsedCSList.get(i);
			// Only cross-sections flagged ErrCase.Struct and not marked as sub cross-sections are
			// drawn; one whose error case was never set has a null case and is skipped.
			if(cs.GetSubCS()==false&&cs.GetCSErrorCase()==CrossSection.ErrCase.Struct){
				final short s= cs.GetCSVoxelSize();
				for(int j=0;j<s;j=j+1){
					Voxel vox=cs.GetCSVoxel(j);
					CS[vox.GetZ()][vox.GetY()*SizeX+vox.GetX()]=255;
				}
			}
		}
		final int size=ROIList.size();
		for(int i=0;i<size;i=i+1){
			SphereROI roi=ROIList.get(i);
			// Each ROI's box is ORed into ROI, so overlapping boxes merge, and its sub ROIs go
			// into SubROI.
			roi.RegionOR(ROI,(short)SizeZ,(short)SizeY,(short)SizeX);
			int sub_size=roi.SubROIsize();
			for(int j=0;j<sub_size;j=j+1){
				roi.GetSubROI(j).RegionOR(SubROI,(short)SizeZ,(short)SizeY,(short)SizeX);
			}
		}
		for(int X=0;X<SizeX;X=X+1){
			for(int Y=0;Y<SizeY;Y=Y+1){
				for(int Z=0;Z<SizeZ;Z=Z+1){
					if(ROI[Z][Y*SizeX+X]==true) R[Z][Y*SizeX+X]=255;
					if(SubROI[Z][Y*SizeX+X]==true) ;
				}
			}
		}
		for(int Z=0;Z<SizeZ;Z=Z+1){
			StackPV.addSlice("",PV[Z]);
			StackCS.addSlice("",CS[Z]);
			StackROI.addSlice("",R[Z]);
		}
//------------------------------------------------------------------------------------
		ImagePlus pv_image =new ImagePlus("PV",StackPV);
		ImagePlus cs_image =new ImagePlus("CrossSection",StackCS);
		ImagePlus roi_image= new ImagePlus("ROI",StackROI);
		pv_image.show();
		cs_image.show();
		roi_image.show();
	}
}
