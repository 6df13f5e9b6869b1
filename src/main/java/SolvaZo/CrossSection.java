/*
 * Holds one cross-section as a list of voxels and derives from it a representative voxel G, an
 * area, an equivalent radius and, once a circumference is given, a circularity. The constructor
 * keeps the caller's list itself, and circularity is recomputed only inside SetCircumference, so
 * the area must be set before the circumference.
 */
package SolvaZo;

import SolvaZo.Voxel.Voxel;

import java.util.ArrayList;

public class CrossSection {
	private float					SurfaceArea;
	private Voxel					gravityVoxel;					//G
	private ArrayList<Voxel>		CSVoxels;						//Cross Sectionを構成しているVoxelの一覧
	private CrossSection			ParentCS;						//過去に解析しているCross Section
	private float					MinPastArea;					//今までに付けたCross Sectionの中で一番小さい	
	private float					Circumference;					//外周			
	private boolean					ReachBorder;					//ROI内に完結しているCross Sectionは階層解析しない
	private float					Circulality;					//τ=4πS/(Circumference)^2
	private boolean					SubCS;							//階層で枝分かれした時分離したCross Section
	private boolean					ErrorCS;						//階層解析で用いるべきでないCross Section
	private short					Rad;									//半径;
	ErrCase							errcase;

	public enum ErrCase {
		Struct,MinArea,TooLarge,TooSmall
	};
	
	/**
	 * The list must be non-empty, since CalcG divides by its size. Rad is fixed here and is not
	 * updated by a later SetSurfaceArea.
	 */
	public CrossSection(ArrayList<Voxel> v) {
		CSVoxels = v;
		CalcG();
		SurfaceArea = (short)CSVoxels.size();
		Rad = CalcRad();
	}
	
	//Get Method
	public boolean GetReachBorder(){return ReachBorder;}
	public float GetCirculality(){return Circulality;}
	public Voxel GetG(){return gravityVoxel;}
	public CrossSection GetParentCS(){return ParentCS;}
	public boolean GetSubCS(){return SubCS;}
	public boolean GetErrorCS(){return ErrorCS;}
	public ErrCase GetCSErrorCase(){return errcase;}
	public float GetMinPastArea(){return MinPastArea;}
	//Set Method	
	public void SetMinPastArea(float a){MinPastArea = a;}
	public void SetReachBorder(boolean b){ReachBorder=b;}
	public void SetCircumference(float c){
		Circumference=c;
		CalcCirculality();
	}
	public void SetParentCS(CrossSection cs){ParentCS=cs;}
	public void SetSubCS(boolean b){
		SubCS=b;
	}
	public void SetErrorCS(boolean b){
		ErrorCS=b;
	}
	public void SetErrorCS(boolean b,ErrCase err){
		ErrorCS=b;
		errcase=err;
	}
	public void SetSurfaceArea(float s){SurfaceArea=s;}
	//他Method 
	public short GetCSVoxelSize(){return (short)(CSVoxels.size());}
	public float GetSurfaceArea(){return SurfaceArea;}
	public Voxel GetCSVoxel(int n){return CSVoxels.get(n);}
	public float GetCircumference(){return Circumference;}
	public short GetRad(){return Rad;}
	
	/**
	 * A perfect circle gives 1: radius 4 has area about 50.27 and circumference about 25.13, and
	 * 4π·50.27/25.13² ≈ 1.
	 */
	private void CalcCirculality(){
		final double pi = Math.PI;
		Circulality =(float)((4*pi*SurfaceArea)/(Circumference*Circumference));
	}
	
	/**
	 * G is always a member voxel: the centroid of the coordinates is taken with integer division,
	 * then the voxel with the smallest CalcDistance to it is kept, the first one on ties. For X
	 * values 0, 1 and 5 the centroid X is 6/3 = 2.
	 */
	private void CalcG(){
		int size = CSVoxels.size();
		int X = 0;
		int Y = 0;
		int Z = 0;
		for(int i=0; i<size; i=i+1){
			X=X+CSVoxels.get(i).GetX();
			Y=Y+CSVoxels.get(i).GetY();
			Z=Z+CSVoxels.get(i).GetZ();
		}
		Voxel gvox = new Voxel((short)(X/size),(short)(Y/size),(short)(Z/size));
		float dis=Float.MAX_VALUE;
		int count_min=0;
		for(int i=0 ;i<size ;i=i+1){
			float distance=Voxel.CalcDistance(gvox,CSVoxels.get(i));
			if(distance < dis){
				dis=distance;
				count_min=i;
			}
		}
		gravityVoxel=CSVoxels.get(count_min);
	}
	
	/**
	 * This is the radius of a circle whose area equals SurfaceArea, rounded up: area 50 gives
	 * √(50/π) ≈ 3.99, so 4.
	 */
	private short CalcRad(){
		//Circleとしてみて、PV=SurfaceAreaをみたす
		final double pi = Math.PI;
		double Peri=Math.sqrt((SurfaceArea/pi));
		return (short)Math.ceil((float)Peri);
	}
}
