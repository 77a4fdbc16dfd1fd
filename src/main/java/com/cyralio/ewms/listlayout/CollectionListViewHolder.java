/*
 * Holds references to one collection row's four TextViews, one for each value shown.
 */
package com.cyralio.ewms.listlayout;

import android.widget.TextView;

/**
 * The ViewHolder class for a Collection ListView
 */
public class CollectionListViewHolder {
    public TextView qrCodeSeqTextView;
    public TextView colorTextView;
    public TextView colidTextView;
    public TextView weightTextView;
}
