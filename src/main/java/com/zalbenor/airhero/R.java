package com.zalbenor.airhero;

public final class R {

    private R() {
    }
}
