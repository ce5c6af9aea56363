/*
 * Builds the site address from a protocol prefix and derives the version-check address from it.
 */
package com.pellator.lifelogger;

public class ServerInfo {
    public static final String PROTOCOL = "http://";
    public static final String URL_SITE = PROTOCOL + "app-host.example/lifelogger";
    public static final String URL_LATEST_VERSION = URL_SITE + "/version";
}
