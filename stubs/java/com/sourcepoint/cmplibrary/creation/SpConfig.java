// Stand-in for the Sourcepoint consent library's configuration, built by SpConfigDataBuilder. The stand-in fetches
// no message, so it keeps none of the settings.
package com.sourcepoint.cmplibrary.creation;

public class SpConfig {
}
