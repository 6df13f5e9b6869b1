/*
 * Resamples a 16-bit ImageJ stack by linear interpolation and appends the result slices to
 * stack_outp. Interpolation stretches only the slice axis, copying the first and last slices as
 * they are and blending neighbouring source slices in between. Interpolation2 rescales all three
 * axes in turn, X then Y then Z, each pass reading the previous pass's array. Pixels are read as
 * unsigned through &0xffff before blending.
 */
package MyFilter.Interpolation;

import ij.ImageStack;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

public class Interpolation {
			public void Interpolation(ImageStack stack, ImageStack stack_outp, double DefDepth, double ChangeVoxelSize, int NSlice, int height, int width){
				short [][]	ss;			//source slices
				ss = new short[NSlice][width*height];
				ImageProcessor outimp;
				short[]	ss1;
			//Initialize image
				for(int i = 0; i < NSlice; i++){
					// ImageStack slices are 1-based. ss has NSlice rows while later reads use
					// stack.getSize(), so the two must be equal.
					ss[i] = (short[]) (stack.getPixels(i + 1));
				}

					// This is the number of output slices per source slice; e.g. ChangeVoxelSize=2
					// and DefDepth=1 give 2.
					double	Slice_Interval = ChangeVoxelSize/DefDepth;
					//first slice is copied unchanged
					short[] edgeSlice=new short[width*height];
					for(int i=0;i<width;i++)for(int m=0;m<height;m++)edgeSlice[m*width+i]=ss[0][m*width+i];
					
					stack_outp.addSlice(null,edgeSlice);
					// With 10 source slices and an interval of 2, i runs from 1 to 18, so 18
					// blended slices plus the two copied edges make 20.
					for(int i=1;i<Math.floor(stack.getSize()*Slice_Interval)-1;i++){
						outimp = new ShortProcessor(width,height);

						ss1 =(short[]) outimp.getPixels();
				// At interval 2, i=3 maps to source position 1.5, so j=1, k=2 and each side gets
				// weight 0.5.
				int j=(int)Math.floor(i/Slice_Interval);
				int k=(int)Math.ceil(i/Slice_Interval);
				if(k > stack.getSize()-1)break;
				double w=i/Slice_Interval-j;
				
				for(int a=0;a<width;a++)for(int b=0;b<height;b++){
					ss1[b*width+a]=(short)((ss[j][b*width+a]&0xffff)*(1-w) + (ss[k][b*width+a]&0xffff)*w);
				}

				stack_outp.addSlice(null,outimp);		
			}
			//last slice is copied unchanged
			edgeSlice=new short[width*height];
			for(int i=0;i<width;i++)for(int m=0;m<height;m++)edgeSlice[m*width+i]=ss[stack.getSize()-1][m*width+i];
			stack_outp.addSlice(null,edgeSlice);
	}
	
public void Interpolation2(ImageStack stack, ImageStack stack_outp, double Slice_Interval2, double Slice_Interval3, double Slice_Interval, int NSlice, int height, int width){
			short [][]	ss;			//source slices
			ss =new short[NSlice][width*height];
			int width3=(int)(width*Slice_Interval2);
			int height3=(int)(height*Slice_Interval3);
			int NSlice3=(int)(NSlice*Slice_Interval);
	
			short [][]	ss2;									//after X interpolation
			short [][]	ss3;									//after Y interpolation
			ss2 =new short[NSlice][width3*height];
			ss3 =new short[NSlice][width3*height3];
			short[][]	ss4 =new short[NSlice3][width3*height3];	//after Z interpolation


			int i,j,k;
			double	w;

		//Initialize image
		
		for(i=0;i<NSlice;i++)ss[i] =(short[]) (stack.getPixels(i+1));
		
		//X interpolation
			for(i=0;i<NSlice;i++)for(j=0;j<height;j++)for(k=0;k<width3;k++){
				int i_int=(int)Math.floor(k/Slice_Interval2);
				int i_int2=(int)Math.ceil(k/Slice_Interval2);
				// Past the right edge the upper sample falls back to the lower one; e.g. with
				// factor 2 and width 4, k=7 gives 3.5, index 4 is dropped, and the output equals
				// ss[3].
				if(i_int2>width-1)i_int2=i_int;
				w=k/Slice_Interval2-i_int;
				
				ss2[i][j*width3+k]=(short)((ss[i]
				[j*width+i_int]&0xffff)*(1-w) + (ss[i][j*width+i_int2]&0xffff)*w);

			}

			//Y interpolation
			for(i=0;i<NSlice;i++)for(j=0;j<height3;j++)for(k=0;k<width3;k++){
				int j_int=(int)Math.floor(j/Slice_Interval3);
				int j_int2=(int)Math.ceil(j/Slice_Interval3);
				if(j_int2>height-1)j_int2=j_int;
				w=j/Slice_Interval3-j_int;

				
				ss3[i][j*width3+k]=(short)((ss2[i]
				[j_int*width3+k]&0xffff)*(1-w) + (ss2[i][j_int2*width3+k]&0xffff)*w);

			}
			
			//Z interpolation
			for(i=0;i<NSlice3;i++)for(j=0;j<height3;j++)for(k=0;k<width3;k++){
				int i_int2=(int)Math.ceil(i/Slice_Interval);
				int i_int=(int)Math.floor(i/Slice_Interval);
				if(i_int2>NSlice-1)i_int2=i_int;
				w=i/Slice_Interval-i_int;

				ss4[i][j*width3+k]=(short)((ss3[i_int][j*width3+k]&0xffff)*(1-w) + (ss3[i_int2][j*width3+k]&0xffff)*w);
			}

		for(i=0;i<NSlice3;i++)
			stack_outp.addSlice(null,ss4[i]);

	}

}
