/*
 * A full card for one Pov, showing its picture, a timestamp and location line, and like, comment
 * and back buttons. The constructor inflates the card once, and it needs a `DefaultActivity`
 * context to get the pov and session managers. `setPov` must come before `show`. `show` wires the
 * like and comment clicks and starts loading the picture; the like button, comment button and
 * location appear only when the load completes. The like button never appears for the session
 * user's own pov. Liking is recorded in `PovManager` before the `LikePovTask` finishes, and it is
 * undone when the task's callback gets a null result. `PovCardListeners` is told when the card is
 * shown and when back is pressed.
 */
package io.pov.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import io.pov.R;
import io.pov.activities.DefaultActivity;
import io.pov.api.LikePovTask;
import io.pov.api.TaskCompleteCallback;
import io.pov.data.Pov;
import io.pov.data.PovManager;
import io.pov.data.SessionManager;

public class PovCard extends FrameLayout {
  
    private static final String TAG = PovCard.class.getSimpleName();
    
    private Context context;
    private TextView location;
    private ImageView photo;
    private ImageButton likeButton;
    private ImageButton commentButton;
    private ImageButton back;

	/**
	 * Set by `setPov` and read by the click handlers only when clicked, so calling `setPov` again
	 * changes what a later like or comment acts on.
	 */
	private Pov pov;
	
    private PovManager povManager;
    private SessionManager sessionManager;
	
	private PovCardListeners povCardListeners; 
	
	public PovCard(Context ctx) {
		this(ctx, null);
	}
	
    public PovCard(Context ctx, AttributeSet attr) {
        super(ctx, attr);
        init(ctx);
    }
    
    public void setPov(Pov p) {
    	this.pov = p;
    }
    
    private void init(Context ctx) {
    	// In the layout editor nothing is inflated, and every child view field stays null.
    	if(isInEditMode())
    		return;
        this.context = ctx;
        DefaultActivity da = (DefaultActivity) context;
        this.povManager = da.getPovManager();        
        this.sessionManager = da.getSessionManager();
        refreshView();
    }
    
    /**
     * Called only from `init`. It inflates `view_pov_card` into this frame, caches the child views
     * and wires the back button.
     */
    private void refreshView() {
    	Log.v(TAG, "refreshView");
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
        View view = inflater.inflate(R.layout.view_pov_card, this, true);
        location = (TextView) view.findViewById(R.id.card_location);
        back = (ImageButton) view.findViewById(R.id.card_back);
        photo = (ImageView) view.findViewById(R.id.card_picture);
        likeButton = (ImageButton) view.findViewById(R.id.card_like);
        commentButton = (ImageButton) view.findViewById(R.id.card_comment);
        
        back.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(povCardListeners != null)
					povCardListeners.onCardHidden();
			}
		});
    }
    
    public void setPovCardListeners(PovCardListeners l) {
    	this.povCardListeners = l;
    }

    public void show() {
    	if(this.povCardListeners != null)
    		this.povCardListeners.onCardShown();
    	// Hidden while the picture loads; `onLoadingComplete` shows it again, but only for someone
    	// else's pov.
    	likeButton.setVisibility(GONE);
    	
        location.setVisibility(GONE);
        setVisibility(View.VISIBLE);
        
        // The listeners are set again on each `show`; they read the `pov` field when clicked
        // rather than capturing it.
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	Log.v(TAG, "likeClicked");
                sendLike(pov);
                animateLikeButton(likeButton);
            }
        });
        
        commentButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showCommentDialog(pov.author_name, pov.id, -1);
			}
		});
    	
        ImageLoader.getInstance().displayImage(pov.pov_url, photo, new ImageLoadingListener() {
            
            @Override
            public void onLoadingStarted(String s, View view) {
            }
            
            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
            }
            
            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            	Log.v(TAG, "picture load complete");
                if (pov.author_id != sessionManager.getUserId()) {
                    likeButton.setVisibility(View.VISIBLE);
                }
                commentButton.setVisibility(View.VISIBLE);
                location.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onLoadingCancelled(String s, View view) {
            }
        });
        location.setText(pov.getTimestampLocation());
        // Sets the like button's look ahead of time from `PovManager`. It stays hidden until the
        // picture loads, and is kept off the session user's own pov.
        if (pov.author_id == sessionManager.getUserId()) {
            likeButton.setVisibility(GONE);
        } else {
            if (povManager.hasLiked(pov)) {
                likeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_niced));
                likeButton.setEnabled(false);
            } else {
                likeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_nice));
                likeButton.setEnabled(true);
            }
        }
    }

    private void showCommentDialog(String authorName, int povId, int recipientId) {
        // Takes the text before the first space, so "Ana Lee" gives "Ana". A name that starts with
        // a space gives an empty first name.
        String firstName = authorName.split(" ")[0];
        String title = "Privately comment on " + firstName + "'s picture";
        new CommentDialog(getContext()).show(title, povId, recipientId);
    }
    
    private void sendLike(final Pov pov) {
        TaskCompleteCallback taskComplete =  new TaskCompleteCallback() {
            @Override
            public void onComplete(Object result) {
                // A null result undoes the like in the manager and re-enables the button with the
                // not-liked drawable.
                if (result == null) {
                    // Reset like state
                    povManager.setLiked(pov, false);
                    likeButton.setEnabled(true);
                    likeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_nice));
                }
            }
        };
        // Recorded before the task runs, so the end of the spin draws `btn_niced` unless a null
        // result has already undone the like.
        povManager.setLiked(pov, true);
        new LikePovTask(context, sessionManager, pov.id, true).execute(taskComplete);
        // Disabled at once so repeated clicks cannot send more likes while the task runs.
        likeButton.setEnabled(false);
    }

    private void animateLikeButton(View button) {
        // One full turn about the button's centre over 200 ms; the drawable for the like state is
        // set only when the turn ends, so a like already rolled back shows as not liked.
        Animation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                likeButton.setBackgroundDrawable(getResources().getDrawable(povManager.hasLiked(pov) ? R.drawable.btn_niced : R.drawable.btn_nice));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        button.startAnimation(animation);
    }
    
    /**
     * Callbacks for when the card is shown (at the start of `show`) and when the back button is
     * pressed.
     */
    public static interface PovCardListeners {    	
    	public void onCardShown();    	
    	public void onCardHidden();
    }
    
}
