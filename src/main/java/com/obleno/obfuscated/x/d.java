/*
 * Counterpart of b: when a Task<Void> succeeds, it walks the manager's e() list of weakly held
 * callbacks and calls b() on each one still reachable. It skips cleared references without any
 * error or removal.
 */
package com.obleno.obfuscated.x;

import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.tasks.OnSuccessListener;

import java.lang.ref.WeakReference;
import java.util.Iterator;

final class d<TResult> implements OnSuccessListener<Void> {
    final a_2 a;

    @Override // com.google.android.gms.tasks.OnSuccessListener
    public void onSuccess(Void result) {
        Iterator<WeakReference<a_2.b>> it = this.a.e().iterator();
        while (it.hasNext()) {
            a_2.b transitionCallback = it.next().get();
            if (transitionCallback != null) {
                transitionCallback.b();
            }
        }
    }

    d(a_2 manager, ActivityTransitionRequest request) {
        this.a = manager;
    }
}
