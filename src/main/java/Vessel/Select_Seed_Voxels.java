/*
 * ImageJ filter plugin that turns clicks on a 16-bit image window into two seed lists and then
 * runs region growing with them. run attaches the instance as a mouse listener to the image's
 * canvas. mouseClicked moves from state 0 (PV seeds) to state 1 (HV seeds); the second confirming
 * Ctrl+click passes both lists and two empty stacks to MultipleRegionGrowingWithMor, shows the
 * stacks and detaches. The static listenimages list of image IDs stops one image from getting two
 * listeners from this class at once.
 */
package Vessel;

import Graph.Point3D;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageCanvas;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

public class Select_Seed_Voxels implements PlugInFilter, MouseListener {
    ImagePlus img;
    ImageCanvas canvas;
    /**
     * Shared by all instances: IDs of images that currently have a listener from this class. An ID
     * is added in run and removed once growing has run.
     */
    static ArrayList listenimages = new ArrayList();
    ArrayList<Point3D> PV_Seed_List = new ArrayList<Point3D>();
    ArrayList<Point3D> HV_Seed_List = new ArrayList<Point3D>();
    /**
     * 0 while PV seeds are taken, 1 for HV seeds, 2 after growing, when clicks change nothing.
     */
    byte state=0;

    public int setup(String arg, ImagePlus imp) {
        this.img = imp;
        IJ.register(Select_Seed_Voxels.class);
        // Accepts 16-bit images and declares that the input image is not changed.
        return DOES_16+NO_CHANGES;
    }

    /**
     * The image must be shown, since the canvas comes from its window. Running again on an image
     * that is still being listened to only logs a message.
     */
    public void run(ImageProcessor ip) {
        Integer nr = new Integer(img.getID());
        if (listenimages.contains(nr)) {
            IJ.log("Already listening to this image");
            return;
        }
        canvas = img.getWindow().getCanvas();
        canvas.addMouseListener(this);
        listenimages.add(nr);

        IJ.log("*** Set Seed Voxel   : Shift + Click");
        IJ.log("*** Move Next        : Ctrl  + Click");
        IJ.log("*** Cansel SeedVoxels: Alt   + Click");
        IJ.log("Select PV Seeds");

        state=0;
    }

    public void mouseClicked(MouseEvent e) {
        // Window coordinates are converted to image pixel coordinates, allowing for zoom and
        // scrolling.
        int x = canvas.offScreenX(e.getX());
        int y = canvas.offScreenY(e.getY());
        // getCurrentSlice counts from 1; seed z values are 0-based like the stack arrays.
        int z = img.getCurrentSlice() - 1;

        // Shift, Ctrl and Alt are tested in that order, so Shift wins over Ctrl. Clicks with none
        // of these bits do nothing.
        int ModF=e.getModifiers();
        if(ModF==0){
            return;
        }else if(state==0) {
            if((ModF & MouseEvent.SHIFT_MASK)!=0){
                IJ.log("Add PV Seeds:"+x+","+y+","+z);
                PV_Seed_List.add(new Point3D(x,y,z));
            }else if((ModF & MouseEvent.CTRL_MASK)!=0){
                // Ctrl+click advances only once at least one seed exists.
                if(PV_Seed_List.isEmpty()){
                    IJ.log("Please Select PV Seed");
                    return;
                }
                IJ.log("PV_Seed_List...");
                for(int t=0;t<PV_Seed_List.size();t++){
                    IJ.log(PV_Seed_List.get(t).toString());
                }
                state++;
                IJ.log("Select HV Seeds");
            }else if((ModF & MouseEvent.ALT_MASK)!=0 && !PV_Seed_List.isEmpty()){
                IJ.log("Remove PV Seeds:"+PV_Seed_List.get(PV_Seed_List.size()-1));
                PV_Seed_List.remove(PV_Seed_List.size()-1);
            }
        }else if(state==1) {
            if((ModF & MouseEvent.SHIFT_MASK)!=0){
                IJ.log("Add HV Seeds:"+x+","+y+","+z);
                HV_Seed_List.add(new Point3D(x,y,z));
            }else if((ModF & MouseEvent.CTRL_MASK)!=0){
                if(HV_Seed_List.isEmpty()){
                    IJ.log("Please Select HV Seed");
                    return;
                }
                IJ.log("HV_Seed_List...");
                for(int t=0;t<HV_Seed_List.size();t++){
                    IJ.log(HV_Seed_List.get(t).toString());
                }

                state++;
                IJ.log("Call Region Growing!");
                // Empty stacks with the image's width and height, passed to the growing step and
                // then shown as its PV and HV results.
                ImageStack stack_PV=new ImageStack(img.getWidth(),img.getHeight());
                ImageStack stack_HV=new ImageStack(img.getWidth(),img.getHeight());
                // Growing runs inside the click handler, so the AWT event thread waits for it. The
                // time is logged in whole seconds, e.g. 2500 ms shows as 2 sec.
                long start=System.currentTimeMillis();

                MultipleRegionGrowingWithMor MGF = new MultipleRegionGrowingWithMor(PV_Seed_List,HV_Seed_List,img,stack_PV,stack_HV);

                long end=System.currentTimeMillis();
                long next_time = (end-start)/1000;
                IJ.log("ExtractionTime " + next_time + " sec");
                IJ.log("Morphology Closing...");

                ImagePlus imp = new ImagePlus("Portal_Vein",stack_PV);
                imp.show();
                ImagePlus imp_hep = new ImagePlus("Hepatic_Vein",stack_HV);
                imp_hep.show();

                // Detaching and dropping the ID lets run attach a new instance to this image
                // again.
                canvas.removeMouseListener(this);
                listenimages.remove(Integer.valueOf(img.getID()));

            }else if((ModF & MouseEvent.ALT_MASK)!=0 && !HV_Seed_List.isEmpty()){
                IJ.log("Remove HV Seeds:"+HV_Seed_List.get(HV_Seed_List.size()-1));
                HV_Seed_List.remove(HV_Seed_List.size()-1);
            }
        }
    }

    /**
     * The other listener methods are required by MouseListener and do nothing.
     */
    public void mousePressed(MouseEvent e) {}
    public void mouseReleased(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}

    /**
     * Builds a label of the modifier flags; e.g. Shift with Ctrl gives " [ Shift Control ]". Zero
     * gives an empty string, and nonzero flags with none of the four tested bits give " [no
     * modifiers]".
     */
    public static String modifiers(int flags) {
        String s = " [ ";
        if (flags == 0) return "";
        if ((flags & MouseEvent.SHIFT_MASK) != 0) s += "Shift ";
        if ((flags & MouseEvent.CTRL_MASK) != 0) s += "Control ";
        if ((flags & MouseEvent.META_MASK) != 0) s += "Meta (right button) ";
        if ((flags & MouseEvent.ALT_MASK) != 0) s += "Alt ";
        s += "]";
        if (s.equals(" [ ]")) s = " [no modifiers]";
        return s;
    }

}
