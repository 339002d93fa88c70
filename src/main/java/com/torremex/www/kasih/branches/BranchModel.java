/*
 * Holds one branch as read by Gson, with each field filled from the JSON key named in its
 * SerializedName annotation. Expose only matters when the Gson instance excludes unannotated
 * fields. There are no setters, so values come only from deserialization.
 */
package com.torremex.www.kasih.branches;

import java.util.List;

/**
 * BranchModel represents the pojo object for fetched branch data
 */
public class BranchModel {

	@com.google.gson.annotations.Expose
	@com.google.gson.annotations.SerializedName("Name")
	private String name;
	@com.google.gson.annotations.Expose
	@com.google.gson.annotations.SerializedName("Description")
	private String description;
	@com.google.gson.annotations.Expose
	@com.google.gson.annotations.SerializedName("Mobile")
	private String mobile;
	/**
	 * Boxed Double, so a missing coordinate stays null rather than 0.
	 */
	@com.google.gson.annotations.Expose
	@com.google.gson.annotations.SerializedName("Latitude")
	private Double latitude;
	@com.google.gson.annotations.Expose
	@com.google.gson.annotations.SerializedName("Longitude")
	private Double longitude;
	@com.google.gson.annotations.Expose
	@com.google.gson.annotations.SerializedName("OpeningHours")
	private String openingHours;
	@com.google.gson.annotations.Expose
	@com.google.gson.annotations.SerializedName("Address")
	private String address;
	/**
	 * Stays null when the JSON has no BranchImageModel key, so callers must check for null as well
	 * as size.
	 */
	@com.google.gson.annotations.Expose
	@com.google.gson.annotations.SerializedName("BranchImageModel")
	private List<BranchImage> images = null;

	public String getAddress() {
		return address;
	}

	public List<BranchImage> getImages() {
		return images;
	}

	public String getDescription() {
		return description;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public String getMobile() {
		return mobile;
	}

	public String getName() {
		return name;
	}

	public String getOpeningHours() {
		return openingHours;
	}

	/**
	 * Each element carries one image URL, read by its ImageUrl key.
	 */
	public class BranchImage {

		@com.google.gson.annotations.Expose
		@com.google.gson.annotations.SerializedName("ImageUrl")
		private String imageUrl;

		public String getImageUrl() {
			return imageUrl;
		}
	}
}
