/*
 * Answer envelope holding a status code, a message and a list of items as data.
 */
package com.evrirel.takeouthorseman.model;

import java.util.List;

public class BaseListModel<T> {
    public int status;
    public String message;
    public List<T> data;
}
