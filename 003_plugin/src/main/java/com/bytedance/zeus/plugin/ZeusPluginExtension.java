/*
 * Holds the zeusOptions values the plugin reads after evaluation.
 */
package com.bytedance.zeus.plugin;

public class ZeusPluginExtension {
    // 指向宿主的模块名
    public String baseModule = "zeus-fake-host";

    // 宿主里面用的baselib名字
    public String baseLibName = "zeus";
}
