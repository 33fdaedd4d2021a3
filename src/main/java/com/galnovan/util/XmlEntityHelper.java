/*
 * Replaces the five XML built-in characters with entity references by matching each character
 * against builtin and copying the row of refs at the same index; other characters are copied
 * unchanged.
 */
package com.galnovan.util;

/**
 * XmlEntityHelper.java XMl实体引用转化
 */
public class XmlEntityHelper {
    static char[] builtin = {'\"', '&', '\'', '<', '>'};

    static char[][] refs = {
        {'&', 'q', 'u', 'o', 't', ';'},
        {'&', 'a', 'm', 'p', ';'},
        {'&', 'a', 'p', 'o', 's', ';'},
        {'&', 'l', 't', ';'},
        {'&', 'g', 't', ';'}
    };

    /**
     * 功能描述：
     * 将字符中的内建实体引用字符转换为实体引用，如&amp;
     */
    public static String entityReference(String src){
        char[] csrc = src.toCharArray();
        // Starts at twice the input length; the array grows below when a reference would not fit.
        char[] dstr = new char[csrc.length*2];
        int j=0;
        for(int i=0; i<csrc.length; i++){
            char[] ref = reference(csrc[i]);
            if(ref != null){
                // Grows when the reference plus all remaining input characters, counted at one
                // char each, exceed the free space, keeping the j characters written so far.
                if((ref.length + csrc.length -i) > (dstr.length-j)){
                    char[] tmp = new char[dstr.length + ref.length + csrc.length - i + j];
                    for(int k=0; k<j; k++){
                        tmp[k] = dstr[k];
                    }
                    dstr = tmp;
                }
                for(int k=0; k<ref.length; k++){
                    dstr[j++] = ref[k];
                }
            }else{
                dstr[j++] = csrc[i];
            }
        }
        // Only the first j characters hold output.
        return new String(dstr, 0, j);
    }

    static char[] reference(char c){
        for(int i=0; i<builtin.length; i++){
            if(c == builtin[i]){
                return refs[i];
            }
        }
        return null;
    }
}
