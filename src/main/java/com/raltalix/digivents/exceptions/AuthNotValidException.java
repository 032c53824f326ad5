/*
 * A checked exception with no message or cause; callers must catch or declare it.
 */
package com.raltalix.digivents.exceptions;

public class AuthNotValidException extends Exception {
    // Parameterless Constructor
    public AuthNotValidException() {}
}
