/*
 * Decides which action a publication's button should offer, and builds the alert dialogs those
 * actions show. configure checks conditions in a fixed priority order and returns the first
 * PublicationActionState that matches. PublicationActionButtonConfigurator turns that state into
 * button text, style and handler. The dialog methods create alerts on the activity that
 * ApplicationManager reports as current but do not show them, so an activity must be current when
 * they are called.
 */
package com.brisanor.android.le.models;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brisanor.android.cmn.R;
import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.le.models.database.Publication;
import com.brisanor.android.le.models.database.PublicationDownloadState;
import com.brisanor.android.le.models.database.PurchaseType;
import com.brisanor.android.le.models.database.SubscriptionInterval;
import com.brisanor.android.le.stores.DeviceStore;
import com.brisanor.android.le.stores.SubscriptionStore;

public class PublicationActionConfigurator {

    /**
     * @param publication The publication.
     */
    public static PublicationActionState configure(final Publication publication) {
        // Download state comes before purchase state: a free publication that is FINISHED yields
        // FINISHED. Only publications in none of the four download states reach the free,
        // purchased, subscription and price checks, in that order.
        PublicationActionState state;

        if (publication.getDownloadStateEnum() == PublicationDownloadState.DELETING) {
            state = PublicationActionState.DELETING;
        } else if (publication.getDownloadStateEnum() == PublicationDownloadState.FINISHED) {
            state = PublicationActionState.FINISHED;
        } else if (publication.getDownloadStateEnum() == PublicationDownloadState.WAITING) {
            state = PublicationActionState.WAITING;
        } else if (publication.getDownloadStateEnum() == PublicationDownloadState.DOWNLOADING
                || publication.getDownloadStateEnum() == PublicationDownloadState.UNPACKING) {
            state = PublicationActionState.DOWNLOADING_OR_UNPACKING;
        } else if (publication.getIsFree()) {
            state = PublicationActionState.IS_FREE;
        } else if (publication.isPurchased()) {
            state = PublicationActionState.IS_PURCHASED;
        } else {
            // An active subscription interval covering the release date allows a download without
            // a purchase, so it is checked before any price.
            SubscriptionInterval activeInterval = SubscriptionStore.getInstance().getActiveSubscriptionIntervalForDate(publication.getReleaseDate());

            if (activeInterval != null) {
                state = PublicationActionState.DOWNLOAD_VIA_SUBSCRIPTIONS;
            } else {
                // The sandbox flag comes from the device that anyDevice returns. In both branches
                // a null price picks the unavailable variant.
                boolean isAnySandboxDevice = DeviceStore.getInstance().anyDevice().getIsSandbox();
                if (isAnySandboxDevice) {
                    state = publication.getPrice() != null ? PublicationActionState.IS_SANDBOX_WITH_PRICE : PublicationActionState.IS_SANDBOX_UNAVAILABLE_PRICE;
                } else {
                    state = publication.getPrice() != null ? PublicationActionState.NO_SANDBOX_WITH_PRICE : PublicationActionState.UNAVAILABLE_PRICE;
                }

            }
        }

        return state;
    }

    /**
     * @param publication The publication.
     * @return Alert message to confirm sandbox purchase.
     */
    public static AlertDialog priceUnavailableAlertSandboxForPublication(final Publication publication) {
        // The builder uses the current activity as its context, and the caller shows the returned
        // dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(ApplicationManager.getInstance().getCurrentActivity());
        builder.setTitle(R.string.Library_SandboxConfirmationAlert_Title);
        builder.setMessage(R.string.Library_AndroidSandboxIssueUnavailableConfirmationAlert_Body);
        builder.setPositiveButton(R.string.Library_SandboxConfirmationAlert_ContinueButton_Title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Continuing records the purchase as SANDBOX and then starts the download, with no
                // billing flow.
                publication.setPurchaseTypeEnum(PurchaseType.SANDBOX);
                publication.getDownloader().initiateDownload();
            }
        });
        builder.setNegativeButton(R.string.Global_Alert_CancelButton_Title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The dialog is not cancelable, so back or a tap outside cannot dismiss it; the user has
        // to pick a button.
        builder.setCancelable(false);

        return builder.create();
    }

    /**
     * @return Alert message offering a subscription for an unavailable publication.
     */
    public static AlertDialog priceUnavailableSubscribeAlertNonSandboxWithPublicationTitle(final String publicationTitle) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ApplicationManager.getInstance().getCurrentActivity());
        builder.setTitle(publicationTitle);
        builder.setMessage(R.string.Library_PublicationUnavailableSubscribeAlert_Body);
        builder.setPositiveButton(R.string.Library_NavigationBar_SubscribeButton_Title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(R.string.Global_Alert_CancelButton_Title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);

        return builder.create();
    }

    /**
     * @param publicationTitle Publication title.
     * @return Alert message informing that the publication is unavailable.
     */
    public static AlertDialog priceUnavailableAlertNonSandboxWithPublicationTitle(final String publicationTitle) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ApplicationManager.getInstance().getCurrentActivity());
        builder.setTitle(publicationTitle);
        builder.setMessage(R.string.Library_PublicationUnavailableAlert_Body);
        // This dialog keeps the builder's default cancelable setting. Its single button has no
        // listener, so closing it takes no further action.
        builder.setNegativeButton(sk.brisanor.android.debug.R.string.Global_Alert_OKButton_Title, null);

        return builder.create();
    }

    /**
     * @param publication The publication.
     * @return Alert message to confirm purchase.
     */
    public static AlertDialog sandboxPurchaseConfirmationAlertForPublication(final Publication publication) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ApplicationManager.getInstance().getCurrentActivity());
        builder.setTitle(R.string.Library_SandboxConfirmationAlert_Title);
        builder.setMessage(R.string.Library_SandboxConfirmationAlert_Body);
        builder.setPositiveButton(R.string.Library_SandboxConfirmationAlert_ContinueButton_Title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Gives the same result as the price-unavailable sandbox alert, purchase type
                // SANDBOX and then the download; only the message differs.
                publication.setPurchaseTypeEnum(PurchaseType.SANDBOX);
                publication.getDownloader().initiateDownload();
            }
        });
        builder.setNegativeButton(R.string.Global_Alert_CancelButton_Title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);

        return builder.create();
    }

    /**
     * The action states configure chooses from. PublicationActionButtonConfigurator has one case
     * for each, and the order listed here plays no part in the decision.
     */
    public enum PublicationActionState {
        DELETING,
        FINISHED,
        WAITING,
        DOWNLOADING_OR_UNPACKING,
        IS_FREE,
        IS_PURCHASED,
        DOWNLOAD_VIA_SUBSCRIPTIONS,
        IS_SANDBOX_WITH_PRICE,
        IS_SANDBOX_UNAVAILABLE_PRICE,
        NO_SANDBOX_WITH_PRICE,
        MARKET_SUBSCRIPTIONS_CLEAR_FOR_SALE,
        UNAVAILABLE_PRICE;

    }

}
