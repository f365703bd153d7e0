// Stand-in for the audio ad SDK's internal ad manager part (obfuscated name): a type only (ad service, not available here).
package com.ad.core.adBaseManager.internal;

public interface c {
}
