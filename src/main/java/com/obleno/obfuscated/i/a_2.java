/*
 * Extends AdBaseManager with accessors for its player, nonce handler and helpers, and a(b), which
 * takes an ad item. The adapter is held only through a WeakReference, so callers of d() must check
 * get() for null.
 */
package com.obleno.obfuscated.i;

import com.ad.core.adBaseManager.AdBaseManager;
import com.ad.core.adBaseManager.AdBaseManagerAdapter;
import com.ad.core.adBaseManager.AdPlayer;
import com.ad.core.palSdk.PalNonceHandlerInterface;

import java.lang.ref.WeakReference;

public interface a_2 extends AdBaseManager {
    WeakReference<AdBaseManagerAdapter> d();
    AdPlayer a();
    com.ad.core.macro.a_2 c();
    PalNonceHandlerInterface b();
    com.ad.core.analytics.b g();
    com.ad.core.adBaseManager.internal.c e();
    Integer f();

    void a(b adItem);
}
