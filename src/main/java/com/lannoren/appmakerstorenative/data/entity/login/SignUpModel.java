package com.lannoren.appmakerstorenative.data.entity.login;

/**
 * Body of sign-up and profile update requests.
 */
public class SignUpModel {
    private LoginUser endUser;

    public void setEndUser(LoginUser endUser) {
        this.endUser = endUser;
    }
}
