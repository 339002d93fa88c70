package com.torremex.www.kasih.items;

import c.c.b.v.a_2;
import c.c.b.v.c_2;

/**
 * Only the description, image and link getters exist; name, hours and isOpen are held without
 * accessors.
 */
@SuppressWarnings("all")
public class BrandDetails
{

    @a_2
    @c_2("CloseTime")
    private String closeTime;
    @a_2
    @c_2("Description")
    private String description;
    @a_2
    @c_2("Errors")
    private Object errors;
    @a_2
    @c_2("FaceBookUrl")
    private String faceBookUrl;
    @a_2
    @c_2("Id")
    private Integer id;
    @a_2
    @c_2("ImageUrl")
    private String imageUrl;
    @a_2
    @c_2("InstagramUrl")
    private String instagramUrl;
    /**
     * Boolean wrapper, null when unset.
     */
    @a_2
    @c_2("IsOpen")
    private Boolean isOpen;
    @a_2
    @c_2("IsSucceeded")
    private Boolean isSucceeded;
    @a_2
    @c_2("Name")
    private String name;
    @a_2
    @c_2("OpenTime")
    private String openTime;
    @a_2
    @c_2("OpeningHours")
    private String openingHours;
    @a_2
    @c_2("TiwtterUrl")
    private String tiwtterUrl;
    @a_2
    @c_2("WebSiteUrl")
    private String webSiteUrl;

    public String getDescription() {
        return description;
    }

    /**
     * Each link is returned as held; a null or empty link passes straight through.
     */
    public String getFaceBookUrl() {
        return faceBookUrl;
    }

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
