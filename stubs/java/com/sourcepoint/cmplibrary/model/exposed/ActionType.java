// Stand-in for the Sourcepoint consent library's com.sourcepoint.cmplibrary.model.exposed.ActionType: what the user
// chose in a consent message. The stand-in shows no message, so it reports no action.
package com.sourcepoint.cmplibrary.model.exposed;

public enum ActionType {
}
