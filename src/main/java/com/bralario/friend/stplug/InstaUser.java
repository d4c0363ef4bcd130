/*
 * Holds one account's id, username, full name and picture URL as package-visible strings that
 * default to empty; InstaGetStalkers fills them through the setters and reads them directly.
 */
package com.bralario.friend.stplug;

public class InstaUser
{
    // InstaGetUserInformation reads and writes these fields directly.
    String id = "", userName = "", fullName = "", profilePicture = "";

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public void setUserName(String userName) { this.userName = userName; }
    public void setFullName(String fullName) { this.fullName = fullName; }
    public void setProfilePicture(String profilePicture) { this.profilePicture = profilePicture; }
}
