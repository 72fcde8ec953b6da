/*
 * Mutable record of one account, with public fields and a field-by-field copy constructor. Both
 * LoginType fields start as None, and parseLoginType turns backend type strings into LoginType
 * values.
 */
package com.privirix.qcsdk.billing;

/**
 * One SDK account: how it was created and logged in, its credentials, the tokens the backend
 * issued and the social accounts bound to it. Before a social login, userId and credential hold
 * the provider's user id and token.
 */
public class AccountInfo {
    /**
     * None is the starting value of both type fields and the result of parseLoginType for any name
     * it does not know.
     */
    public enum LoginType {
        None,
        Normal,
        Guest,
        Google,
        Facebook,
        Twitter
    }

    public LoginType type = LoginType.None;
    public LoginType loginType = LoginType.None;
    public String name;
    public String credential;
    public String tokenSecret;
    public String userId;
    public String token;
    public String accessToken;
    public long expireTime;
    public String email;
    public String phone;
    public boolean loggedIn;
    public boolean bindPending;
    public boolean rememberAccount;
    public boolean savePassword;
    public boolean priviRixBound;
    public boolean googleBound;
    public boolean facebookBound;
    public boolean twitterBound;
    public String googleName;
    public String facebookName;
    public String twitterName;

    public AccountInfo() {
    }

    /**
     * Copies every field one by one. The strings are shared, but String is immutable, so changing
     * the copy never touches the original. A new field must be added here too, or copies will lose
     * it.
     */
    public AccountInfo(AccountInfo other) {
        type = other.type;
        loginType = other.loginType;
        name = other.name;
        credential = other.credential;
        tokenSecret = other.tokenSecret;
        userId = other.userId;
        token = other.token;
        accessToken = other.accessToken;
        expireTime = other.expireTime;
        email = other.email;
        phone = other.phone;
        loggedIn = other.loggedIn;
        bindPending = other.bindPending;
        rememberAccount = other.rememberAccount;
        savePassword = other.savePassword;
        priviRixBound = other.priviRixBound;
        googleBound = other.googleBound;
        facebookBound = other.facebookBound;
        twitterBound = other.twitterBound;
        googleName = other.googleName;
        facebookName = other.facebookName;
        twitterName = other.twitterName;
    }

    /**
     * Maps the backend's type names ("account" / "PriviRix", "guest", "google", "facebook",
     * "twitter", any case) to a LoginType; anything else is None.
     */
    public static LoginType parseLoginType(String type) {
        // Null is answered here because toLowerCase would otherwise throw NullPointerException.
        if (type == null) {
            return LoginType.None;
        }
        // Locale.US keeps matching stable: under a Turkish default locale "PRIVIRIX" would
        // lowercase with a dotless i and miss its case; here "Account", "ACCOUNT" and "PriviRix"
        // all give Normal.
        switch (type.toLowerCase(java.util.Locale.US)) {
            case "account":
            case "privirix":
                return LoginType.Normal;
            case "guest":
                return LoginType.Guest;
            case "google":
                return LoginType.Google;
            case "facebook":
                return LoginType.Facebook;
            case "twitter":
                return LoginType.Twitter;
            default:
                return LoginType.None;
        }
    }
}
