/*
 * Sends every message to standard output. The level argument is ignored, and the logf variants
 * return System.out.
 */
package com.galnovan.idtv;

import java.io.PrintStream;

public class MWLog {
    
    public static PrintStream logf(int level, String format, Object... args) {
        return System.out.printf(format, args);
    }
    
    public static PrintStream logf(String format, Object... args) {
        return System.out.printf(format, args);
    }

    public static void log(int level, String msg) {
        System.out.println(msg);
    }
    
    public static void log(String msg) {
        System.out.println(msg);
    }

}
