package Vessel;

/**
 * Keeps one volume and runs PVExtractioninputLF on it with the end threshold given per call.
 */
public class VesselExtraction {

	private short[][] data;
	private int Width;
	private int Height;
	private int Depth;

	public VesselExtraction(short[][] data, int width, int height, int depth) {
		this.data = data;
		this.Width = width;
		this.Height = height;
		this.Depth = depth;
	}

	/**
	 * th is the end threshold of the growing. With display on, the growing logs its passes and the
	 * result is shown as "PortalVein" and "Error". Returns PVExtractioninputLF's voxel count.
	 */
	public int PortalVesselExtract(int x, int y, int z, int th, int EndVxlNum, int ErrRemoveTh, boolean display) {
		PVExtractioninputLF PVE = new PVExtractioninputLF(Width, Height, Depth, (short) th);
		int result = PVE.PortalVesselExtract(data, x, y, z, EndVxlNum, ErrRemoveTh, display);
		if (display) {
			PVE.DisplayPortalVessel();
		}
		return result;
	}
}
