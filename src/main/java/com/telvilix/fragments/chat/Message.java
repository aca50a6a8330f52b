/*
 * A plain data holder for one chat message that implements ChatKit's IMessage. The setters fill it
 * and the getters give the values back to the chat UI; getEventId is an extra accessor beyond that
 * interface.
 */
package com.telvilix.fragments.chat;

import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;

import java.util.Date;

public class Message implements IMessage {

    private String mId;
    private String mText;
    /**
     * Extra identifier with its own setter and getter, kept apart from mId.
     */
    private String mEventId;
    private Date mCreatedAt;
    private IUser mUser;

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public String getEventId() {
        return mEventId;
    }

    public String getId() {
        return mId;
    }

    public String getText() {
        return mText;
    }

    public IUser getUser() {
        return mUser;
    }

    public void setCreatedAt(Date date) {
        mCreatedAt = date;
    }

    public void setEventId(String eventId) {
        mEventId = eventId;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setText(String text) {
        mText = text;
    }

    public void setUser(IUser user) {
        mUser = user;
    }
}
