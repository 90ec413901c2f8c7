/*
 * Login answer: token, user id, phone and status, where "1" means PerfectInfoActivity comes next.
 */
package com.evrirel.takeouthorseman.model;

public class LoginModel {
    public String token;
    public String id;
    public String telephone;
    public String status;
}
