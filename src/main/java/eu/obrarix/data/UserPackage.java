package eu.obrarix.data;

import java.util.ArrayList;

/**
 * Model class for a package the user holds, with the user's subscriptions to it
 */
public class UserPackage extends ItemBase {

    /**
     * JSON key of the package's subscription array, read by UserPackagesRequest.
     */
    public static final String SUBSCRIPTIONS = "subscriptions";

    /**
     * Null until set. Parsing always sets a list, empty when the package has none.
     */
    private ArrayList<Subscription> subscriptions;

    public ArrayList<Subscription> getSubscriptions() {
        return subscriptions;
    }

    public void setSubscriptions(ArrayList<Subscription> subscriptions) {
        this.subscriptions = subscriptions;
    }
}
