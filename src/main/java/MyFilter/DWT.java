/*
 * Applies a multi-level 2D Haar wavelet transform and its inverse to one slice stored as a
 * row-major short array, where index n*y+m is row n, column m, so y is the row length.
 * NoiseReduction runs the forward transform, shrinks small detail coefficients, then runs the
 * inverse in place. The inverse depends on the same LoopNum and Mean that the forward transform
 * used.
 */
package MyFilter;

/*

・ハール離散ウェーブレット変換クラス
・ノイズリダクションプログラムも記述

*/

public class DWT {

    /**
     * Offset added to every difference coefficient and subtracted again by the inverse;
     * NoiseReduction treats coefficients close to it as noise.
     */
    private short Mean = 1150;
    private short LoopNum = 2;   // 階層数

    // コンストラクター
    public DWT(){
    }

    // 階層数設定
    public void SetLoopNum(short num){
        if(num < 1) num = 1;

        LoopNum = num;
    }

    // 値の平均計算
    private double CalcMean(short[] Image , int x , int y){
        int Sum = 0;
        int arraysize = x * y;

        for(int i = 0;i < arraysize;i++) Sum += Image[i] ;

        // Sum/arraysize is integer division done before the widening to double, so a sum of 7 over
        // 2 pixels returns 3.0.
        return Sum/arraysize;
    }

    // Meanを設定
    public void SetMean(short newMean){Mean = newMean;}

    // 2次元ハール離散ウェーブレット変換のメイン
    // InputImage : 入力画像
    // OutputImage : 出力画像
    // x,y : 画像サイズ (yが1行の画素数)
    public void HaarWaveletT2D(short[] InputImage, short[] OutputImage, int x , int y){
        int xup = x , yup = y ;
        int upxup = xup;     // 座標軸乗数用
        int upyup = yup;
        int i = 0;

        short[] WorkImage = new short[InputImage.length];
        short[] Image = new short[InputImage.length];

        // Mean is set back to 1150 on every forward call, so a value given earlier through SetMean
        // does not reach these offsets, and later inverse calls also use 1150.
        Mean = 1150;

        //DWTループ開始
        for(i = 0;i < InputImage.length;i++) Image[i] = InputImage[i];

        // Each level halves the working block and transforms only the top-left block left by the
        // previous level, which leaves a pyramid of difference bands around a shrinking average
        // block.
        for(int f = 0;f < LoopNum;f++){
            upxup /= 2;
            upyup /= 2;

            // 入力->水平方向変換
            for(int n = 0;n < upxup * 2;n++){
                for(int m = 0;m < upyup;m++){
                    // a[i] = (a[2i]+a[2i+1])/2
                    // d[i] = (a[2i+1]-a[2i])/2 + Mean
                    WorkImage[n*y+m] = (short)((Image[n*y+2*m+1] + Image[n*y+2*m])/2);
                    // For the pair 10 and 13, the average is 11 at column m and the difference
                    // (3)/2 = 1 is stored as 1151 at column m+upyup; integer division drops the
                    // remainder.
                    WorkImage[n*y+m+upyup] = (short)((Image[n*y+2*m+1] - Image[n*y+2*m])/2 + Mean);
                }
            }
            // 出力->垂直方向変換
            for(int m = 0;m < upyup *2;m++){
                for(int n = 0;n < upxup;n++){
                    // a[i] = (a[2i]+a[2i+1])/2
                    // d[i] = (a[2i+1]-a[2i])/2 + Mean
                    Image[n*y+m] = (short)((WorkImage[(2*n+1)*y+m] + WorkImage[(2*n)*y+m])/2);
                    // This pass reads WorkImage, so it must follow the horizontal pass of the same
                    // level; its averages land in rows below upxup and its differences in rows
                    // upxup and above.
                    Image[(n+upxup)*y+m] = (short)((WorkImage[(2*n+1)*y+m] - WorkImage[(2*n)*y+m])/2 + Mean);
                }
            }
            // END of Loop
        }

        // OutputImageにコピー
        for(int m = 0 ;m < InputImage.length;m++) OutputImage[m] = Image[m];
    }

    // 逆変換
    public void HaarWaveletIT2D(short[] inputImage, short[] outputImage,int x , int y){
        int factor = 2;
        int lox = x , loy = y;

        for(int l = 0;l < LoopNum;l++){
            lox /= factor;
            loy /= factor;
        }

        short[] workImage = new short[inputImage.length];
        short[] image = new short[inputImage.length];

        //  変換ループ開始
        for(int i = 0;i < inputImage.length;i++) image[i] = inputImage[i];
        for(int f = 0;f < LoopNum;f++){
            // 入力->水平方向変換
            for(int n = 0;n < lox * 2;n++){
                for(int m = 0;m < loy;m++){
                    // This undoes the horizontal pass: an average of 11 with a stored difference
                    // of 1151 gives 10 and 12, because the forward truncation lost one unit.
                    workImage[n*y+2*m] = (short)(image[n*y+m] - image[n*y+m+loy] + Mean);
                    workImage[n*y+2*m+1] = (short)(image[n*y+m] + image[n*y+m+loy] - Mean );
                }
            }
            // 出力->垂直方向変換
            for(int m = 0;m < loy *2;m++){
                for(int n = 0;n < lox;n++){
                    image[2*n*y+m] = (short)(workImage[n*y+m] - workImage[(n+lox)*y+m] + Mean);
                    image[(2*n+1)*y+m] = (short)(workImage[n*y+m] + workImage[(n+lox)*y+m] - Mean);
                    // Reconstructed pixels that fall below zero are clamped to 0.
                    if(image[2*n*y+m] < 0) image[2*n*y+m] = 0;
                    if(image[(2*n+1)*y+m] < 0) image[(2*n+1)*y+m] = 0;
                }
            }
            // END of Loop
            lox *= factor;
            loy *= factor;
        }

        // OutputImageにコピー
        for(int m = 0 ;m < inputImage.length;m++) outputImage[m] = image[m];
    }

    // ノイズリダクション
    //  loop階層の近似係数以外で、Meanとの差が30以下の係数を半分に縮める
    public void NoiseReduction(short[] OrgImage,short[] Image,int x,int y,int loop){
        // OrgImageを変換
        HaarWaveletT2D(OrgImage , Image, x , y);

        // 縮小用カウンタ
        int downx = x;
        int downy = y;

        int maxlevel = loop;  // 最大階層順

        // 縮小後の大きさ取得
        for(int i = 0;i < maxlevel;i++){
            downx /= 2;
            downy /= 2;
        }

        // ノイズリダクション実行
        for(int n = 0 ; n < x;n++){
            for(int m = 0 ; m < y ; m++){
                // The approximation block of the given level is left untouched; only the detail
                // bands are shrunk.
                if((n < downx) &&  (m < downy)) ;
                else{
                    // For example, 1170 becomes 20/2 + 1150 = 1160 and 1130 becomes 1140, while
                    // 1190 lies more than 30 from 1150 and stays as it is.
                    if(Math.abs(Image[n*y+m] - Mean) <= 30) Image[n*y+m] = (short)((Image[n*y+m]-Mean)/2 + Mean);
                }
            }
        }

        // 逆変換
        HaarWaveletIT2D(Image , Image, x , y);
    }

}
