package eu.obrarix.data;

/**
 * Model class for magazine package item json data
 */
public class Item extends ItemBase {

    public static final String TYPE = "type";

    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
