/*
 * An IntentService whose constructor ignores its name argument and whose handler takes no action
 * on any intent.
 */
package com.rallenex.medicinereminder.service;

import android.app.IntentService;
import android.content.Intent;

public class NotificationsService extends IntentService {

    private int id;

    public NotificationsService(String name) {
        super("Notifications service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
