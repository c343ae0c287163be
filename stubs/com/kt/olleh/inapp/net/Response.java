package com.kt.olleh.inapp.net;

/** Stand-in for KT olleh's API response base (see KTInAppActivity). */
public class Response {
}
