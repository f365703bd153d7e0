// Stand-in for the audio ad SDK's remote SDK configuration: a type only (ad service, not available here).
package com.obleno.core.zc.model;

public class ZCConfig {
}
