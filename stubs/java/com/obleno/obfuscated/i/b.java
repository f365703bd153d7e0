// Stand-in for the audio ad SDK's ad item (obfuscated name): a type only (ad service, not available here).
package com.obleno.obfuscated.i;

public interface b {
}
