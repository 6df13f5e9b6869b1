/*
 * Labels the connected foreground voxels of a 16-bit image stack with 26-connectivity, all inside
 * the constructor. Each slice's pixels are read as a short array. Every nonzero voxel not yet
 * visited seeds a stack-based flood fill, and every voxel the fill reaches gets the next label
 * number. Labels are kept per slice, indexed as y * width + x, and are read back through GetLabel;
 * GetNumOfBlob gives how many components were found.
 */
package Graph.Blob3D;

import Graph.Point3D;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import java.util.Stack;

public class Blob3D
{

    /**
     * One row per slice, each holding width * height labels; 0 marks background and blobs are
     * numbered from 1.
     */
    private short[][] Label;
    private int width, height, depth;
    private short NumOfBlob;

    public Blob3D(ImagePlus imp)
    {
        IJ.log("Start Labeling");
        ImageStack stack = imp.getStack();
        width = imp.getWidth();
        height = imp.getHeight();
        depth = stack.getSize();
        NumOfBlob = 0;
        Label = new short[depth][width * height];
        boolean EndFlag;
        short val[][] = new short[depth][width * height];
        // checkLabel marks a voxel as soon as it is labeled and pushed, so no voxel is labeled or
        // pushed twice.
        boolean checkLabel[][] = new boolean[depth][height * width];

        //ピクセルデータを取得
        for (int i = 0; i < depth; i++)
        {
            // getPixels returns an Object, so a stack whose slices are not short arrays fails on
            // this cast with a ClassCastException.
            val[i] = (short[]) stack.getPixels(i + 1);
        }

        /*
         * 全ピクセルを走査し、未処理の物体画素から26近傍で連結成分をラベリングする
         * 16bit画像以外は対応していない
         */
        for (int z = 0; z < depth; z++)
        {
            for (int y = 0; y < height; y++)
            {
                for (int x = 0; x < width; x++)
                {
                    if (val[z][y * width + x] != 0 && !checkLabel[z][y * width + x])//ピクセル値が0ではない、つまり物体画素であり尚且つ、処理をしていないなら処理開始
                    {
                        // Labels follow the raster order (z, then y, then x) of each blob's first
                        // voxel, so two isolated voxels at (0,0,0) and (5,0,0) get labels 1 and 2.
                        Label[z][y * width + x] = (short) (NumOfBlob + 1);//標準ラベルを番号ずつずらしてラベリング

                        int nextX, nextY, nextZ;

                        nextX = x;
                        nextY = y;
                        nextZ = z;

                        Stack<Point3D> Q = new Stack<>();
                        Q.push(new Point3D(nextX, nextY, nextZ));

                        checkLabel[z][y * width + x] = true;

                        do
                        {
                            EndFlag = false;
                            // Popping from a stack makes the fill depth-first; the order changes
                            // which voxel is visited first but not which voxels receive the label.
                            Point3D point = Q.pop();
                            nextX = point.GetX();
                            nextY = point.GetY();
                            nextZ = point.GetZ();
                            // k, l and m step z, y and x over the 3x3x3 cube; the centre voxel is
                            // already marked, so only its 26 neighbours can be pushed.
                            for (int k = -1; k <= 1; k++)
                            {
                                for (int l = -1; l <= 1; l++)
                                {
                                    for (int m = -1; m <= 1; m++)
                                    {
                                        // Neighbours outside the volume are skipped, so voxels on
                                        // the border need no padding.
                                        if (m + nextX >= 0 && m + nextX < width && l + nextY >= 0 && l + nextY < height && k + nextZ >= 0 && k + nextZ < depth)
                                        {
                                            if (val[nextZ + k][(nextY + l) * width + nextX + m] != 0)
                                            {
                                                if (!checkLabel[nextZ + k][(nextY + l) * width + nextX + m])
                                                {
                                                    Q.push(new Point3D(nextX + m, nextY + l, nextZ + k));
                                                    Label[nextZ + k][(nextY + l) * width + nextX + m] = (short) (NumOfBlob + 1);
                                                    checkLabel[nextZ + k][(nextY + l) * width + nextX + m] = true;
                                                    // EndFlag is set only when something was pushed, so
                                                    // the do-while ends once the stack is empty.
                                                    EndFlag = true;
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                        }
                        while (EndFlag || !Q.empty());
                        // The count rises only after the fill, so the label written above is
                        // always NumOfBlob + 1.
                        NumOfBlob++;
                    }
                }
            }
        }
    }

    /**
     * Arguments are not range-checked against the volume.
     */
    public short GetLabel(int x, int y, int z)
    {
        return Label[z][y * width + x];
    }

    public short GetNumOfBlob()
    {
        return NumOfBlob;
    }
}
