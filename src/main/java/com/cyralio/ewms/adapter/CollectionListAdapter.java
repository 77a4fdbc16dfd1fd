/*
 * Binds each Collection to one collection_list_item row by filling four text fields: QR sequence,
 * colour detail, colid and weight. getView inflates a row only when the ListView has none to
 * recycle. It looks the four TextViews up once and keeps them in a CollectionListViewHolder stored
 * as the row's tag, so a recycled row skips findViewById.
 */
package com.cyralio.ewms.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyralio.ewms.R;
import com.cyralio.ewms.listlayout.CollectionListViewHolder;
import com.cyralio.ewms.model.Collection;

import java.util.List;

/**
 * Shows the stored collections, one row each, over the very list it is given.
 */
public class CollectionListAdapter extends ArrayAdapter<Collection> {

    public CollectionListAdapter(Context context, List<Collection> collections) {
        super(context, R.layout.collection_list_item, collections);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CollectionListViewHolder holder;
        // convertView is null when the ListView has no spare row to hand back. The cast in the
        // else branch holds only because every row made here is tagged with a holder just before
        // it is returned.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.collection_list_item, parent, false);
            holder = new CollectionListViewHolder();
            holder.qrCodeSeqTextView = (TextView) convertView.findViewById(R.id.qrCodeSeq);
            holder.colorTextView = (TextView) convertView.findViewById(R.id.bagColor);
            holder.colidTextView = (TextView) convertView.findViewById(R.id.colid);
            holder.weightTextView = (TextView) convertView.findViewById(R.id.weight);
            convertView.setTag(holder);
        } else {
            holder = (CollectionListViewHolder) convertView.getTag();
        }
        // All four fields are rewritten on every call, because a recycled row still shows the text
        // of the item it last displayed.
        Collection collection = getItem(position);
        holder.qrCodeSeqTextView.setText(collection.getQrCodeSeq());
        holder.colorTextView.setText(collection.getColorDetail());
        holder.colidTextView.setText(collection.getColid());
        // The weight is turned into text before display; a stored weight of 2.3 shows as "2.3", as
        // SyncActivityTest's rows expect.
        holder.weightTextView.setText(String.valueOf(collection.getWeight()));
        return convertView;
    }
}
