// Stand-in for Firebase Cloud Messaging's service base class: no messaging backend or Play services
// exist here. The host delivers a token or a message by calling onNewToken or onMessageReceived, as
// the platform does.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    /**
     * Binding gives null here, while the Firebase class returns a binder of its own.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
