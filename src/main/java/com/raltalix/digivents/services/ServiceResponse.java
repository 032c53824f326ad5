/*
 * Generic reply envelope: status string, typed result payload, and error text.
 */
package com.raltalix.digivents.services;

import com.google.gson.annotations.Expose;

public class ServiceResponse<T> {
    @Expose
    public String status;

    @Expose
    public T result;

    @Expose
    public String error;
}
