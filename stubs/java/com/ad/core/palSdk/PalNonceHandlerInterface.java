// Stand-in for the audio ad SDK's nonce handler: a type only (ad service, not available here).
package com.ad.core.palSdk;

public interface PalNonceHandlerInterface {
}
