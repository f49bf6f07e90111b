/*
 * Asks the server for the download URL of a publication and sends the proof that matches the
 * publication's purchase type. The constructor picks one branch by purchase type. FREE and SANDBOX
 * send only the type, store purchases send a stored billing receipt, and external types send the
 * user's credentials. Subscription types first find the subscription interval active at the
 * publication's release date. The reply goes to DownloadPathXMLParser, and getDownloadURL returns
 * the URL it parsed.
 */
package com.brisanor.android.le.network;

import com.brisanor.android.le.biling.BillingStore;
import com.brisanor.android.le.biling.models.BillingTransaction;
import com.brisanor.android.le.managers.authentication.AuthenticationManager;
import com.brisanor.android.le.models.database.Publication;
import com.brisanor.android.le.models.database.PurchaseType;
import com.brisanor.android.le.models.database.SubscriptionInterval;
import com.brisanor.android.le.stores.SubscriptionStore;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Request for obtaining the download URL of a publication, sending the purchase
 * proof matching the publication's purchase type
 */
public class PublicationDownloadPathNetworkRequest extends CoverpageNetworkRequest
{
    public PublicationDownloadPathNetworkRequest(Publication publication)
    {
        super(NetworkRequestMethod.POST, "Get_Purchased_Publication");

        PurchaseType purchaseType = publication.getPurchaseTypeEnum();
        // The record id is sent as a decimal string, so 42 becomes "42".
        this.setRequestParameter("project_id", Long.valueOf(publication.getRecordId()).toString());

        // A purchase type with no branch below sends no purchase_type, only project_id and the
        // common parameters.
        if(purchaseType == PurchaseType.FREE)
        {
            this.setRequestParameter("purchase_type", purchaseType.toString());
        }
        else if(purchaseType == PurchaseType.SANDBOX)
        {

            this.setRequestParameter("purchase_type", purchaseType.toString());
        }
        else if(purchaseType == PurchaseType.MARKET_NON_CONSUMABLE)
        {
            this.setRequestParameter("purchase_type", purchaseType.toString());

            // Uses the latest stored transaction for the publication's product identifier; its
            // receipt and signature are sent together.
            BillingTransaction tx = BillingStore.getInstance().getPersistenceProvider().getLatestTransactionForProductIdentifier(publication.getProductIdentifier());

            this.setRequestParameter("purchase_json", tx.getTransactionReceipt());
            this.setRequestParameter("purchase_signature", tx.getTransactionSignature());
        }
        else if(purchaseType == PurchaseType.SAMSUNG_NON_CONSUMABLE)
        {
            this.setRequestParameter("purchase_type", purchaseType.toString());
            BillingTransaction tx = BillingStore.getInstance().getPersistenceProvider().getLatestTransactionForProductIdentifier(publication.getProductIdentifier());

            this.setRequestParameter("purchase_json", tx.getTransactionReceipt());
            // For this type no signature is sent, and the transaction identifier is left out when
            // null.
            if(tx.getTransactionIdentifier() != null)
                this.setRequestParameter("transaction_identifier", tx.getTransactionIdentifier());
        }
        else if(purchaseType == PurchaseType.EXTERNAL_NON_CONSUMABLE)
        {
            this.setRequestParameter("purchase_type", purchaseType.toString());

            // External types carry the account username and password from AuthenticationManager
            // instead of a billing receipt.
            this.setRequestParameter("username", AuthenticationManager.getInstance().getUsername());
            this.setRequestParameter("password", AuthenticationManager.getInstance().getPassword());
        }
        else if(purchaseType == PurchaseType.EXTERNAL_SUBSCRIPTION)
        {
            this.setRequestParameter("purchase_type", PurchaseType.EXTERNAL_SUBSCRIPTION.toString());

            this.setRequestParameter("username", AuthenticationManager.getInstance().getUsername());
            this.setRequestParameter("password", AuthenticationManager.getInstance().getPassword());
        }
        else if(purchaseType == PurchaseType.MARKET_SUBSCRIPTION)
        {
            // Looks up the interval active at the release date, so an issue is matched to the
            // subscription that covered it; the interval's billing transaction identifier then
            // selects the receipt.
            SubscriptionInterval subscription = SubscriptionStore.getInstance().getActiveSubscriptionIntervalForDate(publication.getReleaseDate());

            this.setRequestParameter("purchase_type", PurchaseType.MARKET_SUBSCRIPTION.toString());

            BillingTransaction tx = BillingStore.getInstance().getPersistenceProvider().getTransactionWithIdentifier(subscription.getBillingTransactionIdentifier());
            this.setRequestParameter("purchase_json", tx.getTransactionReceipt());
            this.setRequestParameter("purchase_signature", tx.getTransactionSignature());
        }
        else if(purchaseType == PurchaseType.SAMSUNG_SUBSCRIPTION)
        {
            SubscriptionInterval subscription = SubscriptionStore.getInstance().getActiveSubscriptionIntervalForDate(publication.getReleaseDate());

            this.setRequestParameter("purchase_type", PurchaseType.SAMSUNG_SUBSCRIPTION.toString());

            // The same lookup as MARKET_SUBSCRIPTION, but it sends an optional transaction
            // identifier instead of a signature.
            BillingTransaction tx = BillingStore.getInstance().getPersistenceProvider().getTransactionWithIdentifier(subscription.getBillingTransactionIdentifier());
            this.setRequestParameter("purchase_json", tx.getTransactionReceipt());
            if(tx.getTransactionIdentifier() != null)
                this.setRequestParameter("transaction_identifier", tx.getTransactionIdentifier());
        }

        // Overrides the serializer set by the base constructor so the reply is parsed for the url
        // attribute.
        this.setResponseSerializer(new DownloadPathXMLParser());
    }

    /**
     * Parser for XML response containing the download URL
     */
    class DownloadPathXMLParser extends CoverpageXMLResponseSerializer
    {
        /**
         * Null until a response parses successfully, and it stays null when the url attribute
         * cannot form a URL.
         */
        private URL downloadURL;

        public URL getDownloadURL()
        {
            return downloadURL;
        }

        @Override
        public Error processResponse(String xmlResponse)
        {
            // Parse input - confirm that the xml response contais all required values
            Error e = super.processResponse(xmlResponse);
            if(e != null)
                return e;

            // The URL comes from the url attribute of the root element, not from element text.
            String downloadPath = super.xmlDocument.getDocumentElement().getAttribute("url");
            try
            {
                // A value that java.net.URL rejects, such as one without a protocol, returns an
                // error instead of a URL.
                this.downloadURL = new URL(downloadPath);
            } catch (MalformedURLException e1)
            {
                e1.printStackTrace();
                return new Error("Failed to create URL from response XML");
            }

            return null;
        }

        @Override
        public Object getSerializedResponse()
        {
            // Returns the URL itself, which lets the outer getDownloadURL cast the generic
            // response.
            return this.downloadURL;
        }
    }



    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Getters
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------


    public URL getDownloadURL()
    {
        // The cast holds because the constructor installs DownloadPathXMLParser; the result is
        // null before a successful parse.
        return (URL) this.getResponseSerializer().getSerializedResponse();
    }

}
