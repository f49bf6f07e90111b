/*
 * Posts a push registration id under action Register_For_Gcm_Notifications, along with the common
 * device parameters the base constructor adds.
 */
package com.brisanor.android.le.network;

/**
 * Request for registering for GCM notifications
 */
public class RegisterForGCMNotificationsNetworkRequest extends CoverpageNetworkRequest
{
    public RegisterForGCMNotificationsNetworkRequest(String registrationId)
    {
        super(NetworkRequestMethod.POST, "Register_For_Gcm_Notifications");

        this.setRequestParameter("registration_id", registrationId);
    }
}
