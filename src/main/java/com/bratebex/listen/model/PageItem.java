/*
 * A single entry on a page, tagged with a PageItemType, that carries whichever content the
 * matching constructor fills in. That content can be a station, show, audible, block, text,
 * button, seasons, nested item list, video event(s), on-demand item or track. Every other field
 * keeps its default: null for references, 0 for counts and color, and full width for column. Code
 * that reads an item should pick the field to use from its type.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.model.search.SearchType;
import com.bratebex.listen.model.video.VideoEventItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An individual item within a page - a bit like a custom list item for each included item
 * Constructors cater for various types
 */
public class PageItem {
    /**
     * Column slots that page builders set on an item; values 0 and 1 place it in the left or right
     * half, and 2 spans both.
     */
    public static final int COLUMN_FULL_WIDTH = 2;
    public static final int COLUMN_LEFT = 0;
    public static final int COLUMN_RIGHT = 1;
    public PageItemType type;
    /**
     * Defaults to full width, so only the show/podcast-with-column constructor can place an item
     * in a half column.
     */
    public int column = COLUMN_FULL_WIDTH;
    /**
     * Stays null unless the nested-list constructor is used, so readers must null-check before
     * iterating.
     */
    public ArrayList<PageItem> highlightedItems = null;
    public StationListItem station;
    public ShowItem show;
    public AudibleItem audible;
    public BlockItem block;
    public String title;
    public SearchType searchType;
    public String buttonTitle;
    public ArrayList<Integer> seasonNumbers;
    public AudibleOnDemandItem onDemand;
    public TracklistItem track;
    public int noOfSubsciptions = 0;
    public int color = 0;

    //generic
    public PageItem(PageItemType type) {
        this.type = type;
    }

    public PageItem(PageItemType type, int noOfSubsciptions) {
        this.type = type;
        this.noOfSubsciptions = noOfSubsciptions;
    }

    //station
    public PageItem(PageItemType type, StationListItem station) {
        this.type = type;
        this.station = station;
    }

    //show
    public PageItem(PageItemType type, ShowItem show) {
        this.type = type;
        this.show = show;
    }

    //show / podcast (with column)
    public PageItem(PageItemType type, ShowItem show, int column) {
        this.type = type;
        this.show = show;
        this.column = column;
    }

    //audible
    public PageItem(PageItemType type, AudibleItem audible) {
        this.type = type;
        this.audible = audible;
    }

    //blocks
    public PageItem(PageItemType type, BlockItem block) {
        this.type = type;
        this.block = block;
    }

    //text
    public PageItem(PageItemType type, String title) {
        this.type = type;
        this.title = title;
    }

    //text with color
    public PageItem(PageItemType type, String title, int color) {
        this.type = type;
        this.title = title;
        this.color = color;
    }

    //text with SearchType
    public PageItem(PageItemType type, String title, SearchType searchType) {
        this.type = type;
        this.title = title;
        this.searchType = searchType;
    }

    //button
    public PageItem(PageItemType type, String title, String buttonTitle) {
        this.type = type;
        this.title = title;
        this.buttonTitle = buttonTitle;
    }

    //seasons
    public PageItem(PageItemType type, ArrayList<Integer> seasonNumbers) {
        this.type = type;
        this.seasonNumbers = seasonNumbers;
    }

    //highlighted items (category or List) or list of shows
    public PageItem(PageItemType type, ArrayList<PageItem> showItems, boolean inCategory) {
        this.type = type;
        this.highlightedItems = showItems;
    }

    //video event (item, or list)
    public PageItem(PageItemType type, VideoEventItem videoEventItem) {
        this.type = type;
        this.videoEventItem = videoEventItem;
    }
    public PageItem(PageItemType type, List<VideoEventItem> videoEventItems) {
        this.type = type;
        this.videoEventItems = videoEventItems;
    }
    /**
     * Field initializers run before any constructor body whatever their position in the class, so
     * the null default here cannot overwrite a list set by the constructor above.
     */
    public VideoEventItem videoEventItem;
    public List<VideoEventItem> videoEventItems = null;

    //onDemand
    public PageItem(PageItemType type, AudibleOnDemandItem onDemand) {
        this.type = type;
        this.onDemand = onDemand;
    }

    //track
    public PageItem(PageItemType type, TracklistItem track) {
        this.type = type;
        this.track = track;
    }

    @Override
    public String toString() {
        // Prints only the type name, so two items of the same type look identical in logs; type
        // must be non-null or name() throws.
        return "PageItemType{" +
                "type=" + type.name() +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PageItem pageItem = (PageItem) o;
        // Compares column, type, every content field except color, searchType and the video
        // fields, and also the subscription count; nested highlighted lists are compared element
        // by element through this same method.
        return column == pageItem.column &&
                type == pageItem.type &&
                Objects.equals(title, pageItem.title) &&
                Objects.equals(show, pageItem.show) &&
                Objects.equals(audible, pageItem.audible) &&
                Objects.equals(seasonNumbers, pageItem.seasonNumbers) &&
                Objects.equals(buttonTitle, pageItem.buttonTitle) &&
                Objects.equals(station, pageItem.station) &&
                Objects.equals(block, pageItem.block) &&
                Objects.equals(highlightedItems, pageItem.highlightedItems) &&
                Objects.equals(onDemand, pageItem.onDemand) &&
                Objects.equals(track, pageItem.track) &&
                noOfSubsciptions == pageItem.noOfSubsciptions;
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields that equals compares, so equal items always share a hash;
        // items differing only in track or subscription count collide but are still unequal.
        return Objects.hash(type, title, show, audible, seasonNumbers, buttonTitle, station, block, column, highlightedItems, onDemand);
    }
}
