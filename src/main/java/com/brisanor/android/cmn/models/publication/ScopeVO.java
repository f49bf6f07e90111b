package com.brisanor.android.cmn.models.publication;

/**
 * Describes the extent something applies to: a single page, a page range, a category or the whole
 * project. Fields that a constructor does not set keep the defaults: -1 for the bounds and NONE's
 * name for the category title.
 */
public class ScopeVO {

    public Type type = Type.NONE;

    public int from = -1;

    public int to = -1;

    public String categoryTitle = Type.NONE.toString();

    public ScopeVO(Type type) {

        this.type = type;
    }

    public ScopeVO(Type type, int from, int to) {

        this.type = type;
        this.from = from;
        this.to = to;
    }

    public ScopeVO(Type type, String categoryTitle) {

        this.type = type;
        this.categoryTitle = categoryTitle;
    }

    /**
     * Matches the text without regard to case. For example, "Page Range" becomes `PAGE_RANGE`, and
     * any unmatched text becomes `NONE`. A null argument throws, because `equalsIgnoreCase` is
     * called on it.
     */
    public static Type valueOf(String type) {

        return type.equalsIgnoreCase("page") ? Type.PAGE : type.equalsIgnoreCase("page range") ? Type.PAGE_RANGE : type
                .equalsIgnoreCase("category") ? Type.CATEGORY : type.equalsIgnoreCase("project") ? Type.PROJECT : Type.NONE;
    }

    public enum Type {
        NONE, PAGE, PAGE_RANGE, CATEGORY, PROJECT
    }

}
