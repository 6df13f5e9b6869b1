/*
 * Performs grey-level (short) and binary (boolean) morphology on images stored as flat row-major
 * arrays, where the index is row * w + column. Dilation takes the 3x3 neighbourhood maximum, or
 * true if any neighbour is true. Erosion takes the minimum, or true only if all neighbours are
 * true. Opening, closing and gradient chain these through a temporary array. The 2D operations
 * repeat their pass Loop times, while the 3D versions over arrays of slices run a single 3x3x3
 * pass whatever Loop holds. Neighbours outside the image are skipped, so edge pixels use a smaller
 * window, e.g. a corner pixel in 2D looks at only 4 pixels.
 */
package MyFilter;

public class Morphology {
	/**
	 * Number of 3x3 passes for the 2D operations. Two passes spread a single bright pixel over a
	 * 5x5 block.
	 */
	private int Loop = 1;

	public Morphology(int value) {
		this.Loop = value;
	}

	public void SetLoop(int value) {
		Loop = value;
	}

	/*****************************************************************************
	 * Dilation
	 ****************************************************************************/
	// 2DDilation(Short)
	public void Dilation(short[] src, short dst[], int h, int w) {
		// src is copied into dst first, so src and dst may be the same array. Each pass reads dst
		// and writes temp, then copies temp back, so a pass never sees its own partly updated
		// results.
		int l = 0, c = 0, hh = 0, ww = 0;
		short temp[] = new short[src.length];
		for (int i = 0; i < temp.length; i++) {
			temp[i] = src[i];
			dst[i] = src[i];
		}

		for (l = 0; l < Loop; l++) {
			for (hh = 0; hh < h; hh++) {
				for (ww = 0; ww < w; ww++) {
					// The centre pixel is always in bounds, so the result is a real neighbourhood
					// value unless every value in the window is negative, in which case the
					// starting 0 is kept.
					short max = 0;
					short s = 0;
					int i = 0;
					// 3x3  
					for (i = -1; i <= 1; i++) {
						for (c = -1; c <= 1; c++) {
							if (ww + i >= 0 && ww + i < w && hh + c >= 0
									&& hh + c < h) {
								s = dst[(hh + c) * w + ww + i];
								if (max < s)
									max = s;
							}
						}
					}
					temp[hh * w + ww] = max;
				}
			}
			for (int i = 0; i < temp.length; i++) {
				dst[i] = temp[i];
			}
		}
	}

	// 2DDilation(Boolean)
	public void Dilation(boolean[] src, boolean dst[], int h, int w) {
		int l = 0, c = 0, hh = 0, ww = 0;
		boolean temp[] = new boolean[src.length];
		for (int i = 0; i < temp.length; i++) {
			temp[i] = src[i];
			dst[i] = src[i];
		}

		for (l = 0; l < Loop; l++) {
			for (hh = 0; hh < h; hh++) {
				for (ww = 0; ww < w; ww++) {
					boolean flag = false;
					int i = 0;
					// 3x3  
					for (i = -1; i <= 1; i++) {
						for (c = -1; c <= 1; c++) {
							if (ww + i >= 0 && ww + i < w && hh + c >= 0
									&& hh + c < h) {
								if (dst[(hh + c) * w + ww + i]) {
									flag = true;
								}
							}
						}
					}
					temp[hh * w + ww] = flag;
				}
			}
			for (int i = 0; i < temp.length; i++) {
				dst[i] = temp[i];
			}
		}
	}

	// 3D Dilation(Short)
	public void Dilation3D(short[][] src, short dst[][], int depth, int h, int w) {
		int hh = 0, ww = 0, dd = 0;
		short temp[][] = new short[depth][h * w];

		for (int d = 0; d < depth; d++) {

			for (int i = 0; i < temp[d].length; i++) {
				temp[d][i] = src[d][i];
				dst[d][i] = src[d][i];
			}
		}

		// There is no Loop repetition here. The single pass reads dst, which at this point holds
		// the copy of src.
		for (dd = 0; dd < depth; dd++) {
			for (hh = 0; hh < h; hh++) {
				for (ww = 0; ww < w; ww++) {
					short max = 0;
					short s = 0;
					int i = 0, j = 0, k = 0;
					// 3x3x3  
					for (i = -1; i <= 1; i++) {
						for (j = -1; j <= 1; j++) {
							for (k = -1; k <= 1; k++) {
								if (ww + i >= 0 && ww + i < w && hh + j >= 0
										&& hh + j < h && dd + k >= 0
										&& dd + k < depth) {
									s = dst[dd + k][(hh + j) * w + ww + i];
									if (max < s)
										max = s;
								}
							}
						}
					}
					temp[dd][hh * w + ww] = max;
				}
			}
		}
		// Assigns row references, not values: afterwards dst[d] is temp's array, and any other
		// reference to the old dst[d] array still holds only the copy of src.
		for (int j = 0; j < temp.length; j++) {
			dst[j] = temp[j];
		}
	}

