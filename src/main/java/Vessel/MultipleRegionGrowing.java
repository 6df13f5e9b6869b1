/*
 * Grows PV and HV regions from seed points in a short-valued image stack, using a threshold that
 * falls by one each round. The constructor moves each seed to the brightest voxel nearby to set
 * its starting threshold. It then calls RegionGrowing for every seed whose threshold has been
 * reached, writing 255 into the PV or HV slice arrays added to the given stacks. Both regions
 * check each other's visited flags, so a voxel is claimed by at most one of them.
 */
package Vessel;

import Graph.Point3D;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import java.util.ArrayList;

public class MultipleRegionGrowing {
	/**
	 * Growth ends after the round at EndTh. StartTh caps a seed's starting threshold, and a step
	 * adding more than RemoveTh voxels is undone. ToleranceVal is the x/y half-width of the column
	 * above a PV seed from which PV points are not expanded.
	 */
	static final short EndTh= 40, StartTh=90,  RemoveTh=32767,ToleranceVal=20;
	private short[][] PVData, HVData,OverlapData;
	private int width,height,depth;
	private boolean [][] PVboolean,PVRemovedboolean;
	private boolean [][] HVboolean,HVRemovedboolean;
	MultipleRegionGrowing(ArrayList<Point3D> situseed, ArrayList<Point3D> koseed,ImagePlus redimg,ImageStack PVStack,ImageStack HVStack){
		IJ.log("Start MultipleRegionGrowing");
		this.width=redimg.getWidth();
		this.height=redimg.getHeight();
		this.depth=redimg.getStackSize();
		PVData =new short[this.depth][width*height];
		HVData =new short[this.depth][width*height];
		PVboolean = new boolean[this.depth][width*height];
		PVRemovedboolean = new boolean[this.depth][width*height];
		HVboolean = new boolean[this.depth][width*height];
		HVRemovedboolean = new boolean[this.depth][width*height];

		ImageStack imgstack = redimg.getStack();
		short[][] pixels = new short[this.depth][this.width*this.height];
		
		IJ.log(""+imgstack.getSize());
		IJ.log("w="+this.width+",h="+this.height+",d="+this.depth);

		IJ.log("Copy data...");
        for(int k=0;k<this.depth;k++){//Pixelkakikomi
        	PVStack.addSlice("",PVData[k]);
        	HVStack.addSlice("",HVData[k]);
        	pixels[k] = (short[])imgstack.getPixels(k+1);
        }
        
		ArrayList<ArrayList<Point3D>> PVRegion = new ArrayList<ArrayList<Point3D>>();//SeedPointForRegionGrowing
		ArrayList<ArrayList<Point3D>> HVRegion = new ArrayList<ArrayList<Point3D>>();//SeedPointForRegionGrowing
		ArrayList<Short> PVth =new ArrayList<Short>();//領域抽出のタイミング指定
		ArrayList<Short> HVth =new ArrayList<Short>();//領域抽出のタイミング指定
		int x,y,z,Max_x,Max_y,Max_z;
		short Max;
		
		IJ.log("Select Th");

		for(int i=0;i<situseed.size();i++){//PV開始点選択
			PVRegion.add(new ArrayList<Point3D>());
			
			// The region's first entry is the seed object itself, so moving the seed below also
			// moves the region's starting point.
			PVRegion.get(i).add(situseed.get(i));

			x=situseed.get(i).GetX();
			y=situseed.get(i).GetY();
			z=situseed.get(i).GetZ();
			Max =pixels[z][y*width+x];
			Max_x=x;
			Max_y=y;
			Max_z=z;
			// Searches a 7x7x7 window, clipped at the volume border, for the brightest voxel; HV
			// seeds below use 5x5x5.
			for(int xx=-3;xx<=3;xx++){
				for(int yy=-3;yy<=3;yy++){
					for(int zz=-3;zz<=3;zz++){
						if(0<=x+xx && x+xx<this.width && 0<=y+yy && y+yy<this.height  && 0<=z+zz && z+zz<this.depth  ){
							//pixelsはk,i順
							if(Max<pixels[z+zz][(y+yy)*width+(x+xx)]){
								Max=pixels[z+zz][(y+yy)*width+(x+xx)];
								Max_x=x+xx;
								Max_y=y+yy;
								Max_z=z+zz;
							}
						}
					}
				}			
			}
			// A seed brighter than StartTh moves to that voxel and starts at StartTh; otherwise
			// its threshold is the local maximum, so it waits for the falling level.
			if(Max > StartTh){
				situseed.get(i).Set(Max_x,Max_y,Max_z);
				Max=StartTh;
			}
			PVth.add(Max);
			IJ.log("PVTh"+i+" = "+Max);
		}
		IJ.log("");

		for(int i=0;i<koseed.size();i++){//HV開始点選択
			HVRegion.add(new ArrayList<Point3D>());
			HVRegion.get(i).add(koseed.get(i));

			x=koseed.get(i).GetX();
			y=koseed.get(i).GetY();
			z=koseed.get(i).GetZ();
			Max =pixels[z][y*width+x];
			Max_x=x;
			Max_y=y;
			Max_z=z;
			for(int xx=-2;xx<=2;xx++){
				for(int yy=-2;yy<=2;yy++){
					for(int zz=-2;zz<=2;zz++){
						if(0<=x+xx && x+xx<this.width && 0<=y+yy && y+yy<this.height  && 0<=z+zz && z+zz<this.depth  ){
							//pixelsはk,i順
							if(Max<pixels[z+zz][(y+yy)*width+(x+xx)]){
								Max=pixels[z+zz][(y+yy)*width+(x+xx)];
								Max_x=x+xx;
								Max_y=y+yy;
								Max_z=z+zz;
							}
						}
					}
				}			
			}
			if(Max > StartTh){
				koseed.get(i).Set(Max_x,Max_y,Max_z);
				Max=StartTh;
			}
			HVth.add(Max);
			IJ.log("HVTh"+i+" = "+Max);
		}
		
		short maxth=0;
		int ExtractNum=0;
		
		String string="";
		string="ExtractionNum";
		string=string+"\nTh";
		for(int i=0;i<PVth.size();i++)string=string+"\tPV"+i;
		for(int i=0;i<HVth.size();i++)string=string+"\tHV"+i;
		IJ.log("\n"+string);
		//領域拡張開始(Th以上の値に達したとき)
		do{
			maxth=PVth.get(0);
			string="";
			// Each round runs at the largest pending threshold, and seeds that grew then drop to
			// one below it. With PV thresholds 90 and 60, PV1 logs "/" until the round at 60, and
			// the last round runs at 40. At least one PV seed is required for get(0).
			for(int i=1;i<PVth.size();i++)if(maxth<PVth.get(i))maxth=PVth.get(i);
			for(int i=0;i<HVth.size();i++)if(maxth<HVth.get(i))maxth=HVth.get(i);
			
			string=string+maxth;

			for(int i=0;i<situseed.size();i++){
				if(PVth.get(i)<maxth)string=string+"\t/";
				else{
					ExtractNum=RegionGrowing(maxth,PVRegion.get(i),pixels,(short)255,(byte)0);
					string=string+"\t"+ExtractNum;
					PVth.set(i,(short)(maxth-1));
				}
			}
			for(int i=0;i<koseed.size();i++){
				if(HVth.get(i)<maxth)string=string+"\t/";
				else{
					ExtractNum=RegionGrowing(maxth,HVRegion.get(i),pixels,(short)255,(byte)1);
					string=string+"\t"+ExtractNum;
					HVth.set(i,(short)(maxth-1));
				}
			}
			IJ.log(string);
		}while(maxth>EndTh);
		
	}
	
