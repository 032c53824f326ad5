// Stand-in for LinkedIn's mobile SDK LIAuthError (com.linkedin.platform.errors).
package com.linkedin.platform.errors;

public class LIAuthError extends Exception {
    public LIAuthError(String message) {
        super(message);
    }
}
