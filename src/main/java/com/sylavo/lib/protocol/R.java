package com.sylavo.lib.protocol;

public final class R {
    private R() {
    }
}
