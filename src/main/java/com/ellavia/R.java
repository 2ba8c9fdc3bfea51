package com.ellavia;

public final class R {
    public static final class string {
        public static final int app_name=0x7f070017;

        public static final int wbgcLink=0x7f07006d;
    }
}