	/**
	 * Breadth-first growth that uses Region as the queue: from index 0 every point is rescanned
	 * for new 26-neighbours, which are appended until the scan reaches the end.
	 */
	private int RegionGrowing(int Th,ArrayList<Point3D> Region,short[][] pixels,short colorVal,byte img){
		int ExtractCount=0;
		int size=Region.size();
		int seed_x=Region.get(0).GetX(),seed_y=Region.get(0).GetY(),seed_z=Region.get(0).GetZ();
		int x,y,z;
		
		//領域を抽出するpixelsを選択する
		short[][] NowData;//抽出する画像を選択
		boolean[][] NowBoolean;//抽出する画像のvisited配列を選択
		boolean[][] OtherBoolean;//抽出しない方の画像のvisited配列を選択
		boolean[][] NowRemoveBoolean;//抽出した領域データを削除した後のvisited配列を選択
		
		if(img==0){
			NowData=this.PVData;
			NowBoolean=this.PVboolean;
			OtherBoolean=this.HVboolean;
			NowRemoveBoolean=this.PVRemovedboolean;
		}
		else{
			NowData=this.HVData;
			NowBoolean=this.HVboolean;
			OtherBoolean=this.PVboolean;
			NowRemoveBoolean=this.HVRemovedboolean;
		}
		
		int i=0;//i番目の抽出,i+1=globalIndex
		
		for(int k=0;i<Region.size();k++){
			i=k;//i番目からの抽出
			x=Region.get(i).GetX();
			y=Region.get(i).GetY();
			z=Region.get(i).GetZ();
		
			for(int zz=-1;zz<=1;zz++){
				for(int yy=-1;yy<=1;yy++){
					for(int xx=-1;xx<=1;xx++){
						//抽出した要素中のpixelの座標
						int xx2	=(x+xx);
						int yy2	=(y+yy);
						int zz2	=(z+zz);
						
						// PV points above the seed's slice are expanded only when at least
						// ToleranceVal from the seed in x or y; HV points are expanded only at or
						// above the seed's slice.
						if(0 <=xx2 && xx2<this.width &&
							0 <=yy2 && yy2<this.height &&
							0 <=zz2 && zz2<this.depth &&
							(
									(img==0 && (z<=seed_z || x>=seed_x+ToleranceVal || x<=seed_x-ToleranceVal || y>=seed_y+ToleranceVal || y<=seed_y-ToleranceVal)  )
										|| (img==1 && z>=seed_z)
									)
						){
							boolean jd1=NowBoolean[zz2][yy2*this.width+xx2];//true:すでに探索した要素 false:まだ探索されていない要素
							boolean jd2=OtherBoolean[zz2][yy2*this.width+xx2];//true:すでに探索した要素 false:まだ探索されていない要素
							boolean jd3=NowRemoveBoolean[zz2][yy2*this.width+xx2];
							// A voxel needs to be strictly brighter than Th and not yet claimed by
							// either region or fenced off by a rollback.
							if(!jd1 && !jd2 && !jd3 && pixels[zz2][yy2*this.width+xx2]>Th){//まだ探索されていない且つ閾値以上の要素ならば
								Region.add(new Point3D(xx2,yy2,zz2));//ループによって梯子形に要素が追加される
								NowData[zz2][yy2*this.width+xx2]=colorVal;
								NowBoolean[zz2][yy2*this.width+xx2]=true;
								ExtractCount++;
							}
						}
					}
				}
			}
			if(Region.size() > i+1) continue;//領域が拡張していたときはさらに外側の要素を探索ためループ継続
			break;
		}

		// If a region already holding over 10 points gains more than RemoveTh voxels in one call,
		// those last ExtractCount entries are removed. Their flags and output are cleared, and
		// their 3x3x3 neighbourhoods are marked so later rounds skip them.
		if(ExtractCount>RemoveTh && size>10){
			int count=Region.size();

			for(int k=count-1;k>=count-ExtractCount;k--){
				
				x=Region.get(k).GetX();
				y=Region.get(k).GetY();
				z=Region.get(k).GetZ();

				//xの周辺抽出
				for(int zz=-1;zz<=1;zz++){
					for(int yy=-1;yy<=1;yy++){
						for(int xx=-1;xx<=1;xx++){
							if(0<=x+xx && x+xx<this.width && 0<=y+yy && y+yy<this.height && 0<=z+zz && z+zz<this.depth){
								NowRemoveBoolean[z+zz][(y+yy)*this.width+x+xx]=true;
							}
						}
					}
				}
				
				NowBoolean[z][y*this.width+x]=false;
				NowData[z][y*this.width+x]=(short)0;
				Region.remove(k);
			}
			ExtractCount=0;
		}
		return ExtractCount;
	}	
}
