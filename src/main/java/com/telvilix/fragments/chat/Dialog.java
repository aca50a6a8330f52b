package com.telvilix.fragments.chat;

import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Chat dialog model for the chatkit list. Users are keyed by id, so adding a user with an id
 * already present replaces the earlier one.
 */
public class Dialog implements IDialog<IMessage> {

    private final HashMap<String, IUser> mUsers = new HashMap<>();

    private Date mCreatedAt;
    private String mDialogName;
    private String mDialogPhoto;
    private String mId;
    private IMessage mLastMessage;
    private int mUnreadCount;

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getDialogPhoto() {
        return mDialogPhoto;
    }

    @Override
    public String getDialogName() {
        return mDialogName;
    }

    @Override
    public List<? extends IUser> getUsers() {
        // Returns a new list on each call. The order follows the HashMap, not the order users were
        // added.
        return new ArrayList<>(mUsers.values());
    }

    @Override
    public IMessage getLastMessage() {
        return mLastMessage;
    }

    @Override
    public void setLastMessage(IMessage message) {
        mLastMessage = message;
    }

    @Override
    public int getUnreadCount() {
        return mUnreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.mUnreadCount = unreadCount;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public void setDialogPhoto(String dialogPhoto) {
        this.mDialogPhoto = dialogPhoto;
    }

    public void setDialogName(String dialogName) {
        this.mDialogName = dialogName;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.mCreatedAt = createdAt;
    }

    public void addUser(IUser user) {
        mUsers.put(user.getId(), user);
    }

    public void addUsers(List<IUser> users) {
        for (IUser user : users) {
            mUsers.put(user.getId(), user);
        }
    }

}
