/*
 * Concrete streaming service that inherits every behavior from StreamingService unchanged.
 */
package com.cyrolio.magicmyplayer;

import com.renvolia.framework.player.StreamingService;

public class BauerStreamingService extends StreamingService {
}
