package SolvaZo;

import SolvaZo.Voxel.Voxel;

/**
 * Describes a box-shaped mask of Depth × Height × Width booleans centred on a voxel, with
 * subclasses filling Roi in CreateRoi. RegionAND and RegionOR lay the box over a whole-volume mask
 * at Center and combine it voxel by voxel, so CreateRoi and SetCenter must come first for the box
 * to mean anything.
 */
abstract class SolvaZo_2 {

	protected short Width;
	protected short Height;
	protected short Depth;
	protected boolean Roi[][];
	protected Voxel Center;

	public SolvaZo_2(short depth, short height, short width) {
		this.Width = width;
		this.Height = height;
		this.Depth = depth;
		// Roi is indexed [z][y*Width+x] relative to the box corner and starts all false, so before
		// CreateRoi an OR changes nothing and an AND clears the box.
		this.Roi = new boolean[this.Depth][this.Width * this.Height];
		this.Center = new Voxel((short) 0, (short) 0, (short) 0);
	}

	/**
	 * The coordinates are copied into this object's own Voxel, so later changes to c do not move
	 * the box.
	 */
	public void SetCenter(Voxel c) {
		this.Center.SetX(c.GetX());
		this.Center.SetY(c.GetY());
		this.Center.SetZ(c.GetZ());
	}

	abstract void CreateRoi();

	/**
	 * The box spans size voxels from centre - size/2 on each axis. With Width 5 and centre 10, X
	 * runs over 8..12. Positions outside the volume are skipped, and Region is changed in place.
	 */
	public void RegionAND(boolean Region[][], short SizeZ, short SizeY,
			short SizeX) {
		final short startZ = (short) (this.Center.GetZ() - this.Depth / 2);
		final short stopZ = (short) (startZ + this.Depth);
		final short startY = (short) (this.Center.GetY() - this.Height / 2);
		final short stopY = (short) (startY + this.Height);
		final short startX = (short) (this.Center.GetX() - this.Width / 2);
		final short stopX = (short) (startX + this.Width);

		for (int Z = startZ; Z < stopZ; Z = Z + 1) {
			for (int Y = startY; Y < stopY; Y = Y + 1) {
				for (int X = startX; X < stopX; X = X + 1) {
					//Region内
					if ((Z >= 0 && Z < SizeZ) && (Y >= 0 && Y < SizeY)
							&& (X >= 0 && X < SizeX)) {
						Region[Z][Y * SizeX + X] = Region[Z][Y * SizeX + X]
								& Roi[Z - startZ][(Y - startY) * this.Width + X
										- startX];
					}
				}
			}
		}
	}

	/**
	 * This covers the same box as RegionAND but ORs, so it can only set voxels and never clears
	 * any. With an even Width of 4 and centre 10, X runs over 8..11, one more below the centre
	 * than above.
	 */
	public void RegionOR(boolean Region[][], short SizeZ, short SizeY, short SizeX) {
		final short startZ = (short) (this.Center.GetZ() - this.Depth / 2);
		final short stopZ = (short) (startZ + this.Depth);
		final short startY = (short) (this.Center.GetY() - this.Height / 2);
		final short stopY = (short) (startY + this.Height);
		final short startX = (short) (this.Center.GetX() - this.Width / 2);
		final short stopX = (short) (startX + this.Width);

		for (int Z = startZ; Z < stopZ; Z = Z + 1) {
			for (int Y = startY; Y < stopY; Y = Y + 1) {
				for (int X = startX; X < stopX; X = X + 1) {
					//Region内
					if ((Z >= 0 && Z < SizeZ) && (Y >= 0 && Y < SizeY)
							&& (X >= 0 && X < SizeX)) {
						Region[Z][Y * SizeX + X] = Region[Z][Y * SizeX + X]
								| Roi[Z - startZ][(Y - startY) * this.Width + X
										- startX];
					}
				}
			}
		}
	}

	@Override
	public String toString() {
		final short x = Center.GetX();
		final short y = Center.GetY();
		final short z = Center.GetZ();
		return "( " + x + " , " + y + " , " + z + " )";
	}
}
