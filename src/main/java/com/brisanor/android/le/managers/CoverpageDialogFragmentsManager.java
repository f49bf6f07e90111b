/*
 * Opens dialog fragments over whichever activity ApplicationManager reports as current, provided
 * it is an ActionBarActivity; otherwise every show method does nothing. Each show method builds
 * its fragment, then fetches the activity and its support FragmentManager, and fetching the
 * manager first pops the top back-stack entry. Large layouts get a modal dialog; smaller ones get
 * a full-screen replacement of the content view pushed onto the back stack.
 */
package com.brisanor.android.le.managers;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.le.models.database.Publication;
import com.brisanor.android.le.stores.SubscriptionStore;
import com.brisanor.android.le.ui.FeedbackDialogFragment;
import com.brisanor.android.le.ui.InfoScreenDialogFragment;
import com.brisanor.android.le.ui.PreviewDialogFragment;
import com.brisanor.android.le.ui.SubscriptionDialogFragment;

/**
 * place to centralize all operations with dialog views
 */
public class CoverpageDialogFragmentsManager {

    /**
     * show modal info screen
     */
    public static void showInfoScreen() {
        final InfoScreenDialogFragment infoScreenDialogFragment = new InfoScreenDialogFragment();
        showSupportDialogFragment(getSupportActivity(), getSupportFragmentManager(),
                infoScreenDialogFragment);
    }


    public static void showFeedback() {
        FeedbackDialogFragment feedbackFragment = new FeedbackDialogFragment();
        showSupportDialogFragment(getSupportActivity(),
                getSupportFragmentManager(), feedbackFragment);
    }

    public static void showPreview(Publication publication) {
        PreviewDialogFragment prevFragment = new PreviewDialogFragment();
        Bundle args = new Bundle();
        // The preview fragment receives only the product identifier, so publication must be
        // non-null here.
        args.putString("extra_publication_identifier",
                publication.getProductIdentifier());
        prevFragment.setArguments(args);
        showSupportDialogFragment(getSupportActivity(),
                getSupportFragmentManager(), prevFragment);
    }


    public static void showSubscriptionFragment(Bundle schemaBundle) {

        // The schema bundle goes to the fragment's constructor, not to setArguments.
        final SubscriptionDialogFragment subDialogFragment = new SubscriptionDialogFragment(schemaBundle);
        showSupportDialogFragment(getSupportActivity(), getSupportFragmentManager(), subDialogFragment);
    }

    /***********
     * utility functions
     **********/
    public static boolean hasSubscriptionsForSale() {
        // True when the subscription store counts at least one market subscription cleared for
        // sale.
        return SubscriptionStore.getInstance()
                .getCountOfMarketSubscriptionsClearedForSale() > 0;
    }


    private static FragmentManager getSupportFragmentManager() {
        final ActionBarActivity supportActivity = getSupportActivity();
        if (supportActivity == null) {
            return null;
        }
        final FragmentManager fm = supportActivity
                .getSupportFragmentManager();
        // Runs on every show call because arguments are evaluated before
        // showSupportDialogFragment, so the top back-stack entry, such as one added by an earlier
        // small-screen show, is removed before the new fragment is added.
        fm.popBackStackImmediate();
        return fm;
    }

    /**
     * Returns null when there is no current activity or it is not an ActionBarActivity; the
     * fragment manager helper then also returns null.
     */
    private static ActionBarActivity getSupportActivity() {
        if (ApplicationManager.getInstance()
                .getCurrentActivity() == null
                || !(ApplicationManager.getInstance()
                .getCurrentActivity() instanceof ActionBarActivity)) {
            return null;
        }
        return (ActionBarActivity) ApplicationManager.getInstance()
                .getCurrentActivity();
    }

    private static void showSupportDialogFragment(
            ActionBarActivity supportActivity, FragmentManager fm,
            DialogFragment dialogFragment) {
        if (supportActivity == null) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();

        // The flag is looked up by name in the app's package; if no such bool resource exists, the
        // id is 0 and getBoolean throws Resources.NotFoundException.
        final int resource = supportActivity.getResources().getIdentifier(
                "is_large_layout", "bool", supportActivity.getPackageName());
        if (supportActivity.getResources().getBoolean(resource)) {
            // for larger screens we show modal dialog
            dialogFragment.show(fm, "dialog");
        } else {
            // Small screens: the fragment replaces everything in android.R.id.content with an open
            // transition, and the back-stack entry lets Back or the next show call remove it.
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft
                    .replace(android.R.id.content, dialogFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }


}
