// Stand-in for the audio ad SDK's internal analytics part (obfuscated name): a type only (ad service, not available here).
package com.ad.core.analytics;

public interface b {
}
