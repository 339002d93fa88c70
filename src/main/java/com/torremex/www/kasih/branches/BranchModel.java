package com.torremex.www.kasih.branches;

import java.util.List;

/**
 * BranchModel represents the pojo object for fetched branch data
 */
public class BranchModel {

	@c.c.b.v.a_2
	@c.c.b.v.c_2("Name")
	private String name;
	@c.c.b.v.a_2
	@c.c.b.v.c_2("Description")
	private String description;
	@c.c.b.v.a_2
	@c.c.b.v.c_2("Mobile")
	private String mobile;
	/**
	 * Latitude and longitude are boxed and may be null. BranchDetails then builds the map query
	 * with the text "null".
	 */
	@c.c.b.v.a_2
	@c.c.b.v.c_2("Latitude")
	private Double latitude;
	@c.c.b.v.a_2
	@c.c.b.v.c_2("Longitude")
	private Double longitude;
	@c.c.b.v.a_2
	@c.c.b.v.c_2("OpeningHours")
	private String openingHours;
	@c.c.b.v.a_2
	@c.c.b.v.c_2("Address")
	private String address;
	/**
	 * Stays null when the reply has no images. Callers check for null and size before use.
	 */
	@c.c.b.v.a_2
	@c.c.b.v.c_2("BranchImageModel")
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

	public class BranchImage {

		@c.c.b.v.a_2
		@c.c.b.v.c_2("ImageUrl")
		private String imageUrl;

		public String getImageUrl() {
			return imageUrl;
		}
	}
}
