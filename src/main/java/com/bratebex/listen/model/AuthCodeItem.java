package com.bratebex.listen.model;

/**
 * The account-linking code the app's backend issues for the logged-in user (Gson).
 */
public class AuthCodeItem {

    public String oAuth2AuthorizationCode;
}
