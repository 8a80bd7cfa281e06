/*
 * Stand-in for the support library's AppCompatImageView (an AAR whose classes need its own
 * resources): hands on to android-all's ImageView.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

public class AppCompatImageView extends ImageView {
    public AppCompatImageView(Context context) {
        super(context);
        Log.d("AppCompatImageView", "created as an ImageView");
    }
}
