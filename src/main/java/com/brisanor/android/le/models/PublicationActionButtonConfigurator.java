/*
 * Applies the state chosen by PublicationActionConfigurator.configure to one action button,
 * setting its text, style and tap callback in each case. The callbacks either post a read event on
 * the default EventBus, cancel or start the publication's download, launch the billing flow, or
 * show one of the configurator's alerts. Every case reassigns the callback, and the hidden states
 * set it to null, so configuring a button again drops the previous state's action.
 */
package com.brisanor.android.le.models;

import com.brisanor.android.cmn.R;
import com.brisanor.android.le.biling.BillingStore;
import com.brisanor.android.le.events.PublicationReadEvent;
import com.brisanor.android.le.managers.AnalyticsManager;
import com.brisanor.android.le.models.database.Publication;
import com.brisanor.android.le.models.database.PurchaseType;
import com.brisanor.android.le.models.database.SubscriptionInterval;
import com.brisanor.android.le.models.database.SubscriptionType;
import com.brisanor.android.le.stores.SubscriptionStore;
import com.brisanor.android.le.ui.PublicationActionButton;

import de.greenrobot.event.EventBus;

public class PublicationActionButtonConfigurator {

    /**
     * configure
     *
     * @param button      PublicationActionButton
     * @param publication Publication
     */
    public static void configure(final PublicationActionButton button, final Publication publication) {
        // The state is worked out again from the publication's current download state, purchase
        // status, subscriptions and price on each call. Calling configure after any of these
        // change therefore refreshes the button.
        PublicationActionConfigurator.PublicationActionState msg = PublicationActionConfigurator.configure(publication);
        switch (msg) {
            // Deleting
            case DELETING:
                // Deleting and waiting publications get no visible action. The null callback means
                // no handler from an earlier state stays attached.
                button.setStyle(PublicationActionButton.Style.HIDDEN);
                button.tapCallback = null;
                break;
            // Finished
            case FINISHED:
                button.setText(R.string.Library_ReadButton_Title);
                button.setStyle(PublicationActionButton.Style.BLACK);
                button.tapCallback = new PublicationActionButton.TapCallback() {

                    @Override
                    public void onTapHandler() {
                        // The button only posts the event; opening the publication is left to
                        // whatever subscribes to PublicationReadEvent on the default bus.
                        PublicationReadEvent event = new PublicationReadEvent(publication);
                        EventBus.getDefault().post(event);
                    }
                };
                break;
            // Waiting
            case WAITING:
                button.setStyle(PublicationActionButton.Style.HIDDEN);
                button.tapCallback = null;
                break;
            // Downloading
            case DOWNLOADING_OR_UNPACKING:
                button.setText(R.string.Library_CancelDownloadButton_Title);
                button.setStyle(PublicationActionButton.Style.BLACK);
                button.tapCallback = new PublicationActionButton.TapCallback() {

                    @Override
                    public void onTapHandler() {
                        publication.getDownloader().cancelDownload();
                    }
                };
                break;
            // Free purchase
            case IS_FREE:
                button.setText(R.string.Library_BuyFreeButton_Title);
                button.setStyle(PublicationActionButton.Style.RED);
                button.tapCallback = new PublicationActionButton.TapCallback() {

                    @Override
                    public void onTapHandler() {
                        // The purchase type is set before initiateDownload, so it is already on
                        // the publication when the download starts. The purchased case below
                        // leaves the type unchanged.
                        publication.setPurchaseTypeEnum(PurchaseType.FREE);
                        publication.getDownloader().initiateDownload();
                    }
                };
                break;
            // Purchased
            case IS_PURCHASED:
                button.setText(R.string.Library_DownloadButton_Title);
                button.setStyle(PublicationActionButton.Style.BLACK);
                button.tapCallback = new PublicationActionButton.TapCallback() {

                    @Override
                    public void onTapHandler() {

                        publication.getDownloader().initiateDownload();
                    }
                };
                break;
            // Download via subscriptions
            case DOWNLOAD_VIA_SUBSCRIPTIONS:
                // Looked up once, when the button is configured, and captured by the callback.
                // configure returns this state only when the same lookup for the release date gave
                // a non-null interval.
                final SubscriptionInterval interval = SubscriptionStore.getInstance().getActiveSubscriptionIntervalForDate(publication.getReleaseDate());
                button.setText(R.string.Library_DownloadButton_Title);
                button.setStyle(PublicationActionButton.Style.BLACK);

                button.tapCallback = new PublicationActionButton.TapCallback() {
                    @Override
                    public void onTapHandler() {
                        // A print subscription maps to EXTERNAL_SUBSCRIPTION and any other
                        // subscription type to MARKET_SUBSCRIPTION. The type is recorded before
                        // the download starts.
                        boolean isPrintSubscription = interval.getSubscription().getTypeEnum() == SubscriptionType.PRINT;

                        publication.setPurchaseTypeEnum(isPrintSubscription ? PurchaseType.EXTERNAL_SUBSCRIPTION : PurchaseType.MARKET_SUBSCRIPTION);
                        publication.getDownloader().initiateDownload();
                    }
                };
                break;
            // Is sandbox with price
            case IS_SANDBOX_WITH_PRICE:
                button.setStyle(PublicationActionButton.Style.RED);
                // The buy title is built from the publication's price, which configure found to be
                // non-null for this state.
                button.setBuyTitleWithPrice(publication.getPrice());
                button.tapCallback = new PublicationActionButton.TapCallback() {

                    @Override
                    public void onTapHandler() {
                        // In sandbox the tap asks for confirmation first. The dialog's continue
                        // button marks the purchase as SANDBOX and starts the download.
                        PublicationActionConfigurator.sandboxPurchaseConfirmationAlertForPublication(publication).show();
                    }
                };
                break;
            // Is sandbox with unavailable price
            case IS_SANDBOX_UNAVAILABLE_PRICE:
                button.setStyle(PublicationActionButton.Style.RED);
                button.setText(R.string.Library_UnavailableButton_Title);
                button.tapCallback = new PublicationActionButton.TapCallback() {

                    @Override
                    public void onTapHandler() {
                        PublicationActionConfigurator.priceUnavailableAlertSandboxForPublication(publication).show();
                    }
                };
                break;
            // No sandbox with price
            case NO_SANDBOX_WITH_PRICE:
                button.setStyle(PublicationActionButton.Style.RED);
                button.setBuyTitleWithPrice(publication.getPrice());
                button.tapCallback = new PublicationActionButton.TapCallback() {

                    @Override
                    public void onTapHandler() {
                        // The download starts, and the purchase is logged to analytics, only after
                        // the billing flow reports success.
                        BillingStore.getInstance().launchPurchaseFlowForPublication(publication, new BillingStore.CompletionHandler() {
                            @Override
                            public void onSuccess() {
                                publication.getDownloader().initiateDownload();
                                AnalyticsManager.getInstance().logIssuePurchases(publication.getProductIdentifier(),
                                        publication.getName(), publication.getPrice());
                            }

                            // A failure changes nothing here, and the button keeps its buy action.
                            @Override
                            public void onFailure() {

                            }
                        });
                    }
                };
                break;
            // No sandbox with unavailable price and market subscriptions clear for sale
            case MARKET_SUBSCRIPTIONS_CLEAR_FOR_SALE:
                button.setStyle(PublicationActionButton.Style.BLACK);
                button.setText(R.string.Library_SoonButton_Title);
                button.tapCallback = new PublicationActionButton.TapCallback() {

                    @Override
                    public void onTapHandler() {
                        // This alert gets only the publication's name, unlike the sandbox alerts,
                        // which take the whole publication.
                        PublicationActionConfigurator.priceUnavailableSubscribeAlertNonSandboxWithPublicationTitle(publication.getName()).show();
                    }
                };
                break;
            // No sandbox with unavailable price
            case UNAVAILABLE_PRICE:
                button.setStyle(PublicationActionButton.Style.BLACK);
                button.setText(R.string.Library_UnavailableButton_Title);
                button.tapCallback = new PublicationActionButton.TapCallback() {

                    @Override
                    public void onTapHandler() {
                        // Shows an information alert with a single OK button; nothing on the
                        // publication changes.
                        PublicationActionConfigurator.priceUnavailableAlertNonSandboxWithPublicationTitle(publication.getName()).show();
                    }
                };
                break;
            default:
                // Don't do anything
        }
    }

}
