package com.torremex.www.kasih.items;

import c.c.b.v.a_2;
import c.c.b.v.c_2;

import java.util.List;

public class ContactUsItems
{
    @a_2
    @c_2("ContactCallNumber")
    private String contactCallNumber;
    @a_2
    @c_2("ContactEmail")
    private String contactEmail;
    @a_2
    @c_2("ContactSmsNumber")
    private String contactSmsNumber;
    @a_2
    @c_2("Errors")
    private List<Error> errors = null;
    @a_2
    @c_2("IsSucceeded")
    private Boolean isSucceeded;

    public String getContactCallNumber() {
        return contactCallNumber;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public String getContactSmsNumber() {
        return contactSmsNumber;
    }

    /**
     * Null when unset; check before unboxing.
     */
    public Boolean getIsSucceeded() {
        return isSucceeded;
    }



    /**
     * Shadows java.lang.Error inside this class, so List<Error> above refers to this type.
     */
    public class Error
    {

        @a_2
        @c_2("ErrorCode")
        private Integer errorCode;
        @a_2
        @c_2("ErrorMessage")
        private String errorMessage;

    }
}
