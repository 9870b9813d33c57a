package com.talvanor.intercom;

public final class R {
    private R() {

    }
}
