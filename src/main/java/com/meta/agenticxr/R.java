package com.meta.agenticxr;

public final class R {
    private R() {
        // No instances
    }
}
