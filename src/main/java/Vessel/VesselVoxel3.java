/*
 * Stores voxel positions as three parallel lists of x, y and z, plus a fourth list of per-voxel
 * indices, all addressed by the same position.
 */
package Vessel;

import java.util.ArrayList;

public class VesselVoxel3
{
	// voxel coordinates and their indices
	private ArrayList<Integer> CoordinateX = new ArrayList<Integer>();
	private ArrayList<Integer> CoordinateY = new ArrayList<Integer>();
	private ArrayList<Integer> CoordinateZ = new ArrayList<Integer>();
	/**
	 * Filled only by the four-argument AddCoordinates or AddIndex, so after three-argument adds
	 * its positions no longer match the coordinate lists.
	 */
	private ArrayList<Integer> Index = new ArrayList<Integer>();
	//add a voxel
	public void AddCoordinates(int cx, int cy, int cz)
	{
		// Adds no index entry.
		CoordinateX.add( new Integer(cx) );
		CoordinateY.add( new Integer(cy) );
		CoordinateZ.add( new Integer(cz) );
	}
	public void AddCoordinates(int cx, int cy, int cz, int index)
	{
		AddCoordinates(cx, cy, cz);
		AddIndex(index);
	}
	public void AddIndex(int index){
		Index.add(new Integer(index));
	}
	//clear data 
	public void ClearVoxel(){
		CoordinateX.clear();
		CoordinateY.clear();
		CoordinateZ.clear();		
		Index.clear();
	}
	//remove data at index 
	public Boolean RemoveVoxel(int index){
		// Removes the same position from all four lists, so it relies on each voxel having been
		// added with an index.
		if(index >= CoordinateX.size()){
			return false;
		}
		else {
			
			CoordinateX.remove(index);
			CoordinateY.remove(index);
			CoordinateZ.remove(index);
			Index.remove(index);
			
			return true;
		}
	}
	//get data 
	public int GetCX(int n){ return (CoordinateX.get(n)).intValue();}
	
	public int GetCY(int n){ return (CoordinateY.get(n)).intValue();}
	
	public int GetCZ(int n){ return (CoordinateZ.get(n)).intValue();}
	
	public int GetIndex(int n) {
		return (Index.get(n)).intValue();
	}
	/**
	 * Counted from the x list alone.
	 */
	public int Size()
	{ 
		return CoordinateX.size();}
	
	//check if the voxel exist 
	//-1 ３方向の座標が格納されているかの確認
	public int CheckExist(int x, int y, int z)
	{
		// Linear scan; returns the first matching position, or -1 if none matches.
		for(int i = 0; i < Size(); i++) {
			if((GetCX(i) == x) && (GetCY(i) == y) && (GetCZ(i) == z))
				return i;
		}
		return -1;
	}
	//end of class definition for VesselVoxel3
	//************************************************
};