	// 3D Dilation(Boolen)
	public void Dilation3D(boolean[][] src, boolean dst[][], int depth, int h, int w) {
		int hh = 0, ww = 0, dd = 0;
		boolean temp[][] = new boolean[depth][h * w];

		for (int d = 0; d < depth; d++) {
			for (int i = 0; i < temp[d].length; i++) {
				temp[d][i] = src[d][i];
				dst[d][i] = src[d][i];
			}
		}

		for (dd = 0; dd < depth; dd++) {
			for (hh = 0; hh < h; hh++) {
				for (ww = 0; ww < w; ww++) {
					boolean flag = false;
					int i = 0, j = 0, k = 0;
					// 3x3x3  
					for (i = -1; i <= 1; i++) {
						for (j = -1; j <= 1; j++) {
							for (k = -1; k <= 1; k++) {
								if (ww + i >= 0 && ww + i < w && hh + j >= 0
										&& hh + j < h && dd + k >= 0
										&& dd + k < depth) {
									if (dst[dd + k][(hh + j) * w + ww + i]) {
										flag = true;
									}
								}
							}
						}
					}
					temp[dd][hh * w + ww] = flag;
				}
			}
		}
		for (int j = 0; j < temp.length; j++) {
			dst[j] = temp[j];
		}
	}

	/*****************************************************************************
	 * Erosion
	 ****************************************************************************/
	// 2DErosion(Short)
	public void Erosion(short[] src, short dst[], int h, int w) {
		int l = 0, hh = 0, ww = 0;
		short temp[] = new short[src.length];
		for (int i = 0; i < temp.length; i++) {
			temp[i] = src[i];
			dst[i] = src[i];
		}

		for (l = 0; l < Loop; l++) {
			for (hh = 0; hh < h; hh++) {
				for (ww = 0; ww < w; ww++) {
					// 32767 is the largest short, so any in-bounds value replaces it, and the
					// centre pixel guarantees at least one such value.
					short min = 32767;
					short s = 0;
					int i = 0;
					// 3x3  
					for (int j = -1; j <= 1; j++) {
						for (i = -1; i <= 1; i++) {
							if (ww + i >= 0 && ww + i < w && hh + j >= 0
									&& hh + j < h) {
								s = dst[(hh + j) * w + ww + i];
								if (min > s)
									min = s;
							}
						}
					}
					temp[hh * w + ww] = min;
				}
			}
			for (int i = 0; i < temp.length; i++) {
				dst[i] = temp[i];
			}
		}
	}

	// 2DErosion(Boolean)
	public void Erosion(boolean[] src, boolean dst[], int h, int w) {
		int l = 0, c = 0, hh = 0, ww = 0;
		boolean temp[] = new boolean[src.length];
		for (int i = 0; i < temp.length; i++) {
			temp[i] = src[i];
			dst[i] = src[i];
		}

		for (l = 0; l < Loop; l++) {
			for (hh = 0; hh < h; hh++) {
				for (ww = 0; ww < w; ww++) {
					boolean flag = true;
					int i = 0;
					// 3x3 
					for (i = -1; i <= 1; i++) {
						for (c = -1; c <= 1; c++) {
							if (ww + i >= 0 && ww + i < w && hh + c >= 0
									&& hh + c < h) {
								// Scanning stops at the first false neighbour, since one is enough
								// to clear the pixel.
								if (dst[(hh + c) * w + ww + i] == false) {
									flag = false;
									break;
								}
							}
						}
						if (flag == false)
							break;
					}
					temp[hh * w + ww] = flag;
				}
			}
			for (int i = 0; i < temp.length; i++) {
				dst[i] = temp[i];
			}
		}
	}

	/*****************************************************************************
	 * Closing
	 ****************************************************************************/
	// 2DClosing(Short)
	public void Closing(short[] src, short dst[], int h, int w) {
		// Dilation then erosion, going through temp so that dst may be the same array as src.
		short temp[] = new short[src.length];

		Dilation(src, temp, h, w);
		Erosion(temp, dst, h, w);
	}

	// 2DClosing(Boolean)
	public void Closing(boolean[] src, boolean dst[], int h, int w) {
		boolean temp[] = new boolean[src.length];

		Dilation(src, temp, h, w);
		Erosion(temp, dst, h, w);
	}

	/*****************************************************************************
	 * Opening
	 ****************************************************************************/
	// 2DOpening(Short)
	public void Opening(short[] src, short dst[], int h, int w) {
		// Erosion then dilation, going through temp so that dst may alias src, as when
		// Tumor.Extraction passes its mask as both.
		short temp[] = new short[src.length];

		Erosion(src, temp, h, w);
		Dilation(temp, dst, h, w);
	}

	// 2DOpening(Boolean)
	public void Opening(boolean[] src, boolean dst[], int h, int w) {
		boolean temp[] = new boolean[src.length];

		Erosion(src, temp, h, w);
		Dilation(temp, dst, h, w);
	}

	/*****************************************************************************
	 * Gradient
	 ****************************************************************************/
	// 2DGradient(Short)
	public void Gradient(short src[], short dst[], int h, int w) {
		// Dilation minus erosion at each pixel, e.g. a neighbourhood spanning 100 to 300 gives
		// 200. Each side runs Loop passes.
		short temp1[] = new short[src.length];
		short temp2[] = new short[src.length];

		Erosion(src, temp1, h, w);
		Dilation(src, temp2, h, w);

		for (int i = 0; i < h * w; i++) {
			// The difference is computed as an int and then cast, so spans above 32767 wrap, e.g.
			// 32767 minus -32768 gives 65535, which is stored as -1.
			dst[i] = (short) Math.abs(temp2[i] - temp1[i]);
		}
	}
}
