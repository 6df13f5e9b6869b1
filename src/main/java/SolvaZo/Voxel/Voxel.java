/*
 * Holds one voxel position as three short coordinates and offers static geometry on voxels:
 * Euclidean distance, the distance between two lines each given by two voxels, and the angle in
 * degrees between two difference vectors.
 */
package SolvaZo.Voxel;

public class Voxel {
	private short X;
	private short Y;
	private short Z;
	public Voxel(short i,short j,short k){
		X=i;
		Y=j;
		Z=k;
	}
	public void SetX(short i){
		X=i;
	}
	public void SetY(short j){
		Y=j;
	}
	public void SetZ(short k){
		Z=k;
	}
	public short GetX(){
		return X;
	}
	public short GetY(){
		return Y;
	}
	public short GetZ(){
		return Z;
	}

	/**
	 * The shorts are subtracted as ints before the float cast, so the difference cannot overflow;
	 * for (0,0,0) and (3,4,0) the result is 5.
	 */
	public static float CalcDistance(Voxel a,Voxel b){//点aと点bの距離を計算
		float ln;
		float x=(float)(a.GetX()-b.GetX());
		float y=(float)(a.GetY()-b.GetY());
		float z=(float)(a.GetZ()-b.GetZ());
		ln=(float)Math.sqrt(x*x+y*y+z*z);
		return ln;
	}
	
	public static float Distance_2line(Voxel a1,Voxel a2,Voxel b1,Voxel b2){//直線Aと直線Bの距離
		float[] A=new float[3];
		float[] B=new float[3];
		A[0]=a2.X-a1.X;
		A[1]=a2.Y-a1.Y;
		A[2]=a2.Z-a1.Z;
		B[0]=b2.X-b1.X;
		B[1]=b2.Y-b1.Y;
		B[2]=b2.Z-b1.Z;
		
		float[] AB=new float[3];
		float ln;
		// The cross product of the two direction vectors is normal to both lines; for parallel
		// lines its length ln is zero and the division below gives NaN.
		AB[0]=A[1]*B[2]-A[2]*B[1];
		AB[1]=A[2]*B[0]-A[0]*B[2];
		AB[2]=A[0]*B[1]-A[1]*B[0];
		ln=(float)Math.sqrt(AB[0]*AB[0]+AB[1]*AB[1]+AB[2]*AB[2]);
		
		float d=0;
		// The offset between a point of each line, projected on that unit normal, is the distance.
		float[] iv={b1.X-a1.X,b1.Y-a1.Y,b1.Z-a1.Z};
		for(int i=0;i<3;i++){
			AB[i]=AB[i]/ln;
			d+=iv[i]*AB[i];
		}
		
		return Math.abs(d);
	}
	
	public static float CalcDeg(Voxel a,Voxel b,Voxel c){//ベクトルＡＢとＢＣのなす角を求める
		float deg;
		float[] A=new float[3];
		float[] B=new float[3];
		A[0]=b.X-a.X;
		A[1]=b.Y-a.Y;
		A[2]=b.Z-a.Z;
		B[0]=c.X-b.X;
		B[1]=c.Y-b.Y;
		B[2]=c.Z-b.Z;
		// Uses acos of the normalized dot product, scaled to degrees in 0..180: a=(0,0,0),
		// b=(1,0,0), c=(1,1,0) give A=(1,0,0), B=(0,1,0) and 90.
		deg=(float)((float)Math.acos((A[0]*B[0]+A[1]*B[1]+A[2]*B[2])/(float)(Math.sqrt(A[0]*A[0]+A[1]*A[1]+A[2]*A[2])*Math.sqrt(B[0]*B[0]+B[1]*B[1]+B[2]*B[2])))*180/Math.PI);
		return deg;
	}
	
	public static float CalcDeg(Voxel a1,Voxel a2,Voxel b1,Voxel b2){//ベクトルＡＢとＣＤのなす角を求める
		float deg;
		float[] A=new float[3];
		float[] B=new float[3];
		A[0]=a2.X-a1.X;
		A[1]=a2.Y-a1.Y;
		A[2]=a2.Z-a1.Z;
		B[0]=b2.X-b1.X;
		B[1]=b2.Y-b1.Y;
		B[2]=b2.Z-b1.Z;
		// Same formula, but the two vectors come from independent point pairs, so they need not
		// share an endpoint.
		deg=(float)((float)Math.acos((A[0]*B[0]+A[1]*B[1]+A[2]*B[2])/(float)(Math.sqrt(A[0]*A[0]+A[1]*A[1]+A[2]*A[2])*Math.sqrt(B[0]*B[0]+B[1]*B[1]+B[2]*B[2])))*180/Math.PI);
		return deg;
	}
}
