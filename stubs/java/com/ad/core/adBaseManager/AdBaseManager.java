// Stand-in for the audio ad SDK's ad break manager: a type in the stream manager's ad-break events (ad service, not available here).
package com.ad.core.adBaseManager;

public interface AdBaseManager {
}
