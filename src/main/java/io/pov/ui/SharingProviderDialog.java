/*
 * Builds a share-target picker dialog listing Facebook, Google+ when available, and Other, each
 * row with its icon beside the label. build() rebuilds the provider list through getAdapter. The
 * click listener receives the row index, and getProvider turns that index back into an Item from
 * the same list. So the listener must be set before build, and positions must only be looked up
 * after it.
 */
package io.pov.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import io.pov.R;
import io.pov.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class SharingProviderDialog {
	public static class Item {
		public final Provider provider;
		public final String text;
		public final int icon;

		public Item(Provider provider, String text, Integer icon) {
			this.provider = provider;
			this.text = text;
			this.icon = icon;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	public enum Provider {
		Facebook,
		Google,
		Other
	}

	private final Activity activity;
	private final List<Item> providers;
	private DialogInterface.OnClickListener itemClickListener;

	public SharingProviderDialog(Activity activity) {
		this.activity = activity;
		providers = new ArrayList<Item>();
	}

	public AlertDialog.Builder build() {
		return new AlertDialog.Builder(getActivity())
			.setTitle("Share photo via")
			.setAdapter(getAdapter(), itemClickListener);
	}

	/**
	 * Positions shift with availability: without Google+, index 1 is Other.
	 */
	public Item getProvider(int position) {
		return providers.get(position);
	}

	private ArrayAdapter<Item> getAdapter() {
		// Each build lists the providers afresh.
		providers.clear();
		providers.add(new Item(Provider.Facebook, "Facebook", R.drawable.button_facebook_share));

		// Google+ is offered only when its app is installed and Play services report SUCCESS.
		if (CommonUtil.isPackageAvailable(getActivity(), "com.google.android.apps.plus") && GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
			providers.add(new Item(Provider.Google, "Google+", R.drawable.button_google_share));
		}

		providers.add(new Item(Provider.Other, "Other", R.drawable.btn_share_other));

		// The row label comes from Item.toString, which is its text; getView then puts the
		// provider icon to the left of it.
		return new ArrayAdapter<Item>(getActivity(), R.layout.sharing_dialog_item, R.id.icon, providers) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView item = (TextView) view.findViewById(R.id.icon);
				item.setCompoundDrawablesWithIntrinsicBounds(providers.get(position).icon, 0, 0, 0);
				// Rounds 5 dp to pixels; e.g. density 1.5 gives 8.
				int dp5 = (int) (5 * getActivity().getResources().getDisplayMetrics().density + 0.5f);
				item.setCompoundDrawablePadding(dp5);
				return view;
			}
		};
	}

	private Activity getActivity() {
		return activity;
	}

	public void setOnItemClickListener(DialogInterface.OnClickListener listener) {
		itemClickListener = listener;
	}
}
