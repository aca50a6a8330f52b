// Stand-in for ChatKit (com.stfalcon.chatkit), a chat UI library Maven Central does not serve:
// one message of a conversation.
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

public interface IMessage {
    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}
