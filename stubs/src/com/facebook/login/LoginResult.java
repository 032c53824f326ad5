// Stand-in for the Facebook SDK's LoginResult (com.facebook.login): a completed login.
package com.facebook.login;

public class LoginResult {
    LoginResult() {
    }
}
