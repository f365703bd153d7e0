package com.bratebex.listen.model;

import com.renvolia.framework.model.okhttp3.Feed;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Asks whether an account exists for an e-mail address. The answer is an XML element
 * {@code <verify exists="yes|no"/>}; observers get a Boolean, or the exception when the answer
 * cannot be read.
 */
public class VerifyFeed extends Feed {

    @Override
    public void parseData(InputSource inputSource) {
        Object result;
        try {
            Document doc = builder.parse(inputSource);
            result = "yes".equalsIgnoreCase(doc.getDocumentElement().getAttribute("exists"));
        } catch (Exception e) {
            result = e;
        }
        setChanged();
        notifyObservers(result);
    }
}
