package com.beldevio.main;

/**
 * Base of the list item classes: holds the item's id.
 */
public class Arraylist {
    private String id;

    public Arraylist(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
