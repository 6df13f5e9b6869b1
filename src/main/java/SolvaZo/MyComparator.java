package SolvaZo;

import java.util.Comparator;

/**
 * Orders cross sections by surface area (PV), smallest first.
 */
public class MyComparator implements Comparator<CrossSection> {

	public int compare(CrossSection a, CrossSection b) {
		return Float.compare(a.GetSurfaceArea(), b.GetSurfaceArea());
	}
}
