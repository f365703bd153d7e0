package com.obleno.obfuscated.i;

import com.ad.core.adBaseManager.AdEvent;

/**
 * An AdEvent that also exposes its ad, a java.lang.Error and the a_2 manager.
 */
public interface e extends AdEvent {
    b getAd();
    java.lang.Error a();
    a_2 b();
}
