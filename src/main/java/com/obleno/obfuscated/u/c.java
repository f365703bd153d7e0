package com.obleno.obfuscated.u;

import com.obleno.core.zc.model.ZCConfig;

/**
 * Callback that receives a ZCConfig together with its a_2 state, either INITIALIZED or UPDATED.
 */
public interface c {
    void a(ZCConfig zcConfig, a_2 configState);
}
