/*
 * Concrete on-demand playback service that inherits every behavior from OnDemandService unchanged.
 */
package com.cyrolio.magicmyplayer;

import com.renvolia.framework.player.OnDemandService;

public class BauerOnDemandService extends OnDemandService {
}
