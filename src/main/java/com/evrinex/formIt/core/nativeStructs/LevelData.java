/*
 * Mutable record of one building level: its id, a selection flag, its elevation as a number and as
 * display text, its area text and its name. Each field has a getter and a setter, and neither does
 * any checking.
 */
package com.evrinex.formIt.core.nativeStructs;

public class LevelData
{
	public int id;
	/**
	 * The selection flag is an int rather than a boolean, so callers compare it against a number.
	 */
	public int isSelected;
	public double elevation;
	public String name;
	public String elevationStr;
	public String areaStr;

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getIsSelected()
	{
		return isSelected;
	}

	public void setIsSelected(int isSelected)
	{
		this.isSelected = isSelected;
	}

	public double getElevation()
	{
		return elevation;
	}

	public void setElevation(double elevation)
	{
		this.elevation = elevation;
	}

	public String getElevationStr()
	{
		return elevationStr;
	}

	public void setElevationStr(String elevationStr)
	{
		this.elevationStr = elevationStr;
	}

	public String getAreaStr()
	{
		return areaStr;
	}

	public void setAreaStr(String areaStr)
	{
		this.areaStr = areaStr;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}	
}
