/*
 * String constants: the default host module name and the name of the settings extension.
 */
package com.bytedance.zeus;

/**
 * Constants field in plugin.
 */
public class Constants {
    public static final String fakeHostName = "zeus-fake-host";
    public static final String ZEUS_PLUGIN_EXTENSION = "zeusOptions";
}
