/*
 * Filters for 16-bit pixel data stored row by row at index y*nWidth+x, with a 3D stack held as one
 * such array per slice. GaussianFilter and the two median filters smooth a single slice.
 * Gaussian3D smooths a whole stack by applying one 1D kernel along x, then y, then z. The line and
 * sphere filters call Gaussian3D once per scale and evaluate a Hessian object at each interior
 * voxel of the smoothed stack. They multiply each response by the scale and keep the largest value
 * per voxel. Every method writes its result through caller-supplied output arrays and returns
 * nothing.
 */
package MyFilter;

import MyFilter.Contrast.Contrast;
import MyFilter.Matrix.Hessian;

import ij.IJ;

import java.util.Arrays;

/**
 * The class has no fields, and every call allocates its own kernel, buffers and Hessian, so calls
 * do not depend on one another.
 */
public class Filter
{
  //2次元平滑化フィルタ
  public void GaussianFilter(short[] input, short[] output, final int nHeight, final int nWidth, final double dSigma)
  {
    // カーネルの幅
    // double型の係数を四捨五入してint型にキャスト
    // 次に最下位ビットを1にする
    // kernelSizeが奇数なら、結局変わらない
    // kernelSizeが偶数なら、+1され奇数に補正する
    int kernelSize = ((int) Math.round(3.0 * dSigma + 1.0)) | 1;

    // カーネルの準備
    double[] kernel = new double[kernelSize];

    // For σ=1.5 the width is round(5.5)=6, made odd to 7, so the taps run from offset -3 to 3.
    // This factor is about -0.222, so the outermost tap gets exp(-2.0)≈0.135 before normalisation.
    double coeff = -1 / (2 * dSigma * dSigma);
    double sum = 0;

    //**Gaussian**//
    for (int i = 0; i < kernelSize; i++) {
	// Offsets are measured from the centre index kernelSize/2, so the weights are symmetric and
	// peak at 1 in the middle.
	kernel[i] = Math.exp(coeff * (i - (kernelSize / 2)) * (i - (kernelSize / 2)));
	sum += kernel[i];
    }

    // Dividing by the sum makes the weights add to 1, so a uniform region keeps its value.
    for (int i = 0; i < kernelSize; i++) {
	kernel[i] /= sum;
    }

    // The horizontal pass writes only here and the vertical pass reads only here, so input is
    // fully read before output is written and the same array may be passed for both.
    short[] temp = new short[nHeight * nWidth];

    // ガウシアンフィルタ開始
    // 横方向のフィルタリング
    for (int y = 0; y < nHeight; y++) {
	for (int x = 0; x < nWidth; x++) {
	    double data = 0;

	    // 画像の外側は中心画素の値で代用する
	    for (int k = -kernelSize / 2; k <= kernelSize / 2; k++) {
		// A tap outside the row reuses the centre pixel, so near the left and right edges the
		// result leans toward the pixel itself rather than toward zero.
		if (x + k >= 0 && x + k < nWidth) {
		    data += kernel[k+kernelSize/2]
			    * input[y * nWidth + (x + k)];
		} else{
		    data += kernel[k+kernelSize/2] * input[y * nWidth + x];
		}
	    }

	    // The cast drops the fraction, so 99.7 becomes 99. Positive weights that sum to 1 keep the
	    // result within the range of the inputs.
	    temp[x + y * nWidth] = (short) data;
	}
    }

    // 縦方向のフィルタリング
    for (int y = 0; y < nHeight; y++) {
	for (int x = 0; x < nWidth; x++) {
	    double data = 0;

	    for (int k = -kernelSize / 2; k <= kernelSize / 2; k++) {
		// The same edge rule applies vertically, using the centre pixel of temp for rows above or
		// below the image.
		if (y + k >= 0 && y + k < nHeight) {
		    data += kernel[k+kernelSize/2]
			    * temp[(y + k) * nWidth + x];
		} else{
		    data += kernel[k+kernelSize/2] * temp[y* nWidth + x];
		}
	    }

	    output[x + y * nWidth] = (short) data;

	}
    }
  }

