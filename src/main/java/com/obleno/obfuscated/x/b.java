/*
 * Success listener for a Task<Void> that walks the manager's e() list and calls a() on each
 * registered transition callback. The callbacks are held in WeakReferences, so any that have
 * already been collected are skipped and not called.
 */
package com.obleno.obfuscated.x;

import com.google.android.gms.tasks.OnSuccessListener;

import java.lang.ref.WeakReference;
import java.util.Iterator;

final class b<TResult> implements OnSuccessListener<Void> {
    final a_2 a;

    @Override // com.google.android.gms.tasks.OnSuccessListener
    public void onSuccess(Void result) {
        Iterator<WeakReference<a_2.b>> it = this.a.e().iterator();
        while (it.hasNext()) {
            a_2.b transitionCallback = it.next().get();
            if (transitionCallback != null) {
                transitionCallback.a();
            }
        }
    }

    b(a_2 manager) {
        this.a = manager;
    }
}
