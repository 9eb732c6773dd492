/*
 * Holds the mod's version strings as constants; the private constructor stops instantiation.
 */
package com.velvelia.miaokatzecore;

public class Tags {

    public static final String VERSION = "v0.2.6";
    public static final String RELEASE_VERSION = "0.2.6";

    private Tags() {}
}
