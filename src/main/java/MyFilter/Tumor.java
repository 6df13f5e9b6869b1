package MyFilter;

public class Tumor {

	// Thresholds the slice into a binary mask and cleans it up
	public static void Extraction(short[] src, short dst[], int th, int h, int w) {

		for (int i = 0; i < src.length; i++) {
			// Strictly above th becomes 255; a value equal to th counts as background.
			if (src[i] > th) {
				dst[i] = 255;
			} else {
				dst[i] = 0;
			}
		}
		// Opening and closing
		Morphology M = new Morphology(1);
		M.Opening(dst, dst, h, w);
		M.Closing(dst, dst, h, w);
	}
}
