package com.telvilix.enums.helix;

/**
 * A kind of scene trigger, condition or action that the scene pickers list. The JSON string is
 * the type stored in the scene tables and sent to the panel; the member filter names the
 * capability the panel must have for the kind to be offered.
 */
public interface SceneMember
{
	String getJsonString();

	int getStringId();

	int getIconId();

	SceneMemberFilter getMemberFilter();
}
