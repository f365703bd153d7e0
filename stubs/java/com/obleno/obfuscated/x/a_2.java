// Stand-in for the audio ad SDK's activity transition manager (obfuscated name; ad service, not available here):
// keeps the callbacks told when transition updates are switched on (a) and off (b).
package com.obleno.obfuscated.x;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class a_2 {

    public interface b {
        void a();

        void b();
    }

    private final List<WeakReference<b>> callbacks = new CopyOnWriteArrayList<>();

    Iterable<WeakReference<b>> e() {
        return callbacks;
    }
}
