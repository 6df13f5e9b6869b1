/*
 * Finds the eigenvalues and eigenvectors of a small symmetric matrix stored row-major, using
 * Jacobi rotations. Callers fill Mat through SetVal and then call CalcEigenVal. CalcEigenVal works
 * on a copy in TempMat, so Mat is unchanged, and rotates until the largest upper-triangle
 * magnitude is at most EndVal. It leaves the diagonal as eigenvalues sorted ascending, with
 * matching eigenvector columns, for GetEigenVal and GetEigenVec; GetMaxVal passes the chosen pivot
 * through the pivotP and pivotQ fields.
 */
package MyFilter.Matrix;

import ij.IJ;

public class Matrix {
	/**
	 * This is the convergence bound on the largest off-diagonal magnitude.
	 */
	private final double	EndVal = 0.0001;		//End Value
	
	private double[]		Mat;					//Input Matrix
	private double[]		TempMat;				//Temp Matrix
	private double[]		EigenVecMat;			//Matrix of Eigen Vector
	private double[]		EigenVal ;				//Eigen Value

	private int				Size;					//Matrix Size
	private int				pivotP, pivotQ;			//Pivot Position
	
	public Matrix(int _size) {						//Constructor of the Class
		Mat = new double[_size*_size];
		TempMat = new double[_size*_size];
		EigenVecMat = new double[_size*_size];
		EigenVal = new double[_size];
		Size = _size;						
	}
	
	public double GetMat(int row, int col) {		//Get Element
		return Mat[row*Size + col];
	}
	
	/**
	 * Arguments come column first, then row; it returns false and stores nothing when either is
	 * Size or more.
	 */
	public boolean SetVal(int col, int row, double _val) {		//Set Element
		if((row < Size) && (col < Size)) {
			Mat[row*Size + col] = _val;
			return true;
		}
		else
			return false;
	}
	
	public double GetEigenVal(int num) {							//Get Eigen Value
		return EigenVal[num] ;
	}

	public double GetEigenVec(int i, int j) {						//Get Eigen Vector Element
		return EigenVecMat[j*Size + i];
	}	
	
	public void DisplayMat() { 										//Show Matrix Elements	
		 for(int i = 0; i < Size; i++) {
			 for(int j = 0; j < Size; j++) {
				 IJ.log("a" + i + j + "= " + Mat[i*Size + j]); 
			 }
		 }
	}
	
