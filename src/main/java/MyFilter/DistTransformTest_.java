/*
 * ImageJ filter that runs the byte version of the 3D distance transform on an 8-bit stack and
 * shows the distances as a new stack.
 */
package MyFilter;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

public class DistTransformTest_ implements PlugInFilter {
    ImagePlus imp;
    ImageStack stack;
    int width;
    int height;
    int depth;

    public int setup(String arg, ImagePlus imp) {
        this.imp = imp;
        if(this.imp == null){
          IJ.noImage();
          return DONE;
        }
        // setup does not stop here; returning DOES_8G lets ImageJ itself refuse images that are
        // not 8-bit.
        if(this.imp.getBitDepth() != 8){
          IJ.error("required 8bit image");
        }

        width = this.imp.getWidth();
        height = this.imp.getHeight();
        depth = this.imp.getStackSize();

        return PlugInFilter.DOES_8G;
    }

    public void run(ImageProcessor ip) {
      stack = imp.getStack();

      byte[][] pixels = new byte[depth][width*height];
      byte[][] outpixels = new byte[depth][width*height];

      // 入力ステータス
      for(int n=0; n<depth; n++) pixels[n] = (byte[])stack.getPixels(n+1);

      // 距離変換タスク
      DistTransform.Transform3D(pixels, outpixels, height, width, depth);

      // 出力ステータス
      ImageStack outstack = new ImageStack(width,height);
      // The output arrays become the slices of the new stack directly, without a copy.
      for(int n=0; n<depth; n++) outstack.addSlice("images",outpixels[n]);

      // 画像の表示
      ImagePlus Timp = new ImagePlus("DistTransform",outstack);
      Timp.show();
    }
}
