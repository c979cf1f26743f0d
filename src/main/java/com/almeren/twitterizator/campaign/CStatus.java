/*
 * Lists the campaign states and parses them from text ignoring case, giving null when nothing
 * matches; each state also maps to a display name and a color string.
 */
package com.almeren.twitterizator.campaign;

import android.content.Context;

import com.almeren.twitterizator.R;

public enum CStatus {
	CREATED, FINISHED, PROCESSING, CANCELED;

	public static CStatus find(String name) {
		CStatus result = null;
		for (CStatus target : CStatus.values()) {
			if (target.toString().equalsIgnoreCase(name)) {
				result = target;
				break;
			}
		}
		return result;
	}

	public static CharSequence getName(Context context, CStatus target) {
		// The campaign_status_names array must list its names in the declared order CREATED,
		// FINISHED, PROCESSING, CANCELED.
		int index = target.ordinal();
		String[] list = context.getResources().getStringArray(R.array.campaign_status_names);
		return list[index];
	}

	public static String getColor(CStatus target) {
		return target.equals(FINISHED) ? "#99CC00"
				: target.equals(CREATED) ? "#dad871"
						: target.equals(PROCESSING) ? "#f44f44"
								: target.equals(CANCELED) ? "#ffcc99" : "#99CC00";
	}
}