 /**
  * Computes a 3x3 median per pixel: the nine neighbours are sorted, with positions outside the
  * image replaced by the centre value, and the fifth smallest is kept. Results collect in temp and
  * reach output only at the end, so every median comes from the unmodified input and the caller
  * may pass one array as both input and output.
  */
 public void MedianFilter(short[] gaussianInput, short[] output, final int nHeight, final int nWidth) {
	short[] temp = new short[gaussianInput.length];
	short[] temp2 = new short[9];

	for(int i = 0; i < temp.length; i++) {
		temp[i] = gaussianInput[i];
		output[i] = gaussianInput[i];
	}

	for (int y = 0; y < nHeight; y++) {
			for (int x = 0; x < nWidth; x++) {
				for (int i = -1; i <= 1; i++){
					for (int j = -1; j <= 1; j++){
						// At the corner (0,0) five of the nine positions lie outside, so the
						// centre value fills five slots and is always the median there.
						if (x + j >= 0 && x + j < nWidth  && y + i >= 0 && y + i < nHeight){
							temp2[(j + 1) + (i + 1) * 3] = gaussianInput[(x + j) + (y + i) * nWidth];
						}
						else{
							temp2[(j + 1) + (i + 1) * 3] = gaussianInput[x + y * nWidth];
						}
					}
				}
				// temp2 is reused for every pixel. All nine slots are rewritten before each sort,
				// so no value from the previous pixel survives.
				Arrays.sort(temp2);
				temp[x + y * nWidth] = temp2[4];
			}
	}
	for(int i = 0; i < temp.length; i++) {
		output[i] = temp[i];
	}
  }

  /**
   * Computes the median of a plus-shaped neighbourhood: the centre and its four direct neighbours,
   * taking index 2 of the sorted five. Only pixels at least one away from every edge are filtered.
   * As in MedianFilter, results reach output only after all medians are taken.
   */
  public void FastMedianFilter(short[] gaussianInput, short[] output, final int nHeight, final int nWidth) {
	short[] temp = new short[gaussianInput.length];
	short[] temp2 = new short[5];	//上下左右＋中心のピクセルの値

	// Seeding temp with the input is what keeps the outer ring of pixels, which the loop below
	// skips, equal to the input.
	for(int i = 0; i < temp.length; i++) {
		temp[i] = gaussianInput[i];
		output[i] = gaussianInput[i];
	}
    // フィルタリング開始
   for (int y = 1; y < nHeight-1; y++) {
	for (int x = 1; x < nWidth-1; x++) {
		//上下左右＋中心のピクセルの値を格納
		temp2[0] = gaussianInput[(x + 0) + (y - 1) * nWidth];
		temp2[1] = gaussianInput[(x - 1) + (y + 0) * nWidth];
		temp2[2] = gaussianInput[(x + 0) + (y + 0) * nWidth];
		temp2[3] = gaussianInput[(x + 0) + (y + 1) * nWidth];
		temp2[4] = gaussianInput[(x + 1) + (y + 0) * nWidth];
		// For example, neighbours 10, 50, 20 and 30 around a centre of 200 sort to 10, 20, 30, 50,
		// 200 and give 30, which removes the isolated spike.
		Arrays.sort(temp2);
		temp[x + y * nWidth] = temp2[2];
	}
  }
   for(int i = 0; i < temp.length; i++) {
       output[i] = temp[i];
      }
  }

