package com.cytavex.tools.requests;

public final class R {
    public static final class string {
        public static final int request_lib = 2131034130;
    }
}
