/*
 * Stand-in for the support library's NotificationCompat, which no registry serves at a version
 * with notification channels; it takes the place of support-v4 r7's older NotificationCompat.
 * Only the Builder members the app calls, handed on to android.app.Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder builder;

        /**
         * Passes straight to the framework's two-argument Notification.Builder, which exists only
         * from API 26, unlike the support class, whose builder also works on older levels.
         */
        public Builder(Context context, String channelId) {
            this.builder = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title) {
            this.builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            this.builder.setContentText(text);
            return this;
        }

        public Builder setCategory(String category) {
            this.builder.setCategory(category);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            this.builder.setSmallIcon(icon);
            return this;
        }

        public Builder setTicker(CharSequence tickerText) {
            this.builder.setTicker(tickerText);
            return this;
        }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            this.builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            this.builder.setOngoing(ongoing);
            return this;
        }

        public Builder setShowWhen(boolean show) {
            this.builder.setShowWhen(show);
            return this;
        }

        public Builder setProgress(int max, int progress, boolean indeterminate) {
            this.builder.setProgress(max, progress, indeterminate);
            return this;
        }

        public Notification build() {
            return this.builder.build();
        }
    }
}