	public void CalcEigenVal() { 									//Get Eigen Values
		double	maxa, pp, qq, pq, theta, costheta, sintheta, copy, temp;
		double minval;
		int i,j,c;
		
		for(int col = 0; col < Size; col++)
			for(int row = 0; row < Size; row++)
				{
					temp =Mat[row*Size + col];
					TempMat [row*Size + col] = temp;
				}

		// Eigenvectors start as the identity and collect every rotation.
		for(i = 0; i < Size; i++)
		 	for(j = 0; j < Size; j++)
			{
					if(i==j) {
						EigenVecMat[j*Size + i] = 1;
					}
					else EigenVecMat[j*Size + i] = 0;
			}

		maxa = GetMaxVal(TempMat);
		
		//Jacobi rotations until the largest off-diagonal element is small enough
		while (maxa > EndVal)
		{
			maxa = GetMaxVal(TempMat);
			// A rotation that already reached the end value is not followed by another one.
			if (maxa <= EndVal) break;
		 	pp = TempMat[pivotP*Size+pivotP];	
			qq = TempMat[pivotQ*Size+pivotP];
			pq = TempMat[pivotQ*Size+pivotQ];
			// The cosine of twice the angle is |theta|/sqrt(theta²+qq²). The half-angle formulas
			// below turn it into the rotation's sine and cosine, and the sign test orients the
			// rotation.
			theta = (pp-pq)/2.0;
			costheta = Math.abs(theta) / Math.sqrt(theta*theta + qq*qq);
			sintheta = Math.sqrt((1.0-costheta)/2.0);
			costheta = Math.sqrt((1.0+costheta)/2.0);						  
			if ((theta*-qq)<0) sintheta = -sintheta;
					for (i = 0; i < Size; i++) 
					{
						if ((i != pivotP) && (i != pivotQ)) {
							copy = costheta*TempMat[pivotP*Size+i] - sintheta*TempMat[pivotQ*Size+i];
							TempMat[pivotQ*Size+i] = sintheta*TempMat[pivotP*Size+i] + costheta*TempMat[pivotQ*Size+i];
							TempMat[pivotP*Size+i] =  copy;							  
						}
					}
					// Mirrors the updated pivot rows into their columns so TempMat stays
					// symmetric.
					for (i = 0; i < Size; i++) 
					{
						if ((i != pivotP) && (i != pivotQ)) {
							TempMat[i*Size+pivotP] = TempMat[pivotP*Size+i];
							TempMat[i*Size+pivotQ] = TempMat[pivotQ*Size+i];
						}
					}
				
					TempMat[pivotP*Size+pivotP] = costheta*costheta*pp + sintheta*sintheta*pq	- 2.0*sintheta*costheta*qq;
					TempMat[pivotP*Size+pivotQ] = sintheta*costheta*(pp-pq) + (costheta*costheta-sintheta*sintheta)*qq;
					TempMat[pivotQ*Size+pivotP] = TempMat[pivotP*Size+pivotQ];
					TempMat[pivotQ*Size+pivotQ] = sintheta*sintheta*pp	+ costheta*costheta*pq + 2.0*sintheta*costheta*qq;	
					
					// Applies the same rotation to eigenvector columns pivotP and pivotQ.
					for (i = 0; i < Size; i++)
					{
						copy = costheta*EigenVecMat[i*Size+pivotP] - sintheta*EigenVecMat[i*Size+pivotQ];		
						EigenVecMat[i*Size + pivotQ] = sintheta*EigenVecMat[i*Size+pivotP] + costheta*EigenVecMat[i*Size+pivotQ];
						EigenVecMat[i*Size + pivotP] = copy;						 
					}
		}

		// The rotated diagonal holds the eigenvalues; e.g. a diagonal of 3, -1, 2 is sorted below
		// to -1, 2, 3, swapping eigenvector columns 0 and 1, then 1 and 2.
		for (i = 0; i < Size; i++) EigenVal[i] = TempMat[i*Size+i];

		//sort Eigen Values in ascending order
		for (int num1 = 0; num1 < Size; num1++) {
			minval = EigenVal[num1];
			c = num1;
			for (int num = num1  + 1; num < Size; num++) {
				if (minval > EigenVal[num]) {
					minval = EigenVal[num];
					c = num;
				}
			}
			// The eigenvector columns move with their eigenvalues.
			if (c != num1) {
				EigenVal[c] = EigenVal[num1];
				EigenVal[num1] = minval;
				for (int row = 0; row < Size; row++) {
					temp = EigenVecMat[row*Size + num1] ;
					EigenVecMat[row*Size + num1] = EigenVecMat[row*Size + c];
					EigenVecMat[row*Size + c] = temp;
				}
			}
		}
	}

	/**
	 * Scans only the upper triangle, relying on symmetry, and records the largest entry's row in
	 * pivotQ and its column in pivotP; the starting value is entry (0,1).
	 */
	private double GetMaxVal(double[] a) 								//Get Max Value
	{
		double amx;
		pivotP = 0;
		pivotQ = 1;
		amx = Math.abs(a[1]);
		
		for (int i = 0; i < Size; i++) 
			for (int j = i + 1; j < Size; j++) {
				if (amx < Math.abs(a[i*Size + j])) {
					amx = Math.abs(a[i*Size + j]);
					pivotP = j;
					pivotQ = i;
				}
			}
		
		return amx;
	}
	
}
