/*
 * Plain holder for a user's identity, contact and employer details plus four thumbnail strings,
 * all public and unvalidated.
 */
package com.evrinex.formIt.core;

public class UserProfile {
    public String id;
    public String firstName;
    public String lastName;
    public String email;
    public String company;
    public String jobTitle;
    public String thumbnailX20;
    public String thumbnailX50;
    public String thumbnailX58;
    public String thumbnailX176;
}
