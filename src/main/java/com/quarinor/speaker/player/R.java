package com.quarinor.speaker.player;

public final class R {


    /**
     * Attribute declarations.
     *
     * <p>Contains no meaningful values.
     */
    public static final class attr {
    }


    public static final class mipmap {


        public static final int ic_launcher = 0x7f020000;


        public static final int ic_launcher_round = 0x7f020001;
    }


    public static final class string {

        /** String resource representing the application name. */

        public static final int app_name = 0x7f030000;


        public static final int can_not_find_version_name = 0x7f030001;
    }
}
