package com.telvilix.network.local.handlers;

/**
 * Base of the LAN response handlers of Helix-family panels. The handlers themselves are static.
 */
public class HelixResponse {

    HelixResponse() {
    }
}
