/*
 * Builds the 3x3 Hessian of a 16-bit volume at one voxel, from raw finite differences or from
 * Gaussian-smoothed samples, loads it into the Matrix base and solves its eigenvalues. A caller
 * runs CalcHessian or CalcHessianGauss for a voxel first, then CalcProbability, which reads the
 * eigenvalues that call left. SetProbabilityParam and CalcProbContrast set fields that later calls
 * read. With contrast on, each smoothed sample is also weighted by its closeness to Mean.
 */
package MyFilter.Matrix;

public class Hessian extends Matrix {

	private double		Dxx, Dxy, Dxz, Dyy, Dyz, Dzz;		//Elements of Hessian
														//	|Dxx Dxy Dxz|
														//	|Dxy Dyy Dyz|
														//	|Dxz Dyz Dzz|

	private double		gamma23=0.5, gamma12=0.5, alpha=0.25;	//Probability Parameters

	private int			WindowSize;							//Gaussian Window Size
	/**
	 * This starts empty because WindowSize is still 0 here; SetGauss allocates the real kernel.
	 */
	private double[][][] gauss= new double[WindowSize][WindowSize][WindowSize];		//Gaussian Coeff
	private boolean		Contrast = false;
	/**
	 * MinusTwoVar2 is derived from Var and is refreshed only by the three-argument
	 * CalcProbContrast.
	 */
	private double		Mean= 1180, Var=50, MinusTwoVar2=-2*Var*Var, GaussOmitVal = 0.05;	//Gauss Parameters
	
	public	Hessian( ) {									//Constructor of the Class Hessian
		//Super Class Matrix Initialized by SIZE = 3 (3x3)  
		super(3);
	}

	public void CalcHessian (short[][] img, 				//Input  Image Data
						int width, 								//Image Width
						int x, int y, int z)					//Voxel Position
	{
			double		center;
				
			// Central differences reach one voxel in each direction with no bounds checks, so x, y
			// and z must each lie at least one step inside the volume.
			center	= img[z][y*width+x];
			Dxx		= img[z][y*width+x-1] + img[z][y*width+x+1] - 2.0 * center;
			Dyy		= img[z][(y-1)*width+x] + img[z][(y+1)*width+x] - 2.0 * center;
			Dzz		= img[z-1][y*width+x] + img[z+1][y*width+x] - 2.0 * center;
			
			// The mixed derivative uses the four diagonal neighbours: (f(x+1,y+1) - f(x+1,y-1) +
			// f(x-1,y-1) - f(x-1,y+1)) / 4.
			Dxy		= (img[z][(y+1)*width+x+1]-img[z][(y-1)*width+x+1]+img[z][(y-1)*width+x-1]-img[z][(y+1)*width+x-1])/4.0;
			Dxz		= (img[z+1][y*width+x+1]-img[z-1][y*width+x+1]+img[z-1][y*width+x-1]-img[z+1][y*width+x-1])/4.0;
			Dyz		= (img[z+1][(y+1)*width+x]-img[z-1][(y+1)*width+x]+img[z-1][(y-1)*width+x]-img[z+1][(y-1)*width+x])/4.0;
				
			//Set elem to the Hessian
			super.SetVal(0, 0, Dxx);
			super.SetVal(1, 0, Dxy);
			super.SetVal(2, 0, Dxz);
			super.SetVal(0, 1, Dxy);
			super.SetVal(1, 1, Dyy);
			super.SetVal(2, 1, Dyz);
			super.SetVal(0, 2, Dxz);
			super.SetVal(1, 2, Dyz);
			super.SetVal(2, 2, Dzz);	
				
			super.CalcEigenVal();									//Get Eigen Values	
	}

