/*
 * A plain data holder for one chat participant that implements ChatKit's IUser, filled through
 * setters and read back through the interface getters.
 */
package com.telvilix.fragments.chat;

import com.stfalcon.chatkit.commons.models.IUser;

public class User implements IUser {

    /**
     * Returned as the avatar value from getAvatar.
     */
    private String mAvatarUrl;
    private String mId;
    private String mName;

    public String getAvatar() {
        return mAvatarUrl;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public void setAvatar(String url) {
        mAvatarUrl = url;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setName(String name) {
        mName = name;
    }
}
