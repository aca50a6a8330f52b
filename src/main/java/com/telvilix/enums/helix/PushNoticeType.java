package com.telvilix.enums.helix;

/**
 * Kinds of push notification the cloud keeps per device. The endpoint is the REST path of the
 * kind, and it is also stored as the notification's event_type, so it must end with the kind's
 * name (rows are matched with event_type LIKE '%cameras', '%chat' and so on).
 */
public enum PushNoticeType
{
	CAMERAS("events-notifications-cameras"),
	DOORBELLS("events-notifications-doorbells"),
	LOCKS("events-notifications-locks"),
	ZONES("events-notifications-zones"),
	CHATS("events-notifications-chat");

	private final String mEndpoint;

	PushNoticeType(String endpoint)
	{
		mEndpoint = endpoint;
	}

	public String getEndpoint()
	{
		return mEndpoint;
	}
}
