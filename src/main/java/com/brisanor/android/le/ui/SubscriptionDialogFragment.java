/*
 * Shows a subscription status dialog. When no subscription interval is active for the current
 * date, it lists every market subscription cleared for sale, each with a price button. If a schema
 * bundle was passed in, it may also start the purchase flow at once for the subscription whose
 * product identifier matches the bundle's id. Price buttons and that automatic match both go
 * through launchPurchaseFlowForSubscription, which logs a successful purchase to analytics. The
 * back key, the close button and onDestroyView all end in close, which dismisses the dialog or
 * pops the back stack and then posts a SubscriptionDialogEvent on the default EventBus.
 */
package com.brisanor.android.le.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisanor.android.le.biling.BillingStore;
import com.brisanor.android.le.events.SubscriptionDialogEvent;
import com.brisanor.android.le.managers.AnalyticsManager;
import com.brisanor.android.le.models.database.Price;
import com.brisanor.android.le.models.database.Subscription;
import com.brisanor.android.le.models.database.SubscriptionInterval;
import com.brisanor.android.le.stores.SubscriptionStore;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import sk.brisanor.android.debug.R;

public class SubscriptionDialogFragment extends DialogFragment {

    /**
     * Read only in onCreateView, and only when no interval is active; a null bundle skips the
     * automatic purchase entirely.
     */
    private final Bundle mSchemaBundle;
    /**
     * Set to true once close has run from the back key or the close button, so the later
     * onDestroyView does not close again and the event is posted once for that closing; it is
     * never reset.
     */
    private boolean isPreventBackButton = false;

    public SubscriptionDialogFragment(Bundle bundle) {
        mSchemaBundle = bundle;
    }

    /**
     * The framework re-creates the fragment with this after a rotation or a process restore; the
     * schema's purchase is not started a second time then.
     */
    public SubscriptionDialogFragment() {
        this(null);
    }


    @Override
    public void onStart() {
        super.onStart();
        // The dialog window exists by onStart, so its layout can be sized here; on an embedded
        // fragment getDialog is null and nothing is resized.
        setDialogSize(getResources().getDimensionPixelSize(R.dimen.dialog_default_width), getResources().getDimensionPixelSize(R.dimen.dialog_default_height));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //Custom dialog background
        if(getDialog() != null)
            getDialog().getWindow().setBackgroundDrawableResource(R.drawable.white_dialog_background );
    }

    @Override
    public void onDestroyView() {
        // Reached on any teardown not started by the back key or close button, such as a
        // back-stack pop or a rotation, so listeners still get the event then.
        if (!isPreventBackButton)
            close(true); //dismiss dialog and post the close event
        super.onDestroyView();
    }

