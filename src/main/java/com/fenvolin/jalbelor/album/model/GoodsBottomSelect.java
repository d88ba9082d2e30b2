/*
 * Holds one immutable entry of the goods sheet; a null or empty url hides that entry's link in
 * GoodsSheetSelectorDialog.
 */
package com.fenvolin.jalbelor.album.model;

/**
 * An entry of the goods bottom sheet: its title and an optional url that explains it.
 */
public class GoodsBottomSelect {
    public final String title;
    public final String url;

    public GoodsBottomSelect(String title, String url) {
        this.title = title;
        this.url = url;
    }
}
