/*
 * Holds the descriptive properties of a sketch as nine independent text values, each exposed
 * through a plain getter and setter pair with no validation or derived state.
 */
package com.evrinex.formIt;

/**
 * The Class SketchProperties is a POJO that shows all the properties of a
 * sketch
 */

public class SketchProperties {

	/**
	 * Every field starts as null and stays so until its setter runs; getters return the last value
	 * set, unchanged.
	 */
	private String name;

	private String conversionToRevit;

	private String syncedToCloud;

	/**
	 * Area and ratio figures here and below are kept as String, so no number format or unit is
	 * checked; callers that compute with them must parse the text themselves.
	 */
	private String floorAreaRatio;

	private String siteArea;

	private String targetArea;

	private String buildingType;

	private String locationDetails;

	private String lastUpdatedInfo;

	/**
	 * Setters accept null and empty strings alike, and the last call wins.
	 */
	public String getLastUpdatedInfo() {
		return lastUpdatedInfo;
	}

	public void setLastUpdatedInfo(String lastUpdatedInfo) {
		this.lastUpdatedInfo = lastUpdatedInfo;
	}

	public String getLocationDetails() {
		return locationDetails;
	}

	public void setLocationDetails(String locationDetails) {
		this.locationDetails = locationDetails;
	}

	public String getBuildingType() {
		return buildingType;
	}

	public void setBuildingType(String buildingType) {
		this.buildingType = buildingType;
	}

	public String getTargetArea() {
		return targetArea;
	}

	public void setTargetArea(String targetArea) {
		this.targetArea = targetArea;
	}

	public String getSiteArea() {
		return siteArea;
	}

	public void setSiteArea(String siteArea) {
		this.siteArea = siteArea;
	}

	public String getFloorAreaRatio() {
		return floorAreaRatio;
	}

	public void setFloorAreaRatio(String floorAreaRatio) {
		this.floorAreaRatio = floorAreaRatio;
	}

	public String getSyncedToCloud() {
		return syncedToCloud;
	}

	public void setSyncedToCloud(String syncedToCloud) {
		this.syncedToCloud = syncedToCloud;
	}

	public String getConversionToRevit() {
		return conversionToRevit;
	}

	public void setConversionToRevit(String conversionToRevit) {
		this.conversionToRevit = conversionToRevit;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