    //Close the dialog on back button release
    private DialogInterface.OnKeyListener dialogOnKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if ((keyCode == android.view.KeyEvent.KEYCODE_BACK)) {
                // Acting only on an uncancelled ACTION_UP closes once per press; returning true
                // consumes it so the Dialog's own back handling does not cancel it as well.
                if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    isPreventBackButton = true;
                    close(true);
                    return true;
                }
            }
            return false;
        }
    };

    private View.OnClickListener closeButton_onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The flag is set before close because dismissing tears the view down, and
            // onDestroyView must then skip its own close.
            isPreventBackButton = true;
            close(true);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the DialogFragment places the returned view itself.
        final View dialogContentView =  inflater.inflate(R.layout.subscription_dialog_layout, container, false);



        // Without the is_large_layout flag the host's action bar is hidden, through
        // getSupportActionBar for an ActionBarActivity and the platform action bar otherwise.
        if(!getResources().getBoolean(com.brisanor.android.cmn.R.bool.is_large_layout)) {
            //On small devices hide actionBar
            if(getActivity() instanceof ActionBarActivity) {
                ((ActionBarActivity) getActivity()).getSupportActionBar().hide();
            }
            else
                getActivity().getActionBar().hide();

            //make white background duplicate
            dialogContentView.setBackgroundResource(R.drawable.white_dialog_background);
        }

        RelativeLayout closeButton = (RelativeLayout) dialogContentView.findViewById(R.id.close_button);
        closeButton.setOnClickListener(closeButton_onClickListener);



        LinearLayout contentGroup = (LinearLayout) dialogContentView.findViewById(R.id.content_group);

        //check subscription status
        TextView subscriptionInfoText = (TextView) dialogContentView.findViewById(R.id.subscription_info_text_view);
        // An active interval for now means only the status text is shown, with no items and no
        // automatic purchase.
        SubscriptionInterval activeInterval = SubscriptionStore.getInstance().getActiveSubscriptionIntervalForDate(new Date());
        if(activeInterval != null) {
            subscriptionInfoText.setText(getResources().getString(com.brisanor.android.cmn.R.string.SubscriptionStatus_ActivePrintSubscription_Text));
        }
        else {
            subscriptionInfoText.setText(getResources().getString(com.brisanor.android.cmn.R.string.SubscriptionStatus_NoActiveSubscription_Text));
            populateSubscriptionItems(contentGroup);

            if (mSchemaBundle != null)
            {
                List<Subscription> subs = SubscriptionStore.getInstance().getMarketSubscriptionsClearedForSale();

                // The id is matched case-insensitively against each cleared subscription's product
                // identifier; only the first match launches a purchase, and the break stops the
                // search there.
                String subId = mSchemaBundle.getString("extra_schema_subscription_id", "");

                for (Subscription subscription : subs)
                {
                    if (subId.equalsIgnoreCase(subscription.getProductIdentifier()))
                    {
                        launchPurchaseFlowForSubscription(subscription);
                        break;
                    }
                }
            }
        }

        return dialogContentView;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // FEATURE_NO_TITLE has to be requested before content is set, which the DialogFragment
        // does later with the view from onCreateView.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        //Do not add title bar
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With outside touches disabled, the dialog closes only through the back key, the close
        // button or teardown, and each of those paths posts the event.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(dialogOnKeyListener);

        return dialog;
    }




    /**
     * Uses the pattern from the system DATE_FORMAT setting when it is set; an empty or missing
     * setting falls back to the medium date format for the application context.
     */
    protected DateFormat getDateFormat() {
        //use the date format from system settings, fall back to the medium date format
        String dateFormatString = Settings.System.getString(getActivity().getContentResolver(), Settings.System.DATE_FORMAT);

        DateFormat dateFormat = null;
        if (TextUtils.isEmpty(dateFormatString))
            dateFormat = android.text.format.DateFormat.getMediumDateFormat(getActivity().getApplicationContext());
        else
            dateFormat = new SimpleDateFormat(dateFormatString);

        return dateFormat;
    }

    /**
     * Appends one row per subscription in list order; a null list adds no rows.
     */
    protected void populateSubscriptionItems(LinearLayout parent) {
        List<Subscription> subscriptions = SubscriptionStore.getInstance().getMarketSubscriptionsClearedForSale();

        if (subscriptions != null)
        {
            for (final Subscription subscription: subscriptions)
            {
                populateSubscriptionItem(subscription, parent);
            }
        }
    }

    /**
     * The row is inflated without a parent and then appended to parent; its label comes from
     * getSubscriptionType.
     */
    protected void populateSubscriptionItem(final Subscription subscription, LinearLayout parent) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View subscriptionItemView = inflater.inflate(R.layout.subscription_item_layout, null);

        TextView textSubscription = (TextView) subscriptionItemView.findViewById(R.id.subscriptionDateText);

        textSubscription.setText(getSubscriptionType(subscription));

        Button buttonSubscription = (Button) subscriptionItemView.findViewById(R.id.subscriptionButton);

        Price price = subscription.getPrice();
        // Without a price the button shows the unavailable title and gets no click listener, so
        // that subscription cannot be bought from here.
        if (price != null)
        {
            buttonSubscription.setText(price.getValue());

            buttonSubscription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchPurchaseFlowForSubscription(subscription);
                }
            });
        }
        else
           buttonSubscription.setText(getResources().getString(com.brisanor.android.cmn.R.string.Library_UnavailableButton_Title));

        parent.addView(subscriptionItemView);
    }

    private String getSubscriptionType(Subscription subscription)
    {
        // For a type enum whose toString is X, the string resource SubscriptionNameX is looked up
        // in the activity's package; getIdentifier returns 0 when it does not exist, and
        // getString(0) then throws Resources.NotFoundException.
        String resName = "SubscriptionName" + subscription.getTypeEnum().toString();
        int resourceId = getResources().getIdentifier(resName, "string", getActivity().getPackageName());
        return getResources().getString(resourceId);
    }

    private void launchPurchaseFlowForSubscription(final Subscription subscription)
    {
        // On success the title name, the type label and the price are logged; a failure does
        // nothing, and in both cases the dialog stays open.
        BillingStore.getInstance().launchPurchaseFlowForSubscription(subscription, new BillingStore.CompletionHandler() {
            @Override
            public void onSuccess() {
                AnalyticsManager.getInstance().logSubscriptionPurchase(subscription.getTitle().getName(), getSubscriptionType(subscription), subscription.getPrice());
            }

            @Override
            public void onFailure() {

            }
        });
    }

    protected void setDialogSize(int width, int height) {
        if (getDialog() != null)
            getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.dialog_default_width), getResources().getDimensionPixelSize(R.dimen.dialog_default_height));
    }

    /**
     * A dialog is dismissed. When shown as an embedded fragment there is no dialog, so the back
     * stack is popped at once instead, while the fragment is resumed; from onDestroyView (a pop,
     * a rotation) it is already being removed.
     */
    protected void close(boolean dispatchEvent) {
        if(getDialog() != null)
            getDialog().dismiss();
        else if (isResumed())
        {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager.popBackStackImmediate();
        }

        // The event is posted whichever branch ran, even when there was neither a dialog to
        // dismiss nor a resumed fragment to pop.
        if (dispatchEvent)
            EventBus.getDefault().post(new SubscriptionDialogEvent());
    }
}