	public void CalcHessianGauss (short[][] img, 				//Input  Image Data
			int width, int height, int NSlice,					//Image Size
			int x, int y, int z,								//Voxel Position
			double Sigma)										//Gaussian Sigma
	{
			double		Gauss_cc, Gauss_xp, Gauss_xm, Gauss_yp, Gauss_ym, Gauss_zp, Gauss_zm, Gauss_xpyp, Gauss_xpym, Gauss_xmym, Gauss_xmyp, Gauss_xpzp, Gauss_xpzm, Gauss_xmzm, Gauss_xmzp, Gauss_ypzp, Gauss_ypzm, Gauss_ymzm, Gauss_ymzp;					
		
			// The kernel is rebuilt on every call, so Sigma may differ per voxel.
			SetGauss(Sigma);
			
			// Nineteen smoothed samples (the centre, six axis neighbours and twelve diagonal
			// neighbours) form the same stencil CalcHessian uses on raw values. Gauss clamps them
			// at the borders, so edge voxels are allowed here.
			Gauss_cc	= Gauss(img, width, height, NSlice,x,y,z);			//Get Convolution Val for Hessian
			Gauss_xm	= Gauss(img, width, height, NSlice,x-1,y,z); 
			Gauss_xp	= Gauss(img, width, height, NSlice,x+1,y,z); 
			Gauss_ym	= Gauss(img, width, height, NSlice,x,y-1,z); 
			Gauss_yp	= Gauss(img, width, height, NSlice,x,y+1,z); 
			Gauss_zp	= Gauss(img, width, height, NSlice,x,y,z+1); 
			Gauss_zm	= Gauss(img, width, height, NSlice,x,y,z-1); 
			Gauss_xpyp	= Gauss(img, width, height, NSlice,x+1,y+1,z); 
			Gauss_xpym	= Gauss(img, width, height, NSlice,x+1,y-1,z); 
			Gauss_xmym	= Gauss(img, width, height, NSlice,x-1,y-1,z); 
			Gauss_xmyp	= Gauss(img, width, height, NSlice,x-1,y+1,z); 
			Gauss_xpzp	= Gauss(img, width, height, NSlice,x+1,y,z+1); 
			Gauss_xpzm	= Gauss(img, width, height, NSlice,x+1,y,z-1); 
			Gauss_xmzm	= Gauss(img, width, height, NSlice,x-1,y,z-1); 
			Gauss_xmzp	= Gauss(img, width, height, NSlice,x-1,y,z+1); 
			Gauss_ypzp	= Gauss(img, width, height, NSlice,x,y+1,z+1); 
			Gauss_ypzm	= Gauss(img, width, height, NSlice,x,y+1,z-1); 
			Gauss_ymzm	= Gauss(img, width, height, NSlice,x,y-1,z-1); 
			Gauss_ymzp	= Gauss(img, width, height, NSlice,x,y-1,z+1); 		
			
			Dxx		= Gauss_xm+Gauss_xp - 2.0 * Gauss_cc;
			Dyy		= Gauss_ym+Gauss_yp - 2.0 * Gauss_cc;
			Dzz		= Gauss_zm+Gauss_zp - 2.0 * Gauss_cc;
			
			Dxy		= (Gauss_xpyp-Gauss_xpym+(Gauss_xmym-Gauss_xmyp))/4.0;
			Dxz		= (Gauss_xpzp-Gauss_xpzm+(Gauss_xmzm-Gauss_xmzp))/4.0;
			Dyz		= (Gauss_ypzp-Gauss_ypzm+(Gauss_ymzm-Gauss_ymzp))/4.0;
			
			//Set elem to the Hessian
			super.SetVal(0, 0, Dxx);
			super.SetVal(1, 0, Dxy);
			super.SetVal(2, 0, Dxz);
			super.SetVal(0, 1, Dxy);
			super.SetVal(1, 1, Dyy);
			super.SetVal(2, 1, Dyz);
			super.SetVal(0, 2, Dxz);
			super.SetVal(1, 2, Dyz);
			super.SetVal(2, 2, Dzz);	
				
			super.CalcEigenVal();									//Get Eigen Values	
	}
	
	public void SetProbabilityParam(double _gamma23, double _gamma12, double _alpha) {	//Set Probability Parameters
		this.gamma23 = _gamma23;
		this.gamma12 = _gamma12;
		this.alpha = _alpha;
	}	
	
	
	public double CalcProbability() {										//Get Hessian Probability Val
		double d, d1, d2;
		double probability = 0.0;

		// Eigenvalues come sorted ascending, so d2 <= d1 <= d.
		d	= super.GetEigenVal(2);		
		d1	= super.GetEigenVal(1); 
		d2	= super.GetEigenVal(0);		
	
		// d1 = 0 leaves d = 0 too, and 0/0 would make the probability NaN; it falls through to 0.
		if(d<=0.0 && d1<0.0)		//ellipsoid			 
			{
				// Example with both gammas 0.5: d2=-4, d1=-1, d=-0.5 gives 4 * 0.5 * 0.707 ≈ 1.41.
				probability = -d2 * Math.pow(d1 / d2, gamma23) * Math.pow(1.0 - d / d1, gamma12);
			}
			else if (alpha != 0.0 && d1 < 0.0 && d < -d1 / alpha && d > 0.0)	//hyperboloid
			{
				// The bound d < -d1/alpha keeps 1 + alpha*d/d1 positive; with alpha=0.25 and
				// d1=-1, d must be below 4.
				probability = -d2 * Math.pow(d1 / d2, gamma23) * Math.pow(1.0 + alpha * d / d1, gamma12);
			}
			else if (alpha == 0.0 && d1 < 0.0 && d > 0.0)//blob-like
			{
				probability = -d2 * Math.pow(d1 / d2, gamma23);
			}
			else probability = 0.0;
		
		return probability;

	}
	
