/*
 * The plugin's log.
 */
package com.bytedance.zeus.utils;

public class ZeusLogger {
    public static void d(String msg) {
        System.out.println("[zeus] " + msg);
    }
}
