/*
 * ImageJ filter that applies the forward Haar transform to every slice of a 16-bit stack, using a
 * level count taken from a dialog, and shows the coefficients as a new stack.
 */
package MyFilter;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

/**
 * ハール離散ウェーブレット変換 プラグイン
 */

public class DWT_ implements PlugInFilter {
    private ImagePlus imp;
    private ImageStack stack ;

    /**
     * Static, so the last number entered is offered as the default the next time the dialog opens
     * in the same session.
     */
    private static short Loop = 1;    // WT繰り返しループ数

    /** プラグインのセットアップ. */
    public int setup(String arg, ImagePlus imp) {
        this.imp = imp;
        try{
          stack = imp.getStack();
        }catch(Exception e){
          IJ.showMessage("A stack must be open.");
          return DONE;
        }

        GenericDialog gd = new GenericDialog("Loop", IJ.getInstance());
        gd.addNumericField("Loop", Loop, 0);
        gd.showDialog();
        if (gd.wasCanceled()) return DONE;

        // The entered number is cast to short and then raised to 1 if it is lower.
        Loop = (short)gd.getNextNumber();
        if (gd.invalidNumber()) {
            IJ.showMessage("Error", "Invalid input Number");
            return DONE;
        }

        if(Loop < 1)  Loop = 1;   // ループは1回以上

        // DOES_16 restricts the filter to 16-bit images.
        return  DOES_16;
    }

    /** 初回処理 */
    public void run(ImageProcessor ip){
        int wid = imp.getWidth();
        int hgt = imp.getHeight();
        int slices = imp.getStackSize();

        ImageStack inputstack = new ImageStack(wid,hgt);

        short[][] pixels = new short[slices][wid*hgt];   //pixel配列
        short[][] outpixels = new short[slices][wid*hgt];

        // *** 入力画像スタックを読み取り ***
        for(int i=0; i<slices; i++) pixels[i] = (short[])stack.getPixels(i+1);

        // *** 入力画像スタックを設定 ***
        for(int z=0;z<slices;z++){
          short[] newpix = new short[wid*hgt];
          for(int n=0;n<wid*hgt;n++) newpix[n] = pixels[z][n];
          inputstack.addSlice(null,newpix);
          // outpixels[z] is the array held by the new stack, so writing the transform into it
          // fills the stack that is shown.
          outpixels[z]=(short[])inputstack.getPixels(z+1);
        }

        // ** 離散ウェーブレット変換の設定 **
        DWT dwt = new DWT();

        dwt.SetLoopNum(Loop);
        // HaarWaveletT2D resets Mean to 1150 on entry, so the output offsets are 1150 whatever is
        // set here.
        dwt.SetMean((short)1024);

        // *** 各スライスを変換 (yが1行の画素数) ***
        for(int z=0;z<slices;z++) dwt.HaarWaveletT2D(pixels[z], outpixels[z], hgt, wid);

        // *** 出力画像を表示 ***
        ImagePlus Timp = new ImagePlus("Output Image",inputstack) ;
        Timp.show();
    }
}
