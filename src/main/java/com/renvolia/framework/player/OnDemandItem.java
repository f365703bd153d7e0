package com.renvolia.framework.player;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One on-demand item (an episode or clip) of a playlist: its id, high and low quality URLs, texts and
 * what a cast receiver is sent.
 */
public class OnDemandItem implements Serializable {

    public String id;
    public String title;
    public String description;
    public String hqUrl;
    public String lqUrl;
    public String mimeType;
    public String imageUrl;
    public String remoteUrlForChromecast;
    public transient JSONObject chromecastCustomData;
    public HashMap<String, String> chromecastCustomMetadata;

    public OnDemandItem() {
    }

    public OnDemandItem(String id, String hqUrl, String lqUrl, String title, String description) {
        this.id = id;
        this.hqUrl = hqUrl;
        this.lqUrl = lqUrl;
        this.title = title;
        this.description = description;
    }

    @Override
    public String toString() {
        return "OnDemandItem{id=" + id + ", title=" + title + ", hqUrl=" + hqUrl + "}";
    }
}