  /**
   * Passes run x into temp, y into stackOutput, z back into temp, and finally temp is copied to
   * stackOutput. Unlike GaussianFilter, taps outside the volume add zero instead of the centre
   * value, so voxels within kernelSize/2 of a face lose part of their weight. With σ=1.5, a voxel
   * on a face of a flat region keeps taps 0..3 along that axis, about 2.35/3.69 ≈ 64% of the
   * weight.
   */
  public void Gaussian3D(short[][] stackInput, short[][] stackOutput, final int nHeight, final int nWidth, final int nDepth, final double dSigma)
  {
	// カーネルの幅
	// double型の係数を四捨五入してint型にキャスト
	// 次に最下位ビットを1にする
	// kernelSizeが奇数なら、結局変わらない
    	// kernelSizeが偶数なら、+1され奇数に補正する
	int kernelSize = ((int) Math.round(3.0 * dSigma + 1.0)) | 1;

	// カーネルの準備
	double[] kernel = new double[kernelSize];
	short[][] temp = new short[nDepth][nHeight * nWidth];

	for (int x = 0; x < nWidth; x++){
		for (int y = 0; y < nHeight; y++){
			for (int z = 0; z < nDepth; z++){
				temp[z][x + y * nWidth] = stackInput[z][x + y * nWidth];
			}
		}
	}

	//**Gaussian**//
	double coeff = -1 / (2 * dSigma * dSigma);
	double sum = 0;

	for (int i = 0; i < kernelSize; i++) {
		kernel[i] = Math.exp(coeff * (i - (kernelSize / 2)) * (i - (kernelSize / 2)));
		sum += kernel[i];
	}

	for (int i = 0; i < kernelSize; i++) {
		kernel[i] /= sum;//総和1にする
	}
    // ガウシアンフィルタ開始
    // 横方向のフィルタリング
    for (int x = 0; x < nWidth; x++) {
        for (int y = 0; y < nHeight; y++) {
            for (int z = 0; z < nDepth; z++){

                double data = 0.0;

                for (int k = -kernelSize / 2; k <= kernelSize / 2; k++) {
                		if (x + k >= 0 && x + k < nWidth) {
                			data += kernel[k + kernelSize / 2] * stackInput[z][y*nWidth + (x + k)];
                		} else
                  		data += 0.0;
                }
                // Each pass truncates to short, so fractions are dropped after every axis.
                temp[z][y*nWidth + x] = (short) data;
           }
        }
    }

	// 縦方向のフィルタリング
    for (int x = 0; x < nWidth; x++) {
        for (int y = 0; y < nHeight; y++) {
            for (int z = 0; z < nDepth; z++){

            double data = 0.0;

            for (int k = -kernelSize / 2; k <= kernelSize / 2; k++) {
                            if (y + k >= 0 && y + k < nHeight) {
                                data += kernel[k + kernelSize / 2] * temp[z][(y + k) * nWidth + x];
                            } else
                                data += 0.0;
                    }
                    // stackOutput serves as the buffer between the y and z passes; its final
                    // content comes from the copy at the end.
                    stackOutput[z][y*nWidth + x] = (short) data;
            }
        }
    }
	// 奥行方向のフィルタリング
    for (int x = 0; x < nWidth; x++) {
        for (int y = 0; y < nHeight; y++) {
            for (int z = 0; z < nDepth; z++){

                double data = 0.0;

                for (int k = -kernelSize / 2; k <= kernelSize / 2; k++) {
                        if (z + k >= 0 && z + k < nDepth) {
                                // The z pass reads neighbouring slices of stackOutput. Writing its
                                // results into temp rather than in place keeps those neighbours
                                // unmodified while they are still needed.
                                data += kernel[k + kernelSize / 2] * stackOutput[z + k][y*nWidth + x];
                        } else
                                data += 0.0;
                }
                temp[z][y*nWidth + x] = (short) data;
            }
        }
    }
    for (int x = 0; x < nWidth; x++){
		for (int y = 0; y < nHeight; y++){
			for (int z = 0; z < nDepth; z++){
				stackOutput[z][x + y * nWidth] = temp[z][x + y * nWidth];
			}
		}
	}
  }

