// Stand-in for LinkedIn's mobile SDK LIApiError (com.linkedin.platform.errors).
package com.linkedin.platform.errors;

public class LIApiError extends Exception {
    public LIApiError(String message) {
        super(message);
    }
}
