package com.welrarex.middleware.bean;

/**
 * Answer to a token request.
 */
public class OsTokenResult extends OsBaseResult {
    public String token;
}
