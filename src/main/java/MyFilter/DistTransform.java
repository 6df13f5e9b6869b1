/*
 * Computes, for each nonzero voxel of a slice stack, its 6-neighbour step distance to the nearest
 * zero voxel, with separate byte and short versions. Each pass assigns the current level to
 * still-unlabelled voxels that touch a labelled one, and passes repeat until one assigns nothing.
 */
package MyFilter;

import ij.IJ;

public final class DistTransform{
  // 6近傍による3次元距離変換。背景(0)からの距離をoutStackに書き込む

  public static void Transform3D(byte[][] inStack, byte[][] outStack, int height, int width, int depth){
    boolean CheckFlag = false;
    byte level = 0;

    boolean[][] DistFlag = new boolean[depth][height*width];   // 距離伝播フラグ

    // [[出力スタックを0で初期化]]
    for(int k=0; k<depth; k++){
      for(int i=0; i<outStack[k].length; i++) outStack[k][i] = 0;
    }

    // [[DistFlagを初期化]]
    for(int k=0; k<depth; k++){
      for(int i=0; i<outStack[k].length; i++){
        // Only zero voxels start as labelled, with distance 0; if the input has no zero voxel, the
        // first pass finds nothing and every output stays 0.
        if(inStack[k][i] == 0x00) DistFlag[k][i] = true;    // 背景はtrue
      }
    }

    // ***** [ループ開始] *****
    do{
      IJ.log("iteration:" + level);
      level++;
      // A fresh set of flags each pass records which voxels this pass labels.
      boolean[][] DistWorkFlag = new boolean[depth][height*width];   // ワークフラグ

      CheckFlag = false;
      // [距離伝播] 3x3x3
      int m,n,l;
      for(m=0; m<depth; m++){   // depth
        for(n=0; n<height; n++){
          for(l=0; l<width; l++){
            if((inStack[m][n*width+l] != 0x00) && (DistFlag[m][n*width+l] != true)){         // 未確定部の場合
              for(int z=-1; z<=1; z++){   // depth -1～1
                for(int y=-1; y<=1; y++){
                  for(int x=-1; x<=1; x++){
                    // Of the 27 offsets, only the 6 whose coordinates differ by one step on a
                    // single axis are used.
                    if(Math.abs(x) + Math.abs(y) +Math.abs(z) == 1){       // 6箇所のみ
                      int hx = l+x;
                      int hy = n+y;
                      int hz = m+z;

                      if((hx>=0) && (hx<width) && (hy>=0) && (hy<height) && (hz>=0) && (hz<depth)){
                        if(DistFlag[hz][hy*width+hx] == true){
                          // The new label is kept apart from DistFlag until the pass ends, so a
                          // voxel labelled in this pass cannot spread the same level further
                          // within it.
                          DistWorkFlag[m][n*width+l] = true;   // ＜＜＜但しwork変数
                          // level was incremented before the pass, so the first ring around the
                          // background gets 1; a voxel with several labelled neighbours is simply
                          // written again with the same value.
                          outStack[m][n*width+l] = level;
                          CheckFlag = true;
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }

      // [確定部更新]
      for(int k=0; k<depth; k++){
        for(int i=0; i<outStack[k].length; i++){
          // Committing the labels only now is what makes each pass advance the front by exactly
          // one step.
          if(DistWorkFlag[k][i] == true) DistFlag[k][i] = true;    // 見つかっていればtrue
        }
      }
    }while(CheckFlag != false);
  }
  /**
   * Same algorithm for 16-bit data, with a short counter.
   */
  public static void Transform3D(short[][] inStack, short[][] outStack, int height, int width, int depth){
    boolean CheckFlag = false;
    // The short counter and arrays mean the largest distance that can be stored is higher than in
    // the byte version.
    short level = 0;

    boolean[][] DistFlag = new boolean[depth][height*width];   // 距離伝播フラグ

    // [[出力スタックを0で初期化]]
    for(int k=0; k<depth; k++){
      for(int i=0; i<outStack[k].length; i++) outStack[k][i] = 0;
    }

    // [[DistFlagを初期化]]
    for(int k=0; k<depth; k++){
      for(int i=0; i<outStack[k].length; i++){
        if(inStack[k][i] == 0x00) DistFlag[k][i] = true;    // 背景はtrue
      }
    }

    // ***** [ループ開始] *****
    do{
      IJ.log("iteration:" + level);
      level++;
      boolean[][] DistWorkFlag = new boolean[depth][height*width];   // ワークフラグ

      CheckFlag = false;
      // [距離伝播] 3x3x3
      int m,n,l;
      for(m=0; m<depth; m++){   // depth
        for(n=0; n<height; n++){
          for(l=0; l<width; l++){
            if((inStack[m][n*width+l] != 0x00) && (DistFlag[m][n*width+l] != true)){         // 未確定部の場合
              for(int z=-1; z<=1; z++){   // depth -1～1
                for(int y=-1; y<=1; y++){
                  for(int x=-1; x<=1; x++){
                    if(Math.abs(x) + Math.abs(y) +Math.abs(z) == 1){       // 6箇所のみ
                      int hx = l+x;
                      int hy = n+y;
                      int hz = m+z;

                      if((hx>=0) && (hx<width) && (hy>=0) && (hy<height) && (hz>=0) && (hz<depth)){
                        if(DistFlag[hz][hy*width+hx] == true){
                          DistWorkFlag[m][n*width+l] = true;   // ＜＜＜但しwork変数
                          outStack[m][n*width+l] = level;
                          CheckFlag = true;
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }

      // [確定部更新]
      for(int k=0; k<depth; k++){
        for(int i=0; i<outStack[k].length; i++){
          if(DistWorkFlag[k][i] == true) DistFlag[k][i] = true;    // 見つかっていればtrue
        }
      }
    }while(CheckFlag != false);
  }
}
