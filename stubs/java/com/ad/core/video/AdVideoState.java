// Stand-in for the audio ad SDK's video ad display state: a type only (ad service, not available here).
package com.ad.core.video;

public enum AdVideoState {
}
