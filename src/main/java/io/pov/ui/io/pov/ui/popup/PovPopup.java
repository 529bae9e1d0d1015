package io.pov.ui.io.pov.ui.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import io.pov.data.Pov;
import io.pov.ui.PovCard;

/**
 * Shows one Pov in a PovCard (photo with like, comment and back) over the window; the card's back
 * button or Back closes it. The context must be a DefaultActivity, as PovCard needs.
 */
public class PovPopup {

    private Context context;
    private PopupWindow popup;
    private PovCard card;

    public PovPopup(Context context) {
        this.context = context;
    }

    public void show(View parent, Pov pov) {
        if (pov == null || parent == null) {
            return;
        }

        card = new PovCard(context);
        card.setPov(pov);
        card.setPovCardListeners(new PovCard.PovCardListeners() {
            @Override
            public void onCardShown() {
            }

            @Override
            public void onCardHidden() {
                dismiss();
            }
        });

        popup = new PopupWindow(card, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        popup.showAtLocation(parent.getRootView(), Gravity.CENTER, 0, 0);

        card.show();
    }

    private void dismiss() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }
}
