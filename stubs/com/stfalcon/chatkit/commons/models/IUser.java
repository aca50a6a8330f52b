// Stand-in for ChatKit (com.stfalcon.chatkit), a chat UI library Maven Central does not serve:
// the author of a message.
package com.stfalcon.chatkit.commons.models;

public interface IUser {
    String getId();

    String getName();

    /** The avatar as a string the ImageLoader understands; may be null. */
    String getAvatar();
}
