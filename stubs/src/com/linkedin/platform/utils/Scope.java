// Stand-in for LinkedIn's mobile SDK Scope (com.linkedin.platform.utils): the permissions asked for;
// the stand-in session grants them all.
package com.linkedin.platform.utils;

public class Scope {
    public static final String R_BASICPROFILE = "r_basicprofile";
    public static final String R_EMAILADDRESS = "r_emailaddress";

    private Scope() {
    }

    public static Scope build(String... permissions) {
        return new Scope();
    }
}
