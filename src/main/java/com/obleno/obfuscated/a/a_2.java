/*
 * Declares three a() overloads: one with no arguments; one taking a URL and a Double start time
 * that reports a ResultIO of a string paired with a string-to-list map, or an Error, to its
 * callback; and one reporting a Boolean and a String to its callback.
 */
package com.obleno.obfuscated.a;

import com.ad.core.utils.phone.ResultIO;

import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public interface a_2 {
    void a();

    void a(String url, Double startTime, Function1<? super ResultIO<Pair<String, Map<String, List<String>>>, Error>, Unit> completionHandler);

    void a(String companion, com.ad.core.macro.a_2 userTokenHander, Function2<? super Boolean, ? super String, Unit> verificationHandler);
}
