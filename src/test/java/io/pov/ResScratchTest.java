package io.pov;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResScratchTest {
    @Test
    public void inflate() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).create().get();
        a.setTheme(R.style.Theme_Pov);
        LayoutInflater inf = LayoutInflater.from(a);
        StringBuilder errs = new StringBuilder();
        String[] plain = {"activity_login", "activity_friends", "activity_main", "activity_onboarding", "view_comment_dialog", "view_cheat_sheet",
            "sharing_dialog_item", "view_contacts_group_row_dark", "view_contacts_group_row_light", "view_capture_extras_button",
            "view_end_of_feed", "pull_to_refresh_footer_original", "view_friend_invite_row", "view_friend_request_row",
            "view_notifications_row", "view_requesters_row", "activity_friend_selector", "fragment_feed", "view_contacts_list"};
        for (String n : plain) {
            try {
                System.out.println("L " + n); inf.inflate(R.layout.class.getField(n).getInt(null), new FrameLayout(a), false);
            } catch (Throwable t) { errs.append(n).append(": ").append(t).append('\n'); }
        }
        for (String n : new String[]{"button_progress", "view_upload_bar"}) {
            try { inf.inflate(R.layout.class.getField(n).getInt(null), new FrameLayout(a), true); }
            catch (Throwable t) { errs.append(n).append(": ").append(t).append('\n'); }
        }
        for (Field f : R.drawable.class.getFields()) {
            if (f.getName().startsWith("abs__") || f.getName().startsWith("com_facebook") || f.getName().startsWith("vpi__")) continue;
            try { if (a.getResources().getDrawable(f.getInt(null), a.getTheme()) == null) errs.append("null ").append(f.getName()); }
            catch (Throwable t) { errs.append(f.getName()).append(": ").append(t).append('\n'); }
        }
        a.getResources().getDrawable(R.anim.capture_countdown, a.getTheme());
        a.getResources().getColorStateList(R.color.button_orange_text, a.getTheme());
        a.getResources().openRawResource(0x7f050000).close();
        android.view.animation.AnimationUtils.loadAnimation(a, R.anim.slide_in_top);
        System.out.println("ERRS:\n" + errs);
        if (errs.length() > 0) throw new AssertionError(errs.toString());
    }
}
