// Stand-in for the audio ad SDK's ad manager listener: a type only (ad service, not available here).
package com.ad.core.adBaseManager;

public interface AdBaseManagerListener {
}