  /**
   * Runs the same three passes as the other Gaussian3D, but only on voxels inside the box given by
   * each start (inclusive) and finish (exclusive), clamped to the volume. temp starts as a copy of
   * stackInput and is copied whole into stackOutput at the end, so voxels outside the box come out
   * equal to the input. Kernel taps may still reach beyond the box.
   */
  public void Gaussian3D(short[][] stackInput, short[][] stackOutput, final int nHeight, final int nWidth, final int nDepth, final double dSigma, final int xStart, final int xFinish, final int yStart, final int yFinish, final int zStart, final int zFinish)
  {
	// カーネルの幅
	// double型の係数を四捨五入してint型にキャスト
	// 次に最下位ビットを1にする
	// kernelSizeが奇数なら、結局変わらない
    	// kernelSizeが偶数なら、+1され奇数に補正する
	int kernelSize = ((int) Math.round(3.0 * dSigma + 1.0)) | 1;

	// カーネルの準備
	double[] kernel = new double[kernelSize];
	short[][] temp = new short[nDepth][nHeight * nWidth];

	for (int x = 0; x < nWidth; x++){
		for (int y = 0; y < nHeight; y++){
			for (int z = 0; z < nDepth; z++){
				// This copy is what gives voxels outside the box their input values in the final
				// output.
				temp[z][x + y * nWidth] = stackInput[z][x + y * nWidth];
			}
		}
	}
	int dxCalStart,dyCalStart,dzCalStart;
	int dxCalFinish, dyCalFinish, dzCalFinish;

	//**Gaussian**//
	double coeff = -1 / (2 * dSigma * dSigma);
	double sum = 0;

	for (int i = 0; i < kernelSize; i++) {
		kernel[i] = Math.exp(coeff * (i - (kernelSize / 2)) * (i - (kernelSize / 2)));
		sum += kernel[i];
	}

	for (int i = 0; i < kernelSize; i++) {
		kernel[i] /= sum;//総和1にする
	}

    // 計算範囲: 開始は0と指定値の大きい方、終了は画像サイズと指定値の小さい方
	dxCalStart = 0;
	dxCalFinish = nWidth;
	if(xStart > dxCalStart )
	{
		dxCalStart = xStart;
	}
	if(xFinish < dxCalFinish)
	{
		dxCalFinish = xFinish;
	}

	dyCalStart = 0;
	dyCalFinish = nHeight;
	if(yStart > dyCalStart )
	{
		dyCalStart = yStart;
	}
	if(yFinish < dyCalFinish)
	{
		dyCalFinish = yFinish;
	}

	dzCalStart = 0;
	dzCalFinish = nDepth;
	if(zStart > dzCalStart )
	{
		dzCalStart = zStart;
	}
	if(zFinish < dzCalFinish)
	{
		dzCalFinish = zFinish;
	}

    // ガウシアンフィルタ開始
    // 横方向のフィルタリング
    for (int x = dxCalStart; x < dxCalFinish; x++) {
        for (int y = dyCalStart; y < dyCalFinish; y++) {
            for (int z = dzCalStart; z < dzCalFinish; z++){

                double data = 0.0;

                for (int k = -kernelSize / 2; k <= kernelSize / 2; k++) {
                		if (x + k >= 0 && x + k < nWidth) {
                			data += kernel[k + kernelSize / 2] * stackInput[z][y*nWidth + (x + k)];
                		} else
                  		data += 0.0;
                }
                temp[z][y*nWidth + x] = (short) data;
           }
        }
    }

	// 縦方向のフィルタリング
    for (int x = dxCalStart; x < dxCalFinish; x++) {
        for (int y = dyCalStart; y < dyCalFinish; y++) {
            for (int z = dzCalStart; z < dzCalFinish; z++){

            double data = 0.0;

            for (int k = -kernelSize / 2; k <= kernelSize / 2; k++) {
                            if (y + k >= 0 && y + k < nHeight) {
                                data += kernel[k + kernelSize / 2] * temp[z][(y + k) * nWidth + x];
                            } else
                                data += 0.0;
                    }
                    stackOutput[z][y*nWidth + x] = (short) data;
            }
        }
    }
	// 奥行方向のフィルタリング
    for (int x = dxCalStart; x < dxCalFinish; x++) {
        for (int y = dyCalStart; y < dyCalFinish; y++) {
            for (int z = dzCalStart; z < dzCalFinish; z++){

                double data = 0.0;

                for (int k = -kernelSize / 2; k <= kernelSize / 2; k++) {
                        if (z + k >= 0 && z + k < nDepth) {
                                data += kernel[k + kernelSize / 2] * stackOutput[z + k][y*nWidth + x];
                        } else
                                data += 0.0;
                }
                temp[z][y*nWidth + x] = (short) data;
            }
        }
    }
    for (int x = 0; x < nWidth; x++){
		for (int y = 0; y < nHeight; y++){
			for (int z = 0; z < nDepth; z++){
				stackOutput[z][x + y * nWidth] = temp[z][x + y * nWidth];
			}
		}
	}
  }

