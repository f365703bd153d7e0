package com.renvolia.framework.utils;

import android.content.Intent;
import android.net.Uri;

/**
 * Turns a link that a web page hands back (mailto:, tel:, sms:, market: and others) into the
 * intent that acts on it; null when there is nothing to act on.
 */
public class URIManager {

    public static Intent actionURI(String uri, String subject, String text) {
        if (Utils.isEmpty(uri)) {
            return null;
        }
        Uri u = Uri.parse(uri.trim());
        String scheme = u.getScheme();
        if (scheme == null) {
            return null;
        }
        Intent intent;
        switch (scheme.toLowerCase()) {
            case "mailto":
                intent = new Intent(Intent.ACTION_SENDTO, u);
                if (subject != null) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                }
                if (text != null) {
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                }
                break;
            case "tel":
                intent = new Intent(Intent.ACTION_DIAL, u);
                break;
            case "sms":
            case "smsto":
                intent = new Intent(Intent.ACTION_SENDTO, u);
                if (text != null) {
                    intent.putExtra("sms_body", text);
                }
                break;
            default:
                intent = new Intent(Intent.ACTION_VIEW, u);
        }
        return intent;
    }
}
