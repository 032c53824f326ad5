// Stand-in for the Facebook SDK's AccessToken (com.facebook): present once the stand-in
// LoginManager has logged in as the stand-in account (stubs.signin.StandInAccount).
package com.facebook;

public class AccessToken {
    private static AccessToken current;

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
