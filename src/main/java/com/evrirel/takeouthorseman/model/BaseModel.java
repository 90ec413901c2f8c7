package com.evrirel.takeouthorseman.model;

/**
 * Server answer envelope; callers check status 200, else show message, and use data.
 */
public class BaseModel<T> {
    public int status;
    public String message;
    public T data;
}
