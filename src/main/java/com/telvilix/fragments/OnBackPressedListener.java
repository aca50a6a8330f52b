package com.telvilix.fragments;

/**
 * A fragment that wants the back press first. Returns true when it consumed it.
 */
public interface OnBackPressedListener {
    boolean onBackPressed();
}
