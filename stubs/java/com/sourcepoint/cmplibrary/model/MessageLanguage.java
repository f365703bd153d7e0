// Stand-in for the Sourcepoint consent library's com.sourcepoint.cmplibrary.model.MessageLanguage.
package com.sourcepoint.cmplibrary.model;

public enum MessageLanguage {
    ENGLISH
}
