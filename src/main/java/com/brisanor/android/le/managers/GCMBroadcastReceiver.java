/*
 * Handles incoming GCM intents: when the intent carries extras and is an ordinary message, a
 * non-empty "message" extra goes to ApplicationManager with LibraryActivity as the target class. A
 * "content-available" collapse key posts a ContentAvailableGCMEvent on the default EventBus. The
 * two checks are independent, so one message can trigger both. Every path then completes the
 * wakeful intent and reports RESULT_OK.
 */
package com.brisanor.android.le.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.le.LibraryActivity;
import com.brisanor.android.le.events.ContentAvailableGCMEvent;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.greenrobot.event.EventBus;

public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messageType = gcm.getMessageType(intent);
        // Missing or empty extras skip all handling, but control still reaches the completion
        // steps below.
        if (extras != null && !extras.isEmpty()) {

            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                String textMessage = extras.getString("message");
                if(textMessage != null && textMessage.length() > 0) {
                    handleReceivedTextMessage(textMessage, context);
                }
                String collapseKey = extras.getString("collapse_key");
                // This is not an else branch, so a message carrying both a text and this collapse
                // key runs both handlers.
                if(collapseKey != null && collapseKey.equals("content-available")) {
                    handleContentAvailableMessage(context);
                }
            } else {
                System.out.println("Unknown message type: "+ messageType);
            }
        }

        // Reached on every path, including empty extras and unknown message types.
        completeWakefulIntent(intent);
        setResultCode(Activity.RESULT_OK);
    }

    private void handleContentAvailableMessage(Context context) {
        EventBus.getDefault().post(new ContentAvailableGCMEvent(context));
    }

    private void handleReceivedTextMessage(String textMessage, Context context) {
        ApplicationManager.getInstance().handleReceivedTextMessage(textMessage, context, LibraryActivity.class);
    }
}
