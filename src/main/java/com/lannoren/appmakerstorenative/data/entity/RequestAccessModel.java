package com.lannoren.appmakerstorenative.data.entity;

/**
 * Body of a request for access to a protected app.
 */
public class RequestAccessModel {
    public String email;
    public String captcha;
    public String captchaKey;

    public RequestAccessModel(String email, String captcha, String captchaKey) {
        this.email = email;
        this.captcha = captcha;
        this.captchaKey = captchaKey;
    }
}
