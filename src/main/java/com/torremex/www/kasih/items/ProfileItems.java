/*
 * Gson maps a user profile reply: names, contact details, dates, location ids and names, and
 * several integer codes, plus an error object and a success flag. Callers read values through
 * getters after parsing; nothing here changes or checks them.
 */
package com.torremex.www.kasih.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProfileItems {

    @Expose
    @SerializedName("AnniversaryDate")
    private String anniversaryDate;
    /**
     * Area, city and country each arrive as both an id and a display name; this class keeps the
     * two apart and does not link them.
     */
    @Expose
    @SerializedName("AreaId")
    private Integer areaId;
    @Expose
    @SerializedName("AreaName")
    private String areaName;
    @Expose
    @SerializedName("BirthDate")
    private String birthDate;
    @Expose
    @SerializedName("CityId")
    private Integer cityId;
    @Expose
    @SerializedName("CityName")
    private String cityName;
    @Expose
    @SerializedName("CountryId")
    private Integer countryId;
    @Expose
    @SerializedName("CountryName")
    private String countryName;
    @Expose
    @SerializedName("Email")
    private String email;
    /**
     * A single Errors object, so Gson expects a JSON object or null under this key, not an array.
     */
    @Expose
    @SerializedName("Errors")
    private Errors errors;
    @Expose
    @SerializedName("FirstName")
    private String firstName;
    /**
     * Raw integer codes whose meanings are not defined here; the same holds for the marital status
     * code.
     */
    @Expose
    @SerializedName("GenderType")
    private Integer genderType;
    /**
     * Primitive, so a missing key leaves it false and its getter never returns null.
     */
    @Expose
    @SerializedName("IsCustomer")
    private boolean isCustomer;
    /**
     * Boxed, unlike isCustomer, so this one can be null.
     */
    @Expose
    @SerializedName("IsSucceeded")
    private Boolean isSucceeded;
    @Expose
    @SerializedName("LastName")
    private String lastName;
    @Expose
    @SerializedName("MeritalStatusType")
    private Integer meritalStatusType;
    @Expose
    @SerializedName("MobileNumber")
    private String mobileNumber;
    @Expose
    @SerializedName("UserCode")
    private String userCode;
    @Expose
    @SerializedName("WifeBirthdate")
    private String wifeBirthdate;



    /**
     * All date getters return the server's raw text, so callers parse or format it themselves.
     */
    public String getAnniversaryDate() {
        return anniversaryDate;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public Integer getCountryId() {
        return countryId;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getFirstName() {
        return firstName;
    }

    public Integer getGenderType() {
        return genderType;
    }

    public boolean getIsCustomer() {
        return isCustomer;
    }

    public String getLastName() {
        return lastName;
    }

    public Integer getMeritalStatusType() {
        return meritalStatusType;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getWifeBirthdate() {

        return wifeBirthdate;
    }


}
