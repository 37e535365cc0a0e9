/*
 * Inflates a layout resource into a titleless dialog whose width, height, background and gravity
 * are fixed at construction, then shows it. A caller builds the helper, calls startDialog and
 * keeps the returned view to reach its child views. closeDialog and stopCancelDialog act on the
 * dialog that startDialog creates, so they need startDialog to run first.
 */
package ir.quaranor.zsl.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class SadeghDialog {
    private Context context;
    private Dialog dialog;
    /**
     * Constructors that omit these keep wrap-content sizing and centred gravity.
     */
    private int width = WindowManager.LayoutParams.WRAP_CONTENT, height = WindowManager.LayoutParams.WRAP_CONTENT, gravity = Gravity.CENTER;
    /**
     * Stays null unless one of the two longest constructors is used.
     */
    private Drawable drawable;
    int resource;

    public SadeghDialog(Context context, int resource) {
        this.context = context;
        this.resource = resource;
    }

    public SadeghDialog(Context context, int resource, int width, int height) {
        this.context = context;
        this.resource = resource;
        this.width = width;
        this.height = height;
    }

    public SadeghDialog(Context context, int resource, int width, int height, Drawable drawable) {
        this.context = context;
        this.resource = resource;
        this.width = width;
        this.height = height;
        this.drawable = drawable;

    }

    public SadeghDialog(Context context, int resource, int width, int height, Drawable drawable, int gravity) {
        this.context = context;
        this.resource = resource;
        this.width = width;
        this.height = height;
        this.drawable = drawable;
        this.gravity = gravity;
    }

    public View startDialog() {
        View view = LayoutInflater.from(context).inflate(resource, null);
        dialog = new Dialog(context);
        // Window features must be requested before content is set, so this precedes
        // setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(drawable);
        window.setLayout(width, height);
        window.setGravity(gravity);
        dialog.show();
        return view;
    }

    public void closeDialog() {
        dialog.cancel();
    }

    public void stopCancelDialog() {
        dialog.setCancelable(false);
    }
}
