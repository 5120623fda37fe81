/*
 * Collects the user fields for sign-up and profile update requests and has only setters: callers
 * fill in what they want to send and pass it to SignUpModel.setEndUser.
 */
package com.lannoren.appmakerstorenative.data.entity.login;

import java.util.Map;

/**
 * User fields sent to the server. Boxed and null by default, so unset fields are left out of the
 * JSON.
 */
public class LoginUser {
    private String login;
    private String email;
    private String password;
    private String phone;
    private String firstName;
    private String lastName;
    private String contactEmail;
    private String city;
    private String zip;
    private String address;
    /**
     * Boxed, but setCountryId takes a primitive, so once it is called the id is present even when
     * it is 0; not calling the setter is the only way to leave it out.
     */
    private Long countryId;
    /**
     * Same rule: setFemale(false) sends false, while never calling the setter leaves the field
     * out.
     */
    private Boolean female;
    private String birthdate;
    private String profileImage;
    /**
     * Maps custom field id to value. The setter keeps the caller's map itself, so later changes to
     * that map show up here.
     */
    private Map<Long, String> customFields;

    public void setLogin(String login) {
        this.login = login;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCountryId(long countryId) {
        this.countryId = countryId;
    }

    public void setFemale(boolean female) {
        this.female = female;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public void setCustomFields(Map<Long, String> customFields) {
        this.customFields = customFields;
    }
}