  //プロイファイルフィルタ
  public void LineFilter(short[][] stackInput, short[][] stackOutput, final int nHeight, final int nWidth, final int nDepth, final double dStartSigma, final double dSigmaInterval, final int nSigmaStep, final double dGamma1, final double dGamma2, final double dGamma3)
  {
	// Computes a multi-scale line response. For each of nSigmaStep scales σ = dStartSigma,
	// dStartSigma+dSigmaInterval, …, it smooths with the zero-padded Gaussian3D, then evaluates
	// the probability at every voxel one away from each face and keeps the largest probability·σ.
	// The shared Hessian gets CalcHessian before CalcProbability for each voxel. With 1.5, 1.5 and
	// 5 the scales are 1.5, 3.0, 4.5, 6.0 and 7.5.
	Hessian hessian = new Hessian();
	hessian.SetProbabilityParam(dGamma1, dGamma2, dGamma3);
	// プロイファイルフィルタ
	short[][] LineFiltereddata = new short[nDepth][nWidth * nHeight];

	// ガウシアンフィルタの標準偏差
	double dDevi = dStartSigma;
	int nLevelCounter = 0;
	double probability;

	while(nLevelCounter < nSigmaStep)
	{
		// Each level smooths stackInput from scratch into a fresh buffer, rather than smoothing
		// the previous level's result.
		short[][] gaussianData = new short[nDepth][nWidth * nHeight];
		IJ.log("Calculate 3DGaussian scale" + nLevelCounter + " = " + dDevi);
		Gaussian3D(stackInput, gaussianData, nHeight, nWidth, nDepth, dDevi);

  	// ガウスフィルタ後の画像に対してプロイファイルフィルタ
 	IJ.log("Calculate Line Filter" + nLevelCounter);
  	for (int x = 1; x < nWidth-1; x++) {	//画像の周りは含まない
		for (int y = 1; y < nHeight-1; y++) {
			for (int z = 1; z < nDepth-1; z++){
				// ヘッセ行列の計算
				hessian.CalcHessian(gaussianData, nWidth, x, y, z);

				probability = hessian.CalcProbability();
				// スケールファクター(σ)を掛けて、同じ階層内でフィルタの大きさに依存しなくなるようにする
				// さらに各階層で一番大きい値だけを残すようにする
				if (LineFiltereddata[z][x + y*nWidth] < probability * dDevi)
				{
	                LineFiltereddata[z][x + y*nWidth] = (short)(probability * dDevi);
				}
			}
		}
	  }


		dDevi += dSigmaInterval;

    nLevelCounter++;
	}

	// stackOutput is written only after every scale is done, so it may be the same array as
	// stackInput.
	for (int z = 0; z < nDepth; z++){
  	for (int x = 0; x < nWidth; x++){
	    for (int y = 0; y < nHeight; y++){
        stackOutput[z][x + y*nWidth] = LineFiltereddata[z][x + y*nWidth];
	    }
	  }
	}
  }

/**
 * Runs the same scale loop as LineFilter, but smooths only the box x 40..nWidth-101, y
 * 40..nHeight-141 over all slices, and evaluates the Hessian one voxel inside that box. For a
 * 512×512 slice that means x 40..411 and y 40..371 are smoothed, while x 41..410 and y 41..370 are
 * evaluated. Every other voxel of stackOutput is 0.
 */
public void LineFilter_input512(short[][] stackInput, short[][] stackOutput, final int nHeight, final int nWidth, final int nDepth, final double dStartSigma, final double dSigmaInterval, final int nSigmaStep, final double dGamma1, final double dGamma2, final double dGamma3)
  {
	Hessian hessian = new Hessian();
	hessian.SetProbabilityParam(dGamma1, dGamma2, dGamma3);
	// プロイファイルフィルタ
	short[][] LineFiltereddata = new short[nDepth][nWidth * nHeight];

	// ガウシアンフィルタの標準偏差
	double dDevi = dStartSigma;
	int nLevelCounter = 0;
	double probability;

	while(nLevelCounter < nSigmaStep)
	{
		short[][] gaussianData = new short[nDepth][nWidth * nHeight];
		IJ.log("Calculate 3DGaussian scale" + nLevelCounter + " = " + dDevi);
		Gaussian3D(stackInput, gaussianData, nHeight, nWidth, nDepth, dDevi, 40, nWidth-100, 40, nHeight-140, 0, nDepth);

  	// ガウスフィルタ後の画像に対してプロイファイルフィルタ
 	IJ.log("Calculate Line Filter" + nLevelCounter);
  	for (int x = 41; x < nWidth-101; x++) {	//画像の周りは含まない
		for (int y = 41; y < nHeight-141; y++) {
			for (int z = 1; z < nDepth-1; z++){
				// ヘッセ行列の計算
				hessian.CalcHessian(gaussianData, nWidth, x, y, z);

				probability = hessian.CalcProbability();
				// スケールファクター(σ)を掛けて、同じ階層内でフィルタの大きさに依存しなくなるようにする
				// さらに各階層で一番大きい値だけを残すようにする
				if (LineFiltereddata[z][x + y*nWidth] < probability * dDevi)
				{
	                LineFiltereddata[z][x + y*nWidth] = (short)(probability * dDevi);
				}
			}
		}
	  }


		dDevi += dSigmaInterval;

    nLevelCounter++;
	}

	for (int z = 0; z < nDepth; z++){
  	for (int x = 0; x < nWidth; x++){
	    for (int y = 0; y < nHeight; y++){
        stackOutput[z][x + y*nWidth] = LineFiltereddata[z][x + y*nWidth];
	    }
	  }
	}
  }


