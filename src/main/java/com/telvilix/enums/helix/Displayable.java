package com.telvilix.enums.helix;

/**
 * A value with a display string.
 */
public interface Displayable
{
	int getStringResourceId();
}
