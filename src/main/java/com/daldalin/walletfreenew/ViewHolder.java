/*
 * Caches a list row's views, stored in the row's tag, so recycled rows skip findViewById.
 */
package com.daldalin.walletfreenew;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
	public TextView labelView = null;
	public TextView valueView = null;
	public ImageView imageView = null;
	boolean viewPassword = false;
}
