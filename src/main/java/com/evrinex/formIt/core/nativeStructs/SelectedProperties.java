/*
 * Snapshot of the current selection: counts, image details, and preformatted name, volume and area
 * text; its flag fields are ints, not booleans.
 */
package com.evrinex.formIt.core.nativeStructs;

public class SelectedProperties
{
	public int numObjectsSelected;
	public int numFacesSelected;
	public int numImagesSelected;
	public int isCalculatingAreaByLevel;
	public int isSatelliteImage;
	public int imageId;
	public float alpha;
	public String name;
	public String volume;
	public String area;

}
