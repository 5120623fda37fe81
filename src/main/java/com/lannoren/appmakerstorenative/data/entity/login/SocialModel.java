package com.lannoren.appmakerstorenative.data.entity.login;

// Placeholder so core compiles; its owner's version replaces it.
public class SocialModel {
}
