package com.torrotix.commons.util;

import java.util.Locale;

/**
 * Tells which operating system this JVM runs on.
 */
public final class OsUtil {

    /**
     * Operating system families, each with a platform name.
     */
    public enum Os {
        WINDOWS("windows"),
        MAC("macosx"),
        LINUX("linux"),
        SOLARIS("solaris"),
        UNKNOWN("unknown");

        private final String platformName;

        Os(String platformName) {
            this.platformName = platformName;
        }

        public String getPlatformName() {
            return platformName;
        }
    }

    private OsUtil() {
    }

    /**
     * The family of the system named by the {@code os.name} property.
     */
    public static Os getOs() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
        if (name.startsWith("windows")) {
            return Os.WINDOWS;
        }
        if (name.startsWith("mac")) {
            return Os.MAC;
        }
        if (name.startsWith("linux")) {
            return Os.LINUX;
        }
        if (name.startsWith("sunos") || name.startsWith("solaris")) {
            return Os.SOLARIS;
        }
        return Os.UNKNOWN;
    }
}
