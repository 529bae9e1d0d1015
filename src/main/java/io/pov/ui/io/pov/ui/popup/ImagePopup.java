package io.pov.ui.io.pov.ui.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows one picture (a large avatar) over the whole window; a tap anywhere closes it.
 */
public class ImagePopup {

    private Context context;
    private PopupWindow popup;

    public ImagePopup(Context context) {
        this.context = context;
    }

    /**
     * The anchor only gives the window to show over. A null url shows nothing.
     */
    public void show(View anchor, String url) {
        if (url == null || anchor == null) {
            return;
        }

        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        popup = new PopupWindow(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // A background lets a touch outside or Back close the popup.
        popup.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        popup.setOutsideTouchable(true);
        popup.showAtLocation(anchor.getRootView(), Gravity.CENTER, 0, 0);

        ImageLoader.getInstance().displayImage(url, image);
    }

    private void dismiss() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }
}
