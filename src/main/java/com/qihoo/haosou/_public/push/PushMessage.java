/*
 * Three enums turn raw head values into constants, and each maps an unrecognised value to its
 * UNKNOWN constant instead of failing.
 */
package com.qihoo.haosou._public.push;

/** Values of the push message head. */
public class PushMessage {

    public enum version {
        VER_UNKNOWN, VER_ONE;

        /**
         * Only 1 maps to VER_ONE; any other number, including 0, gives VER_UNKNOWN.
         */
        public static version GetVersion(int ver) {
            return ver == 1 ? VER_ONE : VER_UNKNOWN;
        }
    }

    public enum module {
        MOD_UNKNOWN("unknown"), MOD_CONTROL("control"), MOD_MFLOAT("mfloat"), MOD_MNOTIFY("mnotify");

        private final String name;

        module(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Case-insensitive match on the wire name, so "MFloat" gives MOD_MFLOAT. A null name gives
         * MOD_UNKNOWN because equalsIgnoreCase returns false for null.
         */
        public static module GetModule(String name) {
            for (module m : values()) {
                if (m.name.equalsIgnoreCase(name)) {
                    return m;
                }
            }
            return MOD_UNKNOWN;
        }
    }

    public enum SEARCH_CTRL_MSG_TYPE {
        TYPE_UNKNOWN, TYPE_START_V5;

        /**
         * Type 1 is TYPE_START_V5; every other value is TYPE_UNKNOWN.
         */
        public static SEARCH_CTRL_MSG_TYPE GetMsgType(int type) {
            return type == 1 ? TYPE_START_V5 : TYPE_UNKNOWN;
        }
    }
}
