/*
 * Shows an alert dialog with a text field. On Send it starts a task that posts the text as a
 * comment for the given pov and recipient ids, and shows a toast once the task reports a non-null
 * result. The context must be an Activity, which supplies the inflater, and a DefaultActivity,
 * which supplies the session manager.
 */
package io.pov.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import io.pov.R;
import io.pov.activities.DefaultActivity;
import io.pov.api.CommentPovTask;
import io.pov.api.TaskCompleteCallback;

public class CommentDialog {
	
	private Context mContext;
	
	public CommentDialog(Context ctx) {
		mContext = ctx;
	}
	
	public void show(String title, final int povId, final int recipientId) {

		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
		View view = inflater.inflate(R.layout.view_comment_dialog, (ViewGroup) null);
		final EditText input = (EditText) view.findViewById(R.id.comment_text);

		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		alert.setTitle(title);
		alert.setView(view);

		alert.setPositiveButton("Send", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String content = input.getText().toString();
				// Empty text closes the dialog with nothing sent and no message.
				if (content != null && content.length() != 0) {
					CommentPovTask task = new CommentPovTask(mContext,
							((DefaultActivity) mContext).getSessionManager(),
							povId, 
							content, 
							recipientId);
					task.execute(new TaskCompleteCallback() {
						@Override
						public void onComplete(Object result) {
							// A null result shows nothing.
							if (result != null)
								Toast.makeText(mContext, "Comment sent",
										Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});

		alert.show();
	}
}
