/*
 * Holds one brand's parsed profile and returns its description, image, and social and web links.
 */
package com.torremex.www.kasih.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("all")
public class BrandDetails
{

    /**
     * closeTime, id, isOpen, isSucceeded, name, openTime and openingHours are parsed but have no
     * getters.
     */
    @Expose
    @SerializedName("CloseTime")
    private String closeTime;
    @Expose
    @SerializedName("Description")
    private String description;
    /**
     * Kept as an untyped Object with no getter.
     */
    @Expose
    @SerializedName("Errors")
    private Object errors;
    @Expose
    @SerializedName("FaceBookUrl")
    private String faceBookUrl;
    @Expose
    @SerializedName("Id")
    private Integer id;
    @Expose
    @SerializedName("ImageUrl")
    private String imageUrl;
    @Expose
    @SerializedName("InstagramUrl")
    private String instagramUrl;
    @Expose
    @SerializedName("IsOpen")
    private Boolean isOpen;
    @Expose
    @SerializedName("IsSucceeded")
    private Boolean isSucceeded;
    @Expose
    @SerializedName("Name")
    private String name;
    @Expose
    @SerializedName("OpenTime")
    private String openTime;
    @Expose
    @SerializedName("OpeningHours")
    private String openingHours;
    /**
     * The annotation string must equal the server's key character for character; Gson does no
     * loose matching.
     */
    @Expose
    @SerializedName("TiwtterUrl")
    private String tiwtterUrl;
    @Expose
    @SerializedName("WebSiteUrl")
    private String webSiteUrl;

    public String getDescription() {
        return description;
    }

    /**
     * Null when the link key is absent, as with each of the link getters here.
     */
    public String getFaceBookUrl() {
        return faceBookUrl;
    }

    /**
     * Returned as the raw URL string, with no check that it is well formed.
     */
    public String getImageUrl() {
        return imageUrl;
    }

    public String getInstagramUrl() {
        return instagramUrl;
    }

    public String getTiwtterUrl() {
        return tiwtterUrl;
    }

    public String getWebSiteUrl() {
        return webSiteUrl;
    }



}