   //プロイファイルフィルタ
  public void LineFilter(short[][] stackInput, short[][] stackOutput, final int nHeight, final int nWidth, final int nDepth, final double dStartSigma, final double dSigmaInterval, final int nSigmaStep, final double dGamma1, final double dGamma2, final double dGamma3, int cutoff, double gauss)
  {
    // Builds a contrast-adjusted copy with the given cutoff and gauss, then runs the plain
    // LineFilter on it. The (short) cast wraps a cutoff above 32767.
    Contrast contrast = new Contrast();
	short[][] contrastData = new short[nDepth][nWidth * nHeight];
	contrast.ChangeGaussContrast(stackInput, contrastData, nDepth, nHeight, nWidth,(short)cutoff,gauss);

	LineFilter(contrastData, stackOutput, nHeight, nWidth, nDepth, dStartSigma, dSigmaInterval, nSigmaStep, dGamma1, dGamma2, dGamma3);
  }

  //プロイファイルフィルタ
  public void LineFilter(short[][] stackInput, short[][] stackOutput, float[][] scaleOutput, final int nHeight, final int nWidth, final int nDepth, final double dStartSigma, final double dSigmaInterval, final int nSigmaStep, final double dGamma1, final double dGamma2, final double dGamma3, int cutoff, double gauss)
  {
    // Same contrast step as above, then delegates to the overload that also records the winning
    // scale.
    Contrast contrast = new Contrast();
	short[][] contrastData = new short[nDepth][nWidth * nHeight];
	contrast.ChangeGaussContrast(stackInput, contrastData, nDepth, nHeight, nWidth,(short)cutoff,gauss);
	LineFilter(contrastData, stackOutput, scaleOutput, nHeight, nWidth, nDepth, dStartSigma, dSigmaInterval, nSigmaStep, dGamma1, dGamma2, dGamma3);
  }

  //プロイファイルフィルタ
  public void LineFilter(short[][] stackInput, short[][] stackOutput, float[][] scaleOutput, final int nHeight, final int nWidth, final int nDepth, final double dStartSigma, final double dSigmaInterval, final int nSigmaStep, final double dGamma1, final double dGamma2, final double dGamma3)
  {
	// Runs the same scale loop as the first LineFilter, and also writes into scaleOutput the σ at
	// which each voxel's stored value last rose. Only x 11..nWidth-12 and y 11..nHeight-32 are
	// evaluated, on all slices but the first and last. Entries of scaleOutput outside that region,
	// or where no response exceeded 0, are never written.
	Hessian hessian = new Hessian();
	hessian.SetProbabilityParam(dGamma1, dGamma2, dGamma3);
	// プロイファイルフィルタ
	short[][] LineFiltereddata = new short[nDepth][nWidth * nHeight];

	// ガウシアンフィルタの標準偏差
	double dDevi = dStartSigma;
	int nLevelCounter = 0;
	double probability;

	while(nLevelCounter < nSigmaStep)
	{
		short[][] gaussianData = new short[nDepth][nWidth * nHeight];
		IJ.log("Calculate 3DGaussian scale" + nLevelCounter + " = " + dDevi);
		Gaussian3D(stackInput, gaussianData, nHeight, nWidth, nDepth, dDevi);

  	// ガウスフィルタ後の画像に対してプロイファイルフィルタ
 	IJ.log("Calculate Line Filter" + nLevelCounter);
  	for (int x = 11; x < nWidth-11; x++) {	//画像の周りは含まない
		for (int y = 11; y < nHeight-31; y++) {
			for (int z = 1; z < nDepth-1; z++){
				// ヘッセ行列の計算
				hessian.CalcHessian(gaussianData, nWidth, x, y, z);

				probability = hessian.CalcProbability();
				// スケールファクター(σ)を掛けて、同じ階層内でフィルタの大きさに依存しなくなるようにする
				// さらに各階層で一番大きい値だけを残すようにする
				// 最大値を与えたスケールも記録する
				if (LineFiltereddata[z][x + y*nWidth] < (short)(probability * dDevi))
				{
	                LineFiltereddata[z][x + y*nWidth] = (short)(probability * dDevi);
									scaleOutput[z][x + y * nWidth] = (float)dDevi;
				}
			}
		}
	  }


		dDevi += dSigmaInterval;

    nLevelCounter++;
	}

	for (int z = 0; z < nDepth; z++){
  	for (int x = 0; x < nWidth; x++){
	    for (int y = 0; y < nHeight; y++){
        stackOutput[z][x + y*nWidth] = LineFiltereddata[z][x + y*nWidth];
	    }
	  }
	}
  }

