package com.telvilix.content;

/**
 * A row that can be put in groups: its tags column holds the ids of its groups as a JSON array.
 */
public interface Taggable {

	String TAGS = "tags";
}