	public void CalcProbContrast(double mean0, double var0, boolean contrast){		//Set Contrast Calc Parameters
	     this.Contrast=contrast;
	     this.Mean=mean0;
	     this.Var=var0;
	     this.MinusTwoVar2=-2.0*Var*Var;
	}

	public void CalcProbContrast(boolean contrast){
	     this.Contrast=contrast;
	}
	
	private void SetGauss(double Sigma){					//Set Gaussian
		int i,j,k;
		double 	val,DivVar2,sum;
		
		GaussOmitVal = 0.05;									//threshold value of Gaussian
		DivVar2=-1/(Sigma*Sigma)/2;
		sum = 0.0;	
		// Sigma=2 gives round(6)=6, which the OR makes 7; Sigma=1 gives round(3.5)=4, which
		// becomes 5.
		WindowSize=(int)(Math.round(Sigma*2.5+1)); //Gaussian window size, forced odd below
		WindowSize = WindowSize | 1;
		gauss=null;
		gauss=new double[WindowSize][WindowSize][WindowSize];
		for(i=0; i<WindowSize; i++){
			for(j=0; j<WindowSize; j++){
				for(k=0; k<WindowSize; k++){
					val =(i-WindowSize/2)*(i-WindowSize/2)+(j-WindowSize/2)*(j-WindowSize/2)+(k-WindowSize/2)*(k-WindowSize/2);
					gauss[i][j][k]=Math.exp(val*DivVar2);
					// Weights below 0.05 are zeroed before normalising, so only voxels within a
					// fixed radius of the centre contribute.
					if (gauss[i][j][k]<GaussOmitVal)gauss[i][j][k]=0;
					sum=sum+gauss[i][j][k];
				}
			}
		}
		for(i=0; i<WindowSize; i++)
			for(j=0; j<WindowSize; j++)
				for(k=0; k<WindowSize; k++){
					gauss[i][j][k]=gauss[i][j][k]/sum;
				}
		// The threshold is divided by the same sum, so Gauss can compare it with normalised
		// weights and skip exactly the zeroed entries.
		GaussOmitVal=GaussOmitVal/sum;
	}
	
	private double Gauss(short[][] img, int width, int height, int NSlice, int x, int y, int z){	//Convolute
		double value;
		int i,j,k,nx,ny,nz;
		value = 0.0;
		
		//out of bounds for img
		if(x<0)x=0;
		// The centre is clamped into the volume, which lets CalcHessianGauss ask for neighbours
		// one step outside it.
		if(x>=width)x=width-1;
		if(y<0)y=0;
		if(y>=height)y=height-1;
		if(z<0)z=0;
		if(z>=NSlice)z=NSlice-1;

		for(i=-WindowSize/2; i<=WindowSize/2; i++){
			for(j=-WindowSize/2; j<=WindowSize/2; j++){
				for(k=-WindowSize/2; k<=WindowSize/2; k++){
					if (gauss[i+WindowSize/2][j+WindowSize/2][k+WindowSize/2]<GaussOmitVal)continue;
					// A neighbour outside the volume is replaced, per axis, by the centre's
					// coordinate rather than by the nearest edge.
					nx=x+i;
					ny=y+j;
					nz=z+k;
					//out of bounds for img
					if((nx < 0) || (nx >= width))nx=x;
					if((ny < 0) || (ny >= height))ny=y;
					if((nz < 0) || (nz >= NSlice))nz=z;
					if (!Contrast){
						value = value + gauss[i+WindowSize/2][j+WindowSize/2][k+WindowSize/2]* img[nz][nx+ny*width];
					}
					else{
						double		constr;
						// The weight is 1 at Mean and falls with distance, with Var as the spread;
						// e.g. for Mean 1180 and Var 50, a voxel at 1230 is weighted exp(-0.5) ≈
						// 0.61.
						constr=Math.exp((img[nz][nx+ny*width]-Mean)*(img[nz][nx+ny*width]-Mean)/MinusTwoVar2);
						value = value + gauss[i+WindowSize/2][j+WindowSize/2][k+WindowSize/2]* img[nz][nx+ny*width]*constr;
					}
				}
			}
		}
		return	(value);
	}
}
