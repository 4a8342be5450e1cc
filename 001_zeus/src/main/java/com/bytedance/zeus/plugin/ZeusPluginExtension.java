/*
 * Plugin settings; baseModule names the root project's child module used as the host.
 */
package com.bytedance.zeus.plugin;

import com.bytedance.zeus.Constants;

/**
 * The plugin configs.
 */
public class ZeusPluginExtension {
    public String baseModule = Constants.fakeHostName;
}
