package com.lannoren.appmakerstorenative.data.entity;

/**
 * Captcha image and the key that ties an answer to it.
 */
public class Captcha {
    public String captchaUrl;
    public String captchaKey;
}
