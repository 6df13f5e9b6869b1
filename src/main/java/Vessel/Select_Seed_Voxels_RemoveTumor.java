/*
 * ImageJ filter plugin with the same two-stage seed picking as Select_Seed_Voxels on a 16-bit
 * image, plus a tumor mask at the end. After the HV seeds are confirmed it searches the open
 * images for a tumor stack. If the first candidate matches the input in width, height and slice
 * count, its slices go with both seed lists into MultipleRegionGrowingWithMorRmTumor; otherwise
 * MultipleRegionGrowingWithMor runs without them. In both cases the two stacks it was given are
 * shown as "Portal_Vein" and "Hepatic_Vein", and the listener is removed.
 */
package Vessel;

import Graph.Point3D;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

public class Select_Seed_Voxels_RemoveTumor implements PlugInFilter, MouseListener {
    ImagePlus img;
    ImageCanvas canvas;
    /**
     * IDs of images this class listens on. Each class keeps its own list, so one image can hold a
     * listener from each plugin.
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
        IJ.register(Select_Seed_Voxels_RemoveTumor.class);
        // Only 16-bit images are accepted, and the input image is declared unchanged.
        return DOES_16+NO_CHANGES;
    }

    /**
     * The image must be shown, since the listener goes on its window's canvas. An image this class
     * already listens on is skipped with a message.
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
        // Slice numbers start at 1; seed z values are 0-based like the stack arrays.
        int z = img.getCurrentSlice() - 1;

        // Shift, Ctrl and Alt are tested in that order. Clicks with none of these bits do nothing.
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
                // Growing cannot start without at least one HV seed.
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
                // Empty stacks with the image's width and height, filled by whichever growing step
                // runs and then shown.
                ImageStack stack_PV=new ImageStack(img.getWidth(),img.getHeight());
                ImageStack stack_HV=new ImageStack(img.getWidth(),img.getHeight());

                // Titles of all open images are gathered in ID order so they can be searched for
                // the tumor mask.
                int [] ImgID = WindowManager.getIDList();
                String [] ImgTit =new String [ImgID.length];
                for(int i=0;i<ImgID.length;i++){
                    ImagePlus ip2 = WindowManager.getImage(ImgID[i]);
                    ImgTit[i]=ip2.getTitle();
                }
                boolean exist=false;
                ImageStack tumorstack;
                // Timing starts before the search, so the logged time includes finding and reading
                // the mask.
                long start=System.currentTimeMillis();

                // the first open image whose title contains "Tu" is taken as the tumor mask
                for(int i=0;i<ImgID.length;i++){
                    // Case-sensitive substring test; e.g. "Tumor_mask" and "LiverTu" both match.
                    // The break below stops after the first match, so a size mismatch falls back
                    // to growing without a mask rather than trying another image.
                    if(ImgTit[i].indexOf("Tu")!=-1){
                        ImagePlus tumorimg =WindowManager.getImage(ImgTit[i]);
                        tumorstack = tumorimg.getStack();
                        // Width, height and slice count must all match.
                        if(img.getWidth()==tumorimg.getWidth() && img.getHeight()==tumorimg.getHeight() && tumorstack.getSize()==img.getStackSize()){
                            // One array per slice, indexed [z][x + y*width] like the input volume;
                            // the cast requires the tumor image to be 16-bit.
                            short[][] TumorData = new short[tumorstack.getSize()][tumorstack.getWidth()*tumorstack.getHeight()];
                            for(int j=0;j<tumorstack.getSize();j++){
                                TumorData[j]=(short[])tumorstack.getPixels(j+1);
                            }
                            exist=true;
                            IJ.log("Found TumorImg");
                            MultipleRegionGrowingWithMorRmTumor MGF = new MultipleRegionGrowingWithMorRmTumor(PV_Seed_List,HV_Seed_List,img,stack_PV,stack_HV,TumorData);

                        }else{
                            IJ.log("Not Equal Size");
                        }
                        break;
                    }
                }
                // Reached when no title matched or the first match had a different size.
                if(!exist){
                    IJ.log("Not Found TumorImg");
                    MultipleRegionGrowingWithMor MGF = new MultipleRegionGrowingWithMor(PV_Seed_List,HV_Seed_List,img,stack_PV,stack_HV);
                }

                long end=System.currentTimeMillis();
                // Whole seconds only; e.g. 1999 ms is logged as 1 sec.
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
     * Builds a label of the modifier flags; e.g. Ctrl with Alt gives " [ Control Alt ]". Zero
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
