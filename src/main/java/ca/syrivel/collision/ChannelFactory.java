/*
 * Wraps the Android NotificationChannel constructor, which needs API 26, into one static call with
 * id, name and importance.
 */
package ca.syrivel.collision;

import android.app.NotificationChannel;

public abstract class ChannelFactory {

    public static NotificationChannel create(String channelId, CharSequence name, int importance) {

        return new NotificationChannel(channelId, name, importance);
    }
}
