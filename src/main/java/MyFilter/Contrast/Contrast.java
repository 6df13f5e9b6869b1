/*
 * Per-voxel intensity maps over slices of row-major pixels (index y*width+x), each method writing
 * a separate output array and sharing no state.
 */
package MyFilter.Contrast;

public class Contrast {
		
		public void ChangeContrast(short[][] OriImg, short[][] FinImg, int NSlice, int height, int width,int Offset,double  dou){
		for(int x = 0;x < width; x++)for(int y = 0;y < height;y++)for(int z = 0;z < NSlice;z++){
			// E.g. dou=2, Offset=-100: v=300 gives 400, and v=50 gives -100, which the next line
			// turns into 0.
			FinImg[z][y*width + x] = (short)(dou*(OriImg[z][y*width + x] + Offset));
			if(FinImg[z][y*width + x]<0)FinImg[z][y*width + x]=0;	
		}
	}
	
	public void MinMaxCut(short[][] OriImg, short[][] FinImg, int NSlice, int height, int width,int MIN,int MAX){
		for(int x = 0;x < width; x++)
			for(int y = 0;y < height;y++)
				for(int z = 0;z < NSlice;z++){
					// Values equal to MIN or MAX are kept.
					if(OriImg[z][y*width + x]<MIN) FinImg[z][y*width + x]=0;
					else if(OriImg[z][y*width + x]>MAX) FinImg[z][y*width + x]=0;
					else FinImg[z][y*width + x]=OriImg[z][y*width + x];
			}
	}
	
	public void ChangeGaussContrast(short[][] OriImg, short[][] FinImg, int NSlice, int height, int width, short ContrastVal, double Sigma){
		short		 val;
		double		 Gauss;
		for(int x = 0;x < width; x++)
			for(int y = 0;y < height;y++)
				for(int z = 0;z < NSlice;z++){
					val=OriImg[z][y*width + x];					
					// The weight is 1 at ContrastVal; e.g. ContrastVal=1000, Sigma=100, val=1100
					// gives exp(-0.5)≈0.61, so the output is 667.
					Gauss = Math.exp((val-ContrastVal)*(val-ContrastVal)/(-2.0*Sigma*Sigma));

					FinImg[z][y*width + x]= (short)(Gauss*(OriImg[z][y*width + x]));					
				}
	}
	
}
