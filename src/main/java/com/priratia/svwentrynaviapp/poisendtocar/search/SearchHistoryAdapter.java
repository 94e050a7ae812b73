/*
 * Binds search-history entries to list rows, where each row is either a keyword row (search type
 * 2) or a place row (search type 1). Each row caches its child views in a ViewHolder stored as the
 * row's tag, so recycled rows skip the lookups. Place rows store their position as the tag of both
 * action buttons, so the single onClick can find the entry. In pick mode a click returns the place
 * to the hosting SearchActivity as result 1 and finishes it. Otherwise the click stamps the entry
 * with the current time and passes it to the listener.
 */
package com.priratia.svwentrynaviapp.poisendtocar.search;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.model.SearchHistoryModel;
import com.priratia.svwentrynaviapp.util.CommonUtils2;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Reassigned on every getView call, so it only ever refers to the holder of the row being
     * bound at that moment.
     */
    private ViewHolder holder;
    /**
     * Replaced by the caller's list in the constructor and held, not copied, so later changes to
     * that list show up on the next getCount or getView.
     */
    private List<SearchHistoryModel> items = new ArrayList<>();
    private SearchHistoryListener listener;
    /**
     * Read on every bind, so a change through setShowButtons only affects rows bound afterwards.
     */
    private boolean showButtons = false;
    /**
     * Chooses both which button a place row shows and what a click does.
     */
    private boolean pickMode;


    public SearchHistoryAdapter(List<SearchHistoryModel> items, Context context, boolean pickMode, SearchHistoryListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;
        this.pickMode = pickMode;
        this.listener = listener;
    }

    public void setShowButtons(boolean showButtons) {
        this.showButtons = showButtons;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids shift when entries are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when there is no recycled view; otherwise the holder is read
        // back from the recycled view's tag.
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.item_search_history_layout, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.img_item_search);
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_item_search_title);
            holder.locationView = (TextView) convertView.findViewById(R.id.tv_item_search_location);
            holder.sendIcon = (ImageView) convertView.findViewById(R.id.img_sandtocar);
            holder.addButton= (TextView) convertView.findViewById(R.id.btn_asaddress);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (items.size() > 0) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.titleView.setVisibility(View.VISIBLE);

            // Keyword rows hide the location line and both buttons, showing only the history icon
            // and the keywords.
            if (items.get(position).getSearchType() == 2) {
                holder.locationView.setVisibility(View.GONE);
                holder.sendIcon.setVisibility(View.GONE);
                holder.addButton.setVisibility(View.GONE);
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.img_listitem_his));
                holder.titleView.setVisibility(View.VISIBLE);
                if (!CommonUtils2.isNullOrEmpty(items.get(position).getKeywords())) {
                    holder.titleView.setText(items.get(position).getKeywords());
                }
                // The minimum height is set on every bind because a recycled row may previously
                // have had the other type's height.
                convertView.setMinimumHeight((int) context.getResources().getDimension(R.dimen.item_ht_120));
            } else if (items.get(position).getSearchType() == 1) {
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.img_listitem_loc));
                holder.titleView.setText(items.get(position).getPoiModel().getName());

                // The row falls back to the place type when the address is empty, so the second
                // line is never left blank for a typed place.
                if (CommonUtils2.isNullOrEmpty(items.get(position).getPoiModel().getAddress())) {
                    holder.locationView.setText(items.get(position).getPoiModel().getType());
                } else {
                    holder.locationView.setText(items.get(position).getPoiModel().getAddress());
                }

                // There are three outcomes: no buttons, the add button only (pick mode), or the
                // send icon only.
                if (showButtons) {
                    if (pickMode == true) {
                        holder.sendIcon.setVisibility(View.GONE);
                        holder.addButton.setVisibility(View.VISIBLE);
                    } else {
                        holder.sendIcon.setVisibility(View.VISIBLE);
                        holder.addButton.setVisibility(View.GONE);
                    }
                } else {
                    holder.sendIcon.setVisibility(View.GONE);
                    holder.addButton.setVisibility(View.GONE);
                }

                // Tags are reset on every bind because a recycled view now stands for a different
                // position.
                holder.sendIcon.setOnClickListener(this);
                holder.sendIcon.setTag(position);
                holder.addButton.setOnClickListener(this);
                holder.addButton.setTag(position);

                // The row is made visible again because a recycled view may have hidden it while
                // it was a keyword row.
                holder.locationView.setVisibility(View.VISIBLE);
                convertView.setMinimumHeight((int) context.getResources().getDimension(R.dimen.item_ht_165));
            }
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The tag holds the Integer position set in getView, and the context must be the
        // SearchActivity for the pick-mode casts to work.
        if (pickMode) {
            Intent intent = new Intent();
            intent.putExtra("poiData", items.get((int) v.getTag()).getPoiModel());
            ((SearchActivity) context).setResult(1, intent);
            ((SearchActivity) context).finish();
        } else {
            SearchHistoryModel model = items.get((int) v.getTag());
            // The timestamp is updated before the listener sees the entry, so it receives the new
            // time.
            model.setTime(System.currentTimeMillis());
            listener.onItemSelected(model);
        }
        // This runs in both branches, including after the activity has been told to finish.
        listener.click(v);
    }

    class ViewHolder {
        ImageView icon;
        TextView titleView;
        TextView locationView;
        ImageView sendIcon;
        TextView addButton;
    }

    /**
     * Callback used by onClick: onItemSelected runs only outside pick mode, while click runs for
     * every button click.
     */
    public interface SearchHistoryListener {
        void onItemSelected(SearchHistoryModel model);

        void click(View v);
    }
}
