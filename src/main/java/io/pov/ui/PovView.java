/*
 * Renders one Pov as a card: a header with author, age and location, a square image area loaded
 * through the shared ImageLoader, and a footer with ping-back, like, share and comment controls.
 * Content and visibility setters all go through refreshView, which inflates the layout once,
 * caches the child views in a ViewHolder kept as the view's tag, then fills the header, images and
 * footer in that order. Button listeners are attached only at that first inflation, and most of
 * them forward to optional listeners set by the host. Like and ping-back state are read from and
 * written to the PovManager of the hosting DefaultActivity. The current user id and the measured
 * image width are statics shared by every instance.
 */
package io.pov.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageLoadingProgressListener;

import io.pov.R;
import io.pov.activities.DefaultActivity;
import io.pov.api.LikePovTask;
import io.pov.api.TaskCompleteCallback;
import io.pov.data.Contact;
import io.pov.data.Pov;
import io.pov.data.PovManager;
import io.pov.data.SessionManager;
import io.pov.ui.io.pov.ui.popup.ImagePopup;
import io.pov.util.CommonUtil;
import io.pov.util.TimeUtil;

import java.util.List;

public class PovView extends RelativeLayout {
    private static final int LOCK_TOAST_ID = 1;
    /**
     * Width of the first image wrapper measured wider than zero, shared by all instances; zero or
     * less means not measured yet. It is applied as the wrapper height, so the image area ends up
     * square.
     */
    public static int imageWrapperWidth;
    private static final String TAG = PovView.class.getSimpleName();
    /**
     * Zero means not loaded yet; the first init reads it from the session and later instances
     * reuse it.
     */
    private static int currentUserId = 0;
    private Context context;
    /**
     * Once non-null, its tag is expected to hold the ViewHolder that refreshView reuses instead of
     * inflating again.
     */
    private View convertView;
    private OnClickListener headerClickListener;
    private OnClickListener likeClickListener;
    private Pov pov;
    private OnClickListener povClickListener;
    private PovManager povManager;
    private SessionManager sessionManager;
    private OnClickListener shareClickListener;
    private ViewHolder viewHolder;
    private boolean isHeaderVisible = true;
    private boolean isFooterVisible = true;
    /**
     * When false, refreshView skips setImages, so the image views keep whatever they showed
     * before.
     */
    private boolean loadImages = true;
    /**
     * Pixel size of the default wrapper dimension; setImages only resizes a wrapper whose height
     * still equals it.
     */
    private int defaultWrapperHeight = 0;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Listener for the main Pov image; each callback leaves exactly one of the progress bar, image
     * and failure view visible.
     */
    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        public void onLoadingCancelled(String imageUri, View view) {
        }

        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            PovView.this.viewHolder.loadingProgress.setVisibility(View.GONE);
            PovView.this.viewHolder.povImage.setVisibility(View.VISIBLE);
            PovView.this.viewHolder.loadingFailed.setVisibility(View.GONE);
        }

        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            PovView.this.viewHolder.loadingProgress.setVisibility(View.GONE);
            PovView.this.viewHolder.povImage.setVisibility(View.GONE);
            PovView.this.viewHolder.loadingFailed.setVisibility(View.VISIBLE);
        }

        public void onLoadingStarted(String imageUri, View view) {
            PovView.this.viewHolder.loadingProgress.setVisibility(View.VISIBLE);
            PovView.this.viewHolder.povImage.setVisibility(View.GONE);
            PovView.this.viewHolder.loadingFailed.setVisibility(View.GONE);
            PovView.this.viewHolder.loadingProgress.setProgress(0);
        }
    };

    private ImageLoadingProgressListener imageProgressListener = new ImageLoadingProgressListener() {
        public void onProgressUpdate(String imageUri, View view, int progress, int total) {
            // Float division keeps the fraction, for example 512 of 2048 bytes gives 25.
            int percent = (int) ((float) progress / total * 100.0);
            PovView.this.viewHolder.loadingProgress.setProgress(percent);
        }
    };

    /**
     * Records the ping-back in the PovManager, hides the button so it cannot be pressed twice,
     * then toggles the requester list as if it had been tapped.
     */
    private OnClickListener onPingBackClicked = new OnClickListener() {
        public void onClick(View view) {
            Log.v(TAG, "Ping back clicked");
            povManager.setHasPingedBack(pov, true);
            viewHolder.pingBackButton.setEnabled(false);
            viewHolder.pingBackButton.setVisibility(View.GONE);
            PovView.this.onPingedByClicked.onClick(view);
        }
    };

    /**
     * Marks the Pov liked and sends the request, then spins the button; the footer redraw at the
     * animation's end shows the button disabled.
     */
    private OnClickListener onLikeClicked = new OnClickListener() {
        public void onClick(View view) {
            Log.v(TAG, "Like clicked");
            PovView.this.sendLike(PovView.this.pov.id);
            PovView.this.animateLikeButton(PovView.this.viewHolder.likeButton);
            if (PovView.this.likeClickListener != null) {
                PovView.this.likeClickListener.onClick(view);
            }
        }
    };

    private OnClickListener onShareClicked = new OnClickListener() {
        public void onClick(View view) {
            Log.v(TAG, "Share clicked");
            if (PovView.this.shareClickListener != null) {
                PovView.this.shareClickListener.onClick(view);
            }
        }
    };

    /**
     * Toggles between the one-line requester summary and the full requester list. The list's
     * second argument is true only when the current user wrote the Pov.
     */
    private OnClickListener onPingedByClicked = new OnClickListener() {
        public void onClick(View view) {
            Log.v(TAG, "Pinged by clicked");
            if (PovView.this.viewHolder.requestersList.getVisibility() == View.VISIBLE) {
                PovView.this.viewHolder.requestersList.setContacts(null, false);
                // The Handler is bound to the UI thread that delivered the click; the summary
                // names are restored 1000 ms after the list is cleared.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        PovView.this.setRequesterNames();
                    }
                }, 1000L);
                return;
            }
            // INVISIBLE rather than GONE keeps the summary's space in the layout while the list is
            // shown.
            PovView.this.viewHolder.pingedBy.setVisibility(View.INVISIBLE);
            PovView.this.viewHolder.pingedByOthers.setVisibility(View.INVISIBLE);
            PovView.this.viewHolder.requestersList.setContacts(PovView.this.pov.asked_by, PovView.this.pov.author_id == currentUserId);
        }
    };

    private OnClickListener onHeaderClicked = new OnClickListener() {
        public void onClick(View view) {
            Log.v(TAG, "Header clicked");
            if (PovView.this.headerClickListener != null) {
                PovView.this.headerClickListener.onClick(view);
            }
        }
    };

    /**
     * Fires the host's header listener as well, then shows the large avatar in a popup anchored to
     * the tapped view.
     */
    private OnClickListener onAvatarClicked = new OnClickListener() {
        public void onClick(View v) {
            Log.v(TAG, "Avatar clicked");

            if (PovView.this.headerClickListener != null) {
                PovView.this.headerClickListener.onClick(v);
            }

            ImagePopup img = new ImagePopup(getContext());
            img.show(v, pov.author_avatar_large_url);
        }
    };

    private OnClickListener onCommentClicked = new OnClickListener() {
        public void onClick(View view) {
            // Passes -1 as the recipient id to the comment dialog.
            PovView.this.showCommentDialog(PovView.this.pov.author_name, PovView.this.pov.id, -1);
        }
    };

    private OnClickListener onPovImageClicked = new OnClickListener() {
        public void onClick(View view) {
            if (PovView.this.povClickListener != null) {
                PovView.this.povClickListener.onClick(view);
            }
        }
    };

    /**
     * Tapping the failure view retries every load in setImages, the avatar included.
     */
    private OnClickListener onLoadingFailedClick = new OnClickListener() {
        public void onClick(View view) {
            setImages();
        }
    };


    /**
     * The delegated constructor already runs init; it runs once more here, and while no Pov is set
     * both calls end at refreshView's early return.
     */
    public PovView(Context ctx) {
        this(ctx, null);
        init(ctx);
    }

    public PovView(Context ctx, AttributeSet attr) {
        super(ctx, attr);
        init(ctx);
    }


    /**
     * Skipped in the layout editor preview. Outside it, the context must be a DefaultActivity or
     * the cast throws. The closing refreshView does nothing until a Pov is set.
     */
    private void init(Context ctx) {
        if (!isInEditMode()) {
            context = ctx;
            DefaultActivity da = (DefaultActivity)context;

            povManager = da.getPovManager();
            sessionManager = da.getSessionManager();
            if (currentUserId == 0) {
                currentUserId = sessionManager.getUserId();
            }
            this.defaultWrapperHeight = getContext().getResources().getDimensionPixelSize(R.dimen.pov_wrapper_default_width);
            refreshView();
        }
    }

    /**
     * The first instance to measure its wrapper records the width statically and, if its layout is
     * already inflated, sets its own wrapper height to it; for example, a 720 px wide wrapper
     * becomes 720 px tall. Later instances pick the stored width up in setImages.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (imageWrapperWidth <= 0) {
            RelativeLayout wrapper = (RelativeLayout) findViewById(R.id.feed_pov_image_wrapper);
            if (wrapper != null) {
                int w = wrapper.getMeasuredWidth();
                if (w > 0) {
                    imageWrapperWidth = w;
                    if ((this.convertView != null) && (this.convertView.getTag() != null)) {
                        ViewHolder v = (ViewHolder) this.convertView.getTag();
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.povImageWrapper.getLayoutParams();
                        lp.height = imageWrapperWidth;
                        v.povImageWrapper.setLayoutParams(lp);
                    }
                }
            }
        }
    }

    /**
     * A view set here before the first bind must already carry a ViewHolder tag, because
     * refreshView then reuses it without inflating or attaching button listeners.
     */
    public void setConvertView(View vi) {
        this.convertView = vi;
    }

    /**
     * A null Pov is ignored and the previous binding stays on screen.
     */
    public void setPov(Pov p, boolean loadImages) {
        if (p != null) {
            this.pov = p;
            this.loadImages = loadImages;
            refreshView();
        }
    }

    public void setPov(Pov p) {
        setPov(p, true);
    }

    public void setHeaderVisible(boolean visible) {
        this.isHeaderVisible = visible;
        refreshView();
    }

    /**
     * Needs a bound Pov, since setImages reads both the Pov and the ViewHolder.
     */
    public void reloadImages() {
        setImages();
    }

    public void setFooterVisible(boolean v) {
        this.isFooterVisible = v;
        refreshView();
    }

    public ViewHolder getViewHolder() {
        return viewHolder;
    }

    /**
     * Returns at once while no Pov is bound. Only the first call after inflation attaches
     * listeners; later calls only refill the existing child views.
     */
    private void refreshView() {
        Log.v(TAG, "refreshView");
        if (this.pov == null) {
            return;
        }
        ViewHolder v;
        if (this.convertView == null) {
            // With attachToRoot true, inflate adds the layout as children of this view and returns
            // this PovView itself, so convertView is this view.
            this.convertView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_pov, this, true);
            v = new ViewHolder();
            v.view = this.convertView;
            v.authorName = ((TextView) this.convertView.findViewById(R.id.feed_author_name));
            v.headerSubtext = ((TextView) this.convertView.findViewById(R.id.feed_location));
            v.pingedByLabel = ((TextView) this.convertView.findViewById(R.id.feed_asked_by_for));
            v.pingedBy = ((TextView) this.convertView.findViewById(R.id.feed_asked_by));
            v.pingedByOthers = ((TextView) this.convertView.findViewById(R.id.feed_asked_by_others));
            v.authorAvatar = ((ImageView) this.convertView.findViewById(R.id.feed_avatar_image));
            v.pingedByWrapper = this.convertView.findViewById(R.id.feed_asked_by_wrapper);
            v.pingBackButton = ((ProgressButton) this.convertView.findViewById(R.id.feed_ask_back_button));
            v.povImage = ((ImageView) this.convertView.findViewById(R.id.feed_pov_image));
            v.povImageWrapper = ((RelativeLayout) this.convertView.findViewById(R.id.feed_pov_image_wrapper));
            v.clickableHeader = ((RelativeLayout) this.convertView.findViewById(R.id.feed_pov_clickable_header));
            v.likeButton = ((ImageButton) this.convertView.findViewById(R.id.feed_like_button));
            v.shareButton = ((ImageButton) this.convertView.findViewById(R.id.feed_share_button));
            v.commentButton = ((ImageButton) this.convertView.findViewById(R.id.feed_comment_button));
            v.loadingProgress = ((ProgressBar) this.convertView.findViewById(R.id.feed_progress_bar));
            v.loadingFailed = this.convertView.findViewById(R.id.feed_progress_failed);
            v.footer = this.convertView.findViewById(R.id.feed_pov_footer);
            v.requestersList = ((PingersListView) this.convertView.findViewById(R.id.requesters_list));
            viewHolder = v;
            // onMeasure and later refreshView calls find the holder through this tag.
            this.convertView.setTag(v);
            hookButtons();
        } else {
            v = (ViewHolder) this.convertView.getTag();
            viewHolder = v;
        }
        setHeader();
        if (loadImages) {
            setImages();
        }
        setFooter();
    }

    private void hookButtons() {
        viewHolder.pingBackButton.setOnClickListener(onPingBackClicked);
        viewHolder.likeButton.setOnClickListener(onLikeClicked);
        viewHolder.shareButton.setOnClickListener(onShareClicked);
        viewHolder.commentButton.setOnClickListener(onCommentClicked);
        viewHolder.pingedByWrapper.setOnClickListener(onPingedByClicked);
        viewHolder.clickableHeader.setOnClickListener(onHeaderClicked);
        viewHolder.authorAvatar.setOnClickListener(onAvatarClicked);
        viewHolder.povImage.setOnClickListener(onPovImageClicked);
        viewHolder.loadingFailed.setOnClickListener(onLoadingFailedClick);
    }

    /**
     * Both image views are cleared before their loads start, so a rebound view does not show the
     * previous Pov's pictures while loading. A failed avatar falls back to the default avatar
     * drawable. With a null pov_url, the main image stays empty and its listeners never fire.
     */
    private void setImages() {
        if (isHeaderVisible) {
            viewHolder.authorAvatar.setVisibility(View.VISIBLE);
            viewHolder.authorAvatar.setImageBitmap(null);
            CommonUtil.fixBackgroundTiles(viewHolder.authorAvatar.getBackground());
            imageLoader.displayImage(pov.author_avatar_url, viewHolder.authorAvatar, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) { }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    viewHolder.authorAvatar.setImageResource(R.drawable.avatar);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) { }

                @Override
                public void onLoadingCancelled(String imageUri, View view) { }
            });
        } else {
            viewHolder.authorAvatar.setVisibility(View.GONE);
        }
        viewHolder.povImage.setImageBitmap(null);
        CommonUtil.fixBackgroundTiles(viewHolder.povImage.getBackground());
        if (pov.pov_url != null) {
            imageLoader.displayImage(pov.pov_url, viewHolder.povImage, null, imageLoadingListener, imageProgressListener);
        }
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.povImageWrapper.getLayoutParams();
        // Only a wrapper still at its default height is resized, so a height already set from the
        // measured width is left alone; for example, with a default of 300 px and a measured width
        // of 720, the height becomes 720.
        if ((imageWrapperWidth > 0) && (lp.height == defaultWrapperHeight)) {
            Log.v(TAG, "Resizing POV wrapper");
            lp.height = imageWrapperWidth;
            viewHolder.povImageWrapper.setLayoutParams(lp);
        }
    }

    /**
     * The age is the current time in seconds minus pov_timestamp, so the timestamp is taken to be
     * in seconds. For example, 360 seconds apart is passed to TimeUtil as 360.
     */
    private void setHeader() {
        if (isHeaderVisible) {
            viewHolder.clickableHeader.setVisibility(View.VISIBLE);
            long duration = System.currentTimeMillis() / 1000L - pov.pov_timestamp;
            viewHolder.authorName.setText(pov.author_name);
            viewHolder.authorName.setVisibility(View.VISIBLE);
            StringBuilder subtext = new StringBuilder(TimeUtil.timestampToHumanReadable(duration));
            // The location is skipped when null or equal, ignoring case, to "location not shared";
            // otherwise only the text before the first comma is shown, so "Paris, France" shows as
            // "Paris".
            if ((pov.pov_location != null) && (!pov.pov_location.equalsIgnoreCase("location not shared"))) {
                subtext.append(" • ").append(pov.pov_location.split(",")[0]);
            }
            viewHolder.headerSubtext.setText(subtext);
            viewHolder.clickableHeader.setVisibility(View.VISIBLE);
            viewHolder.authorName.setVisibility(View.VISIBLE);
            viewHolder.headerSubtext.setVisibility(View.VISIBLE);
            viewHolder.authorAvatar.setVisibility(View.VISIBLE);
        } else {
            viewHolder.clickableHeader.setVisibility(View.GONE);
            viewHolder.authorName.setVisibility(View.GONE);
            viewHolder.headerSubtext.setVisibility(View.GONE);
            viewHolder.authorAvatar.setVisibility(View.GONE);
        }
    }

    /**
     * Each call first collapses the requester list and hides ping-back, so a rebound view starts
     * clean. Pinged-by details appear only for a non-empty asked_by, and ping-back only for the
     * author who has not pinged back yet. Other users see a like button for Povs whose id is not
     * -1, disabled once liked. The author, or anyone viewing a Pov whose id is -1, sees share
     * instead, and only when the Pov is not private.
     */
    private void setFooter() {
        if (isFooterVisible) {
            viewHolder.footer.setVisibility(View.VISIBLE);
            this.viewHolder.requestersList.setContacts(null, false);
            viewHolder.pingBackButton.setVisibility(View.GONE);
            if ((this.pov.asked_by != null) && (!this.pov.asked_by.isEmpty())) {
                this.viewHolder.pingedBy.setVisibility(View.VISIBLE);
                this.viewHolder.pingedByWrapper.setVisibility(View.VISIBLE);
                setRequesterNames();
                if ((currentUserId == pov.author_id) && (!povManager.hasPingedBack(pov))) {
                    viewHolder.pingBackButton.setVisibility(View.VISIBLE);
                    viewHolder.pingBackButton.setEnabled(true);
                }
                viewHolder.pingedByLabel.setText(pov.is_private ? R.string.pinged_by_private : R.string.pinged_by);
            } else {
                viewHolder.pingedBy.setVisibility(View.GONE);
                viewHolder.pingedByWrapper.setVisibility(View.GONE);
            }
            viewHolder.shareButton.setVisibility(View.GONE);
            if ((currentUserId != pov.author_id) && (pov.id != -1)) {
                boolean liked = povManager.hasLiked(pov);
                viewHolder.likeButton.setVisibility(View.VISIBLE);
                viewHolder.likeButton.setEnabled(!liked);
                viewHolder.likeButton.setBackgroundResource(R.drawable.button_nice_background);
            } else {
                viewHolder.likeButton.setVisibility(View.GONE);
                if (!pov.is_private) {
                    viewHolder.shareButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            viewHolder.footer.setVisibility(View.GONE);
        }
    }

    /**
     * Sets how many others are counted beyond the names shown. With exactly two requesters both
     * names are shown, so the count is zero. With one requester, size minus one is zero, so the
     * suffix is hidden. With three requesters the count is two, and the fixed text " and others"
     * is shown without the number.
     */
    private void setRequesterNames() {
        viewHolder.pingedBy.setVisibility(View.VISIBLE);
        viewHolder.pingedBy.setText(requestersNames(this.pov.asked_by));
        int others;
        if (this.pov.asked_by == null) {
            others = 0;
        } else if (this.pov.asked_by.size() == 2) {
            others = 0;
        } else {
            others = this.pov.asked_by.size() - 1;
        }
        if (others == 0) {
            viewHolder.pingedByOthers.setVisibility(View.INVISIBLE);
        } else {
            String text = " and others";
            viewHolder.pingedByOthers.setVisibility(View.VISIBLE);
            viewHolder.pingedByOthers.setText(text);
        }

    }

    /**
     * Optimistic update: the Pov is marked liked before the request runs. A null result undoes the
     * mark and redraws the footer, which enables the like button again.
     */
    private void sendLike(int povId) {
        // The liked Pov is kept, since this view may be bound to another Pov before the answer.
        final Pov likedPov = this.pov;
        TaskCompleteCallback taskComplete = new TaskCompleteCallback() {
            public void onComplete(Object result) {
                if (result == null) {
                    povManager.setLiked(likedPov, false);
                    setFooter();
                }
            }
        };
        this.povManager.setLiked(this.pov, true);
        new LikePovTask(getContext(), this.sessionManager, povId, true).execute(taskComplete);
    }

    private void animateLikeButton(View button) {
        // The button spins one full turn about its own centre in 200 ms.
        Animation rotateAnim = new RotateAnimation(0.0F, 360.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        rotateAnim.setDuration(200L);
        rotateAnim.setAnimationListener(new Animation.AnimationListener() {
            // Redraws the footer so the like button shows its liked, disabled state after the
            // spin.
            public void onAnimationEnd(Animation animation) {
                PovView.this.setFooter();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        button.startAnimation(rotateAnim);
    }

    /**
     * Only the author's first word is used in the title, so "Ana Lopez" gives "Privately comment
     * on Ana's picture".
     */
    private void showCommentDialog(String authorName, int povId, int recipientId) {
        String title = "Privately comment on " + authorName.split(" ")[0] + "'s picture";

        new CommentDialog(getContext()).show(title, povId, recipientId);
    }

    /**
     * Returns null for a null or empty list, "A and B" for exactly two contacts, and otherwise
     * only the first name; setRequesterNames adds the " and others" suffix for three or more.
     */
    private String requestersNames(List<Contact> contacts) {
        if ((contacts == null) || (contacts.size() == 0)) {
            return null;
        }
        if (contacts.size() == 2) {
            return String.format("%s and %s", contacts.get(0).name, contacts.get(1).name);
        }
        return contacts.get(0).name;
    }

    /**
     * The like, share, Pov and header listeners may be null; each runs after the view's own
     * handling of the click.
     */
    public void setOnLikeClick(OnClickListener listener) {
        this.likeClickListener = listener;
    }

    public void setOnShareClick(OnClickListener listener) {
        this.shareClickListener = listener;
    }

    public void setOnPovClick(OnClickListener listener) {
        this.povClickListener = listener;
    }

    public void setOnHeaderClick(OnClickListener listener) {
        this.headerClickListener = listener;
    }

    /**
     * Child views looked up once at inflation and stored as the view's tag, so rebinding skips
     * findViewById.
     */
    public class ViewHolder {
        public ImageView authorAvatar;
        public TextView authorName;
        public RelativeLayout clickableHeader;
        public ImageButton commentButton;
        public View footer;
        public TextView headerSubtext;
        public ImageButton likeButton;
        public View loadingFailed;
        public ProgressBar loadingProgress;
        public ProgressButton pingBackButton;
        public TextView pingedBy;
        public TextView pingedByLabel;
        public TextView pingedByOthers;
        public View pingedByWrapper;
        public ImageView povImage;
        public RelativeLayout povImageWrapper;
        public PingersListView requestersList;
        public ImageButton shareButton;
        public View view;

        public ViewHolder() {
        }
    }
}
