package com.obleno.obfuscated.y;

import java.util.List;

/**
 * Holds only the nested a_3 callback. Each of its seven methods receives the a_2 instance, and one
 * also gets an Object while another gets a List of strings.
 */
public interface a_2 {

    public interface a_3 {
        void a(a_2 instance);
        void a(a_2 instance, Object lastRawSnapshot);
        void a(a_2 instance, List<String> audioUrlStrings);
        void b(a_2 instance);
        void c(a_2 instance);
        void d(a_2 instance);
        void e(a_2 instance);
    }
}
