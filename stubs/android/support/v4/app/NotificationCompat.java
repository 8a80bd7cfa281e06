/*
 * Stand-in for the support library's NotificationCompat (an AAR whose classes need its own
 * resources): its Builder hands on to android-all's Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;

public class NotificationCompat {
    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Notification build() {
            Notification notification = builder.build();
            // Unlike the support library, this stub logs every notification it builds.
            Log.d("NotificationCompat", "build " + notification);
            return notification;
        }
    }
}
