/*
 * Array adapter for message rows, each showing a title, a first line and a second line from a
 * ListViewMessageItemModel. getView inflates the row layout once per recycled view and keeps its
 * three TextViews in a ViewHolder stored in the view's tag, so later binds skip the lookups.
 */
package dmi.byvejr.vejret.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dmi.byvejr.vejret.R;

public class ListViewMessageAdapter extends ArrayAdapter<ListViewMessageItemModel> {
    public ListViewMessageAdapter(Context context) {
        // The resource id is 0 because getView inflates its own layout instead of relying on
        // ArrayAdapter's.
        super(context, 0);
    }

    public void addItem(ListViewMessageItemModel item) {
        add(item);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public static class ViewHolder {
        public final TextView textHolder;
        public final TextView firstHolder;
        public final TextView secondHolder;

        public ViewHolder(TextView textView, TextView firstView, TextView secondView) {
            textHolder = textView;
            firstHolder = firstView;
            secondHolder = secondView;
        }
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        ListViewMessageItemModel item = getItem(position);
        ViewHolder holder = null;
        // A fresh row gets its holder built and stored in the tag; a recycled row reads its holder
        // back from the tag.
        if (rowView == null) {
            LayoutInflater inflater=LayoutInflater.from(getContext());
            rowView=inflater.inflate(R.layout.mytextview, null);
            TextView textView = (TextView) rowView.findViewById(R.id.tv);
            TextView firstView = (TextView) rowView.findViewById(R.id.messagetest);
            TextView secondView = (TextView) rowView.findViewById(R.id.date);
            holder = new ViewHolder(textView, firstView, secondView);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        // Unnecessary, but might be useful in a non-trivial application.
        if (holder == null) {
            Object tag = rowView.getTag();
            if (tag instanceof ViewHolder) {
                holder = (ViewHolder) tag;
            }
        }
        if (item != null
            && holder != null) {
            // A null title leaves the previous text in place, so a recycled row can keep an older
            // title. The other two lines are always overwritten, and a null clears them.
            if (holder.textHolder != null && item.title != null) {
                holder.textHolder.setText(item.title);
            }
            if (holder.firstHolder != null) {
                holder.firstHolder.setText(item.firstLine);
            }
            if (holder.secondHolder != null) {
                holder.secondHolder.setText(item.secondLine);
            }
        }
        return rowView;
    }
}
