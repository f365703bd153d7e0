package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the rows of a My list page: the listen later list starts with its sort row and is sorted
 * by the chosen order; continue listening keeps the order it is given.
 */
public class MyListPageManager {

    private final ListenMainApplication app;
    private Sort currentSort = Sort.ADDED;

    public MyListPageManager() {
        app = ListenMainApplication.getInstance();
    }

    public void setCurrentSort(Sort sort) {
        currentSort = sort;
    }

    public List<PageItem> getItems(ArrayList<AudibleOnDemandItem> audibles, boolean bookmarks) {
        List<PageItem> items = new ArrayList<>();
        if (audibles == null || audibles.isEmpty()) return items;

        ArrayList<AudibleOnDemandItem> sorted = new ArrayList<>(audibles);
        if (bookmarks) {
            Collections.sort(sorted, currentSort.getAudibleComparator());
            items.add(new PageItem(PageItemType.SORT, app.getLanguageString(currentSort.getLanguageStringName())));
        }
        for (AudibleOnDemandItem audible : sorted) {
            items.add(new PageItem(PageItemType.ON_DEMAND, audible));
        }
        return items;
    }
}
