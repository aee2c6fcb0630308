package com.qihoo.socialize;

/**
 * A social platform's reply to a request.
 */
public class SocializeResponse {
}
