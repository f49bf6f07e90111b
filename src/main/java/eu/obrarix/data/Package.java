/*
 * Describes a magazine package: the ItemBase id and name, plus an approval date kept as text and a
 * list of Item entries.
 */
package eu.obrarix.data;

import java.util.ArrayList;

/**
 * Model class for magazine package json data
 */
public class Package extends ItemBase {

    public static final String APPROVED_DATE = "approved_date";
    public static final String ITEMS = "items";

    private String approvedDate;
    private ArrayList<Item> items;

    public String getApprovedDate() {
        return approvedDate;
    }

    public void setApprovedDate(String approvedDate) {
        this.approvedDate = approvedDate;
    }

    public ArrayList<Item> getItems() {
        return items;
    }

    /**
     * Stores the given list itself, not a copy, so later changes to that list show through
     * getItems.
     */
    public void setItems(ArrayList<Item> items) {
        this.items = items;
    }
}
