// Stand-in for the audio ad SDK's request runner (obfuscated name; ad service, not available here). The stand-in
// runs no request, so a cancelled one has nothing to hand on.
package com.obleno.obfuscated.s;

public class a_2 {

    /** Hands a request's end (owner, request, flag, tag, callback) back to its owner. */
    static void a(a_2 owner, Object request, boolean flag, String tag, Object callback) {
    }

    /** A running request: its owner and the request and callback it carries. */
    static class d {
        final a_2 this$0;
        final Object val$b;
        final Object val$c;

        d(a_2 owner, Object request, Object callback) {
            this.this$0 = owner;
            this.val$b = request;
            this.val$c = callback;
        }
    }
}
