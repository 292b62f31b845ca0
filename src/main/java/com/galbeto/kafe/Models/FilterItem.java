package com.galbeto.kafe.Models;

/**
 * One selectable entry of a filter list: id is the base-data key sent to the server, name is the
 * label shown next to its check box.
 */
public class FilterItem {

    private String id;
    private String name;

    public FilterItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
