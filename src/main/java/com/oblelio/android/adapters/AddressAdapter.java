/*
 * Binds a list of shipping addresses to list rows and keeps one row flagged as primary. getView
 * fills a cached ViewHolder for each row, hides the second address line when it is empty, joins
 * city, state and zip into one line, and records the index of the last primary row it bound.
 * makePrimary, removeItem, insertNew and setItem change the list and the isPrimary flags through
 * that recorded index, then call notifyDataSetChanged. They therefore depend on getView having
 * already bound the primary row. Subclasses add their own views through setupExtraViews, which
 * runs at the end of each bind.
 */
package com.oblelio.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.oblelio.android.R;
import com.oblelio.android.api.responses.BaseAddress;
import com.oblelio.android.utils.StringHelper;
import com.oblelio.android.views.CustomTextView;

import java.util.List;

public class AddressAdapter extends BaseAdapter {

    protected List<BaseAddress> list;
    /**
     * Index of the primary row as last seen by getView. The value -1 means none has been recorded,
     * and while it is -1 makePrimary does nothing.
     */
    private int primary = -1;

    public AddressAdapter(List<BaseAddress> items) {
        list = items;
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    public List getItemList() {
        return list;
    }

    @Override
    public long getItemId(int position) {
        // Converts the row's id field with Long.valueOf. A null list yields 0.
        return list != null ? Long.valueOf(getItem(position).id) : 0;
    }

    @Override
    public BaseAddress getItem(int position) {
        return list != null ? list.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // The holder goes into the view's tag, so a recycled convertView skips the
            // findViewById lookups done in ViewHolder.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shipping_address, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BaseAddress address = getItem(position);
        holder.textAddress.setText(address.address);
        holder.textCity.setText(getCityStateZipLine(address));

        if (address.isPrimary) {
            holder.primary.setVisibility(View.VISIBLE);
            // The later mutators rely on this index. It is overwritten only when another primary
            // row is bound or when removeItem resets it.
            primary = position;
        } else {
            holder.primary.setVisibility(View.GONE);
        }

        // The second line is hidden rather than blanked, so the row collapses when there is no
        // address2.
        if (StringHelper.isNullOrEmpty(address.address2)) {
            holder.textAddress2.setVisibility(View.GONE);
        } else {
            holder.textAddress2.setText(address.address2);
            holder.textAddress2.setVisibility(View.VISIBLE);
        }

        // Runs after the base fields are set, so a subclass override can change any of them.
        setupExtraViews(position, holder, parent);

        return convertView;
    }

    /**
     * Skips empty parts. The city is followed by ", " when a state follows, and by a single space
     * otherwise. City Springfield, state IL and zip 62701 give "Springfield, IL 62701". With no
     * state the result is "Springfield 62701". With all three parts empty it is an empty string.
     */
    private String getCityStateZipLine(BaseAddress address) {
        StringBuilder cityStateZipLine = new StringBuilder();
        if (!StringHelper.isNullOrEmpty(address.city)) {
            cityStateZipLine.append(address.city);
            if (!StringHelper.isNullOrEmpty(address.state)) {
                cityStateZipLine.append(", ");
            } else {
                cityStateZipLine.append(" ");
            }
        }
        if (!StringHelper.isNullOrEmpty(address.state)) {
            cityStateZipLine.append(address.state);
            if (!StringHelper.isNullOrEmpty(address.zip)) {
                cityStateZipLine.append(" ");
            }
        }
        if (!StringHelper.isNullOrEmpty(address.zip)) {
            cityStateZipLine.append(address.zip);
        }
        return cityStateZipLine.toString();
    }

    protected void setupExtraViews(int position, ViewHolder holder, ViewGroup parent) {
        // Do nothing - no extra views in base class
    }

    /**
     * Moves the flag from the recorded primary row to the given row and redraws. It does nothing
     * when the position is already primary or when no primary has been recorded. The recorded
     * index itself catches up only when getView rebinds the new primary row.
     */
    public void makePrimary(int position) {
        if (position != primary && primary > -1) {
            getItem(position).isPrimary = true;
            getItem(primary).isPrimary = false;

            notifyDataSetChanged();
        }
    }

    /**
     * When the primary row is removed and others remain, the last remaining row is flagged primary first.
     * Every other removal resets the recorded primary to -1 until rows are rebound.
     */
    public void removeItem(int position) {
        // With four rows and the primary at index 3 (the last), index 2 is flagged. With the
        // primary at index 1, index 3 is flagged.
        if (position == primary && getCount() > 1) {
            getItem(position == getCount() - 1 ? position - 1 : getCount() - 1).isPrimary = true;
        } else {
            primary = -1;
        }
        getItemList().remove(position);
        notifyDataSetChanged();
    }

    public void insertNew(BaseAddress address) {
        // A new primary address is put at the top after the old primary is unflagged. Any other
        // address goes to index 1, below the top row, which requires at least one row already in
        // the list.
        if (address.isPrimary) {
            if (primary != -1) {
                getItem(primary).isPrimary = false;
            }
            getItemList().add(0, address);
        } else {
            getItemList().add(1, address);
        }
        notifyDataSetChanged();
    }

    public void setItem(int position, BaseAddress address) {
        List<BaseAddress> list = getItemList();
        // A null list or a position past the end is ignored, and no redraw is requested.
        if (list != null && position < getCount()) {
            list.set(position, address);
            // If the replaced primary row is no longer primary, the last row is promoted. If a
            // non-primary row became primary, the flag moves to it. In both cases makePrimary does
            // the redraw.
            if (position == primary && !address.isPrimary) {
                makePrimary(getCount() - 1);
            } else if (position != primary && address.isPrimary) {
                makePrimary(position);
            } else {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Resolves the row's child views once. textHeader is looked up here, but this adapter never
     * sets it.
     */
    public static class ViewHolder {
        public CustomTextView textHeader;
        public CustomTextView textAddress;
        public CustomTextView textAddress2;
        public CustomTextView textCity;
        public View primary;

        public ViewHolder(View itemView) {
            textHeader = (CustomTextView) itemView.findViewById(R.id.text_view_billing_header);
            textAddress = (CustomTextView) itemView.findViewById(R.id.text_view_billing_address);
            textAddress2 = (CustomTextView) itemView.findViewById(R.id.text_view_billing_address_2);
            textCity = (CustomTextView) itemView.findViewById(R.id.text_view_billing_city);
            primary = itemView.findViewById(R.id.text_view_billing_primary);
        }
    }
}
