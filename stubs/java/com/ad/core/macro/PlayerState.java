// Stand-in for the audio ad SDK's player states reported to ad servers: a type only (ad service, not available here).
package com.ad.core.macro;

public enum PlayerState {
}