  public void SphereFilter(short[][] stackInput, short[][] stackOutput, final int nHeight, final int nWidth, final int nDepth, final double dStartSigma, final double dSigmaInterval, final int nSigmaStep, final double dMu)
  {
	// Builds a blob response in the same way as LineFilter, but from the Hessian eigenvalues
	// directly, over seven scales stepping by dSigmaInterval from dStartSigma.
	Hessian hessian = new Hessian();
  short[][] SphereFiltereddata = new short[nDepth][nWidth * nHeight];


	double dDevi = dStartSigma;
	int nLevelCounter = 0;
	// スフィアフィルタ
	// 階層数は7固定
	while(nLevelCounter < 7)
	{
		short[][] gaussianData = new short[nDepth][nWidth * nHeight];
	  Gaussian3D(stackInput, gaussianData, nHeight, nWidth, nDepth, dDevi);

  // ガウスフィルタ後の画像に対してスフィアフィルタ
  for (int x = 1; x < nWidth-1; x++) {
		for (int y = 1; y < nHeight-1; y++) {
			for (int z = 1; z < nDepth-1; z++){
      	// ヘッセ行列の計算
      		hessian.CalcHessian(gaussianData, nWidth, x, y, z);

	        double SphereSize;
	        double dlambda3;
					double dlambda1;
					double dlambda2;

	        dlambda3 = hessian.GetEigenVal( 2 );
	        dlambda1 = hessian.GetEigenVal( 1 );
	        dlambda2 = hessian.GetEigenVal( 0 );

	        SphereSize = 0;

	        // Only voxels with dlambda3 ≤ 0 score. The rest keep SphereSize 0, which never beats
	        // the zero-initialised result.
	        if(dlambda3 <= 0)
	        {
              // For example, dlambda2=-4, dlambda1=-2, dlambda3=-1 and dMu=0.5 give (2/16)^0.5 ≈
              // 0.354, times 4 ≈ 1.41 before the σ factor. A negative ratio with a fractional dMu,
              // or a zero dlambda2, gives NaN, which fails the comparison below and is not stored.
              SphereSize = - dlambda2*Math.pow((dlambda3*dlambda1)/(dlambda2*dlambda2), dMu);
         }

				// スケールファクター(σ)を掛けて、同じ階層内でフィルタの大きさに依存しなくなるようにする
				// さらに各階層で一番大きい値だけを残すようにする
				if (SphereFiltereddata[z][x + y*nWidth] < SphereSize * dDevi)
				{
					SphereFiltereddata[z][x + y*nWidth] = (short)(SphereSize * dDevi);
				}
			}
		}
	}

		dDevi += dSigmaInterval;

    nLevelCounter++;
	}

	for (int z = 0; z < nDepth; z++){
  	for (int x = 0; x < nWidth; x++){
	    for (int y = 0; y < nHeight; y++){
        stackOutput[z][x + y*nWidth] = SphereFiltereddata[z][x + y*nWidth];
	    }
	  }
	}

  }
}
