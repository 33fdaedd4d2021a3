/*
 * Static console logger that prefixes messages and filters them by one global level. A message
 * prints only when its level lies between ERROR and INFO and does not exceed the current level,
 * which starts at ERROR. logHex dumps bytes as two-digit hex, starting a new prefixed line every
 * sectionLength bytes.
 */
package com.galnovan.util;

public class TXLog {

    public static final int LOG_LEVEL_NONE = 0;
    public static final int LOG_LEVEL_ERROR = 1;    
    public static final int LOG_LEVEL_WARNING = 2;
    public static final int LOG_LEVEL_INFO = 3;
    
    private static int curLevel = LOG_LEVEL_ERROR;
    
    private static final int LOG_LEVEL_MIN = LOG_LEVEL_ERROR;
    private static final int LOG_LEVEL_MAX = LOG_LEVEL_INFO;
    
    private static final int LOG_HEX_SECTION_LENGTH = 16;
    
	private static final String msgPrefix = "###TAIXIN###>:";
    
    public static void setLogLevel(int level) {
        // NONE (0) is accepted here and silences all output, since every print path rejects levels
        // below ERROR; values outside 0..3 are ignored and the old level stays.
        if(level > LOG_LEVEL_MAX || level < LOG_LEVEL_NONE){
            return;
        }    
        curLevel = level;
    }
    
    public static void log(int level, String msg){
        if(level > LOG_LEVEL_MAX || level < LOG_LEVEL_MIN){
            return;
        }
        
        // For example, with curLevel WARNING (2), an INFO (3) message is dropped while an ERROR
        // (1) message prints.
        if(level > curLevel){
            return;
        }
        System.out.print(msgPrefix+msg);
    }
    
    public static void logln(int level, String msg){
        if(level > LOG_LEVEL_MAX || level < LOG_LEVEL_MIN){
            return;
        }
        
        if(level > curLevel){
            return;
        }
        System.out.println(msgPrefix+msg);
    }
    
    public static void logHex(int level, byte[] data, int len){
        logHex(level, data, len, LOG_HEX_SECTION_LENGTH);
    }
    
    public static void logHex(int level, byte[] data, int len, int sectionLength){
        
        if(level > LOG_LEVEL_MAX || level < LOG_LEVEL_MIN){
            return;
        }
        
        if(level > curLevel){
            return;
        }
        
        if(data == null){
            return;
        }
        
        System.out.println("\nHEX DATA:");        
        for(int i=0;i<len;i++){
        	// Break the line before each section boundary except the first; with sectionLength 16,
        	// indices 16, 32 and so on start new lines.
        	if(i%sectionLength == 0 && i != 0){
            	System.out.println();
            }
            if(i%sectionLength == 0){
                System.out.print(msgPrefix);
            }
            
            // Values 0..15 get a leading zero; negative bytes are masked to 0x80..0xff, which
            // already have two digits.
            if(data[i] < 0x10 && data[i] >= 0){
                System.out.print("0");
            }
            System.out.print(Integer.toHexString(data[i] & 0xff)+" ");
        }
		System.out.println("\nEND");
    }
}
