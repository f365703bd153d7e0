// Stand-in for the Sourcepoint consent library's com.sourcepoint.cmplibrary.model.PMTab: privacy manager tabs.
package com.sourcepoint.cmplibrary.model;

public enum PMTab {
    PURPOSES
}
