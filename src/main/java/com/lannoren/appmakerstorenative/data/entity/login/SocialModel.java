package com.lannoren.appmakerstorenative.data.entity.login;

/**
 * A social account linked to the user. Null user id and token unlink the provider.
 */
public class SocialModel {
    public String provider;
    public String userId;
    public String token;

    public SocialModel(String provider, String userId, String token) {
        this.provider = provider;
        this.userId = userId;
        this.token = token;
    }
}
