/*
 * Shared base for Issue, Item and Package, giving each a boxed Long id and a String name, both
 * null until set.
 */
package eu.obrarix.data;

/**
 * Model class
 * Contains value for json fields
 */
public class ItemBase {

    public static final String ID = "id";
    public static final String NAME = "name";

    private Long id;
    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
