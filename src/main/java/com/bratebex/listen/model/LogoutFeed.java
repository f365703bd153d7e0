/*
 * Sends a logout request with the current token, stores any authorization info the response
 * headers carry, and reads the XML reply. The name of the root element sets error or loggedOut,
 * and its message attribute sets popupMessage. Observers are notified with null and read these
 * public fields afterwards.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import java.io.IOException;

import okhttp3.Headers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LogoutFeed extends Feed {

    public LogoutFeed() {
        super();
    }

    /**
     * Set again on each parse and read by observers after notification.
     */
    public String popupMessage;
    public boolean error = false;
    public boolean loggedOut = false;

    @Override
    public void startFeed() {
        Log.d("AUTH startFeed() - LogoutFeed");
        // The header is refreshed on every start, and removed when there is no token, so a token
        // from an earlier start is not resent.
        String authorizationToken = ListenMainApplication.getInstance().getAuthorizationToken();
        if (authorizationToken != null) {
            Log.d("AUTH Adding Authorization header");
            replaceHeader("Authorization", authorizationToken);
        } else {
            Log.d("AUTH Deleting Authorization header");
            removeHeader("Authorization");
        }
        super.startFeed();
    }

    @Override
    public void handleHeaders(Headers extraHeaders) {
        Log.d("AUTH handleHeaders() - LogoutFeed");
        if (extraHeaders != null) {
            Log.d("AUTH headers: " + extraHeaders.names());
            String authorizationToken = null;
            String warning = null;
            long authorizationExpiry = 0;

            if (extraHeaders.get("X-Authorization") != null) {
                authorizationToken = extraHeaders.get("X-Authorization");
            }
            if (extraHeaders.get("X-Warning") != null) {
                warning = extraHeaders.get("X-Warning");
            }
            if (extraHeaders.get("X-Authorization-Expiry") != null) {
                try {
                    authorizationExpiry = Long.parseLong(extraHeaders.get("X-Authorization-Expiry"));
                } catch (Exception e) {
                    //
                }
            }

            ListenMainApplication.getInstance().setAuthorizationInfo(authorizationToken, warning, authorizationExpiry);
        }
    }

    @Override
    public void parseData(InputSource in) {
        try {
            Document doc = builder.parse(in);
            Element docElement = doc.getDocumentElement();

            // A root of <error> sets error, <logout> sets loggedOut, and any other root leaves
            // both false.
            error = (docElement.getNodeName().equalsIgnoreCase("error"));

            // Read whatever the root is, and cleared to null when absent so that an earlier
            // message does not linger.
            if (docElement.hasAttribute("message")) {
                popupMessage = docElement.getAttribute("message");
            } else {
                popupMessage = null;
            }

            loggedOut = (docElement.getNodeName().equalsIgnoreCase("logout"));

            NodeList docChildren = docElement.getChildNodes();

            for (int i = 0; i < docChildren.getLength(); ++i) {
                docChildren.item(i);
            }
            setChanged();
            // Feed is done
            notifyObservers(null);

        } catch (SAXException e) {
            // On a parse or IO error the fields may be partly set and observers are not notified.
            Log.e(e.getMessage());
        } catch (IOException e) {
            Log.e(e.getMessage());
        }
    }
}
