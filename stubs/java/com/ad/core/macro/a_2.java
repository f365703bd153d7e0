// Stand-in for the audio ad SDK's internal macro handler (obfuscated name): a type only (ad service, not available here).
package com.ad.core.macro;

public interface a_2 {
}
