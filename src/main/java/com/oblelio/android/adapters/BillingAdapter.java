/*
 * Binds saved payment cards to list rows. Each row shows an upper-cased header, a sub-header, a
 * card-type icon and a primary badge. getView records the index of the last primary row it bound.
 * makePrimary, removeItem, insertNew and setItem move the isPrimary flags through that index, then
 * call notifyDataSetChanged to redraw.
 */
package com.oblelio.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.oblelio.android.R;
import com.oblelio.android.api.responses.ListOfCreditCards;
import com.oblelio.android.utils.CreditCardHelper;
import com.oblelio.android.utils.StringHelper;
import com.oblelio.android.views.CustomTextView;

import java.util.List;

public class BillingAdapter extends BaseAdapter {

    protected List<ListOfCreditCards.CreditCard> list;
    /**
     * Stays -1 until getView binds a primary card, and while it is -1 makePrimary ignores calls.
     */
    private int primary = -1;

    public BillingAdapter(List<ListOfCreditCards.CreditCard> items) {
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
        return list != null ? Long.valueOf(getItem(position).id) : 0;
    }

    @Override
    public ListOfCreditCards.CreditCard getItem(int position) {
        return list != null ? list.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_billing_info, null);
            holder = new ViewHolder(convertView);
            // The holder goes into the tag so recycled rows skip the view lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ListOfCreditCards.CreditCard card = getItem(position);

        holder.textHeader.setText(StringHelper.toUpperCaseSafe(CreditCardHelper.getCardHeader(card)));
        holder.textCardInfo.setText(CreditCardHelper.getSubHeader(card));

        // Null type names become empty strings before the icon lookup.
        String paymentMethodType = card.paymentMethodType != null ? card.paymentMethodType : "";
        String cardType = card.cardTypeName != null ? card.cardTypeName : "";
        int resourceId = CreditCardHelper.getCreditCardImage(paymentMethodType, cardType);
        holder.cardIcon.setImageResource(resourceId);
        // The icon is made visible on each bind, since a recycled row may carry an earlier
        // visibility.
        holder.cardIcon.setVisibility(View.VISIBLE);

        if (card.isPrimary) {
            holder.primary.setVisibility(View.VISIBLE);
            // Saved for the mutators below. It changes only when another primary card is bound or
            // when removeItem resets it.
            primary = position;
        } else {
            holder.primary.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Moves the flag from the recorded primary card to the given row. It has no effect when the
     * position is already primary or when none is recorded. The recorded index catches up on the
     * next bind.
     */
    public void makePrimary(int position) {
        if (position != primary && primary > -1) {
            getItem(position).isPrimary = true;
            getItem(primary).isPrimary = false;

            notifyDataSetChanged();
        }
    }

    public void removeItem(int position) {
        if (position == primary && getCount() > 1) {
            // The card at the last index is flagged before the removal. In this branch the
            // recorded primary index is left as it is; every other removal resets it to -1.
            getItem(getCount() - 1).isPrimary = true;
        } else {
            primary = -1;
        }
        getItemList().remove(position);
        notifyDataSetChanged();
    }

    public void insertNew(ListOfCreditCards.CreditCard card) {
        // A new primary card goes to the top after the old primary is unflagged. Any other card
        // goes to index 1, which requires the list to hold at least one card.
        if (card.isPrimary) {
            if (primary != -1) {
                getItem(primary).isPrimary = false;
            }
            getItemList().add(0, card);
        } else {
            getItemList().add(1, card);
        }
        notifyDataSetChanged();
    }

    public void setItem(int position, ListOfCreditCards.CreditCard card) {
        List<ListOfCreditCards.CreditCard> list = getItemList();
        // A null list or a position past the end leaves everything unchanged.
        if (list != null && position < getCount()) {
            list.set(position, card);
            // Demoting the primary card promotes the last card, and promoting another card moves
            // the flag onto it. Any other replacement just redraws.
            if (position == primary && !card.isPrimary) {
                makePrimary(getCount() - 1);
            } else if (position != primary && card.isPrimary) {
                makePrimary(position);
            } else {
                notifyDataSetChanged();
            }
        }
    }

    protected static class ViewHolder {
        public CustomTextView textHeader;
        public CustomTextView textCardInfo;
        public ImageView cardIcon;
        public View primary;

        public ViewHolder(View itemView) {
            textHeader = (CustomTextView) itemView.findViewById(R.id.text_view_billing_title);
            textCardInfo = (CustomTextView) itemView.findViewById(R.id.text_view_card_info);
            cardIcon = (ImageView) itemView.findViewById(R.id.image_view_credit_card);
            primary = itemView.findViewById(R.id.text_view_billing_primary);
        }
    }
}
