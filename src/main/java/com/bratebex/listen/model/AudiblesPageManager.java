/*
 * Builds the ordered rows of a show's episode page from a show and its feed. updateItems clears
 * and refills the one list that getItems hands out, so a caller holding that list sees the new
 * rows after each call. Rows follow a fixed order: header image, optional description, optional
 * sign-in prompt and season tabs. Then come a teaser block for non-premium users and the chosen
 * season's episodes, each followed by a divider, and a load-more button when the feed has another
 * page.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;

public class AudiblesPageManager {
	private ArrayList<PageItem> items;
	private ListenMainApplication app;
	
	public AudiblesPageManager() {
		items = new ArrayList<PageItem>();
		// The application singleton is taken once here and queried on every update for user state
		// and language strings.
		app = ListenMainApplication.getInstance();
	}
	
	public ArrayList<PageItem> getItems() {
		return items;
	}
	
	public void updateItems(final ShowItem showItem, final AudiblesFeed audiblesFeed, int currentSeason) {
		Log.d("AUD updateItems()");
		items.clear();

		Log.d("AUD PageItemType.IMAGE");
		items.add(new PageItem(PageItemType.IMAGE, showItem));

		if (showItem.getDescription() != null) {
			Log.d("AUD PageItemType.DESCRIPTION");
			items.add(new PageItem(PageItemType.DESCRIPTION, showItem));
		}
		
		// The sign-in prompt appears only when audio preview and login are both enabled, the user
		// is logged out and the show is not premium-only.
		if (app.isAudioPreviewEnabled() && app.isUserLogInEnabled() && !app.isUserLoggedIn() && !showItem.isPremiumOnly)
			items.add(new PageItem(PageItemType.SIGN_IN_BUTTON, app.getLanguageString("audibles_sign_in_button")));

		if(audiblesFeed.hasMultipleSeasons()) {
			Log.d("AUD PageItemType.SEASONS_TAB");
			Log.d("AUD seasons: " + audiblesFeed.getSeasonNumbers().toString());
			items.add(new PageItem(PageItemType.SEASONS_TAB, audiblesFeed.getSeasonNumbers()));
			items.add(new PageItem(PageItemType.DIVIDER));
		}

		// insert teaser(s) if any
		if (!app.isUserPremium()) {
			final ArrayList<AudibleItem> teasers = audiblesFeed.getAudiblesTeasers();
			if (teasers != null && teasers.size() > 0) {
				// The heading uses TITLE_NO_PADDING for logged-in users and TITLE otherwise.
				items.add(new PageItem((app.isUserLoggedIn() ? PageItemType.TITLE_NO_PADDING : PageItemType.TITLE), app.getLanguageString("audibles_teaser_episodes")));
				items.add(new PageItem(PageItemType.DIVIDER));

				for (AudibleItem audibleItem : teasers) {
					Log.d("AUD PageItemType.AUDIBLE");
					items.add(new PageItem(PageItemType.AUDIBLE, audibleItem));
					items.add(new PageItem(PageItemType.DIVIDER));
				}

				items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("audibles_all_episodes")));
			}
		}
		
		Log.d("AUD currentSeason: " + currentSeason);
		
		// currentSeason decides which episodes are listed; the teaser block above does not depend
		// on it.
		ArrayList<AudibleItem> audibles = audiblesFeed.getAudiblesBySeason(currentSeason);
		
		items.add(new PageItem(PageItemType.DIVIDER));
		
		for(AudibleItem audibleItem : audibles) {
			Log.d("AUD PageItemType.AUDIBLE");
			items.add(new PageItem(PageItemType.AUDIBLE, audibleItem));
			items.add(new PageItem(PageItemType.DIVIDER));
		}

		if(audiblesFeed.hasNextPage()) {
			items.add(new PageItem(PageItemType.LOAD_MORE_BUTTON, app.getLanguageString("audibles_load_more_button")));
		}
	}
}
