/*
 * Builds one row of a repeater link list and appends it to the parent layout. It inflates the row,
 * fills in the serial number and action text, and shows link quality either as a dBm value with a
 * signal icon or as raw text. It then picks one of two backgrounds from the odd flag so that
 * neighbouring rows alternate.
 */
package com.selvomex.readyapp.ui.repeaterlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.devices.NetworkManager;

public class RepeaterLinkItemFactory {

	public static View createListItem(Context context, LinearLayout parent, final String serialNumber,
									  String linkQuality, final String action, boolean odd) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with attachToRoot false so the parent's layout params apply. The row is
		// attached only once, by parent.addView at the end.
		View item = inflater.inflate(R.layout.listitem_repeater_link, parent, false);

		// The holder only groups the looked-up views inside this call. It is not attached to the
		// row, so each call looks the views up again.
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.serialNumberText = (TextView) item.findViewById(R.id.serial_number);
		viewHolder.linkQualityText = (TextView) item.findViewById(R.id.link_quality_text);
		viewHolder.linkQualityIcon = (ImageView) item.findViewById(R.id.link_quality_icon);
		viewHolder.actionText = (TextView) item.findViewById(R.id.item_action);

		viewHolder.serialNumberText.setText(serialNumber);
		viewHolder.actionText.setText(action);
		// INVISIBLE rather than GONE keeps the space, so rows with and without a quality value
		// stay aligned.
		if (linkQuality == null) {
			viewHolder.linkQualityText.setVisibility(View.INVISIBLE);
			viewHolder.linkQualityIcon.setVisibility(View.INVISIBLE);
		} else {
			try {
				int linkQualityValue = Integer.parseInt(linkQuality);
				// A value of 0 hides the text but still shows the icon, which
				// NetworkManager.setSignalIcon sets for 0. For example "-85" shows "-85 dBm"
				// together with its icon.
				if (linkQualityValue == 0) {
					viewHolder.linkQualityText.setVisibility(View.INVISIBLE);
				} else {
					viewHolder.linkQualityText.setVisibility(View.VISIBLE);
					viewHolder.linkQualityText.setText(linkQualityValue + " dBm");
				}
				viewHolder.linkQualityIcon.setVisibility(View.VISIBLE);
				NetworkManager.setSignalIcon(linkQualityValue, viewHolder.linkQualityIcon);
			} catch (NumberFormatException e) {
				viewHolder.linkQualityText.setVisibility(View.VISIBLE);
				viewHolder.linkQualityText.setText(linkQuality);
				viewHolder.linkQualityIcon.setVisibility(View.INVISIBLE);
			}
		}

		// odd true uses list_item_sub and false uses list_item_sub_alternate. The caller must flip
		// the flag per row to get stripes.
		if (odd) {
			item.setBackgroundResource(R.drawable.list_item_sub);
		} else {
			item.setBackgroundResource(R.drawable.list_item_sub_alternate);
		}

		parent.addView(item);

		return item;
	}

	private static class ViewHolder {
		TextView serialNumberText;
		TextView linkQualityText;
		ImageView linkQualityIcon;
		TextView actionText;
	}
}
