/*
 * Cancellation listener for a Play services Task. On cancel it passes the request task's this$0
 * and val$b, then its own flag and tag, then val$c, to the static a_2.a in that order.
 */
package com.obleno.obfuscated.s;

import com.google.android.gms.tasks.OnCanceledListener;

final class d implements OnCanceledListener {
    final boolean b;
    final a_2.d a;
    final String c;

    d(a_2.d requestTask, boolean flag, String tag) {
        this.a = requestTask;
        this.b = flag;
        this.c = tag;
    }

    @Override // com.google.android.gms.tasks.OnCanceledListener
    public final void onCanceled() {
        a_2.a(this.a.this$0, this.a.val$b, this.b, this.c, this.a.val$c);
    }
}
