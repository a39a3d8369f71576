/*
 * Binds User rows into the item_contact layout for ContactActivity in one of two modes chosen by
 * bSelectAction. In browse mode, tapping a row's name, phone or extra text opens
 * ContactDetailActivity with that contact's fields as extras. In selection mode, the row checkbox
 * is shown and taps toggle the matching entry of selectedList. A long press on any of the three
 * text views calls the activity's changeToSelectionMode. selectedList is the caller's own array,
 * stored and returned without copying and indexed by adapter position, so it needs at least one
 * slot per item while selection mode is on.
 */
package com.beltetra.matrixcall.listadapter;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.beltetra.matrixcall.ContactActivity;
import com.beltetra.matrixcall.ContactDetailActivity;
import com.beltetra.matrixcall.R;
import com.beltetra.matrixcall.entity.User;
import com.beltetra.matrixcall.global.GLOBAL;
import com.othershe.baseadapter.ViewHolder;
import com.othershe.baseadapter.base.CommonBaseAdapter;

import java.util.List;

public class ContactListAdapter extends CommonBaseAdapter<User> {
    ContactActivity ctx;
    /**
     * The click listener reads this flag when the tap happens, so setSelectionMode changes what
     * taps do at once. Checkbox visibility is only set in convert, so a row changes it only when
     * it is bound again.
     */
    boolean bSelectAction;
    /**
     * One flag per adapter position, written by clicks and read back on every bind; the caller
     * reads the result through getSelectedList.
     */
    boolean[] selectedList;

    public boolean[] getSelectedList() {
        return selectedList;
    }

    public void setSelectedList(boolean[] selectedList) {
        this.selectedList = selectedList;
    }

    /**
     * Only stores the flag; no refresh happens here, so rows already on screen keep their checkbox
     * visibility until they are rebound.
     */
    public void setSelectionMode(boolean bSelectAction) {
        this.bSelectAction = bSelectAction;
    }

    public ContactListAdapter(ContactActivity ctx, List<User> datas, boolean isLoadMore, boolean bSelectAction, boolean[] selectedList) {
        super(ctx, datas, isLoadMore);
        this.ctx = ctx;
        this.bSelectAction = bSelectAction;
        this.selectedList = selectedList;
    }

    @Override
    protected void convert(ViewHolder holder, User data, final int position) {
        if (this.bSelectAction) {
            final User contact = getItem(position);
            holder.getView(R.id.chk_sel).setVisibility(View.VISIBLE);
            // The row whose telephone equals GLOBAL.PHONE_NUMBER gets a disabled, unchecked box.
            // It is neither bound from nor written into selectedList.
            if (contact.getTelephone().equals(GLOBAL.PHONE_NUMBER)) {
                holder.getView(R.id.chk_sel).setEnabled(false);
                ((CheckBox) holder.getView(R.id.chk_sel)).setChecked(false);
            } else{
                holder.getView(R.id.chk_sel).setEnabled(true);
                ((CheckBox) holder.getView(R.id.chk_sel)).setChecked(selectedList[position]);
                // A CheckBox toggles itself before its click listener runs, so this handler only
                // copies the new state into selectedList.
                holder.setOnClickListener(R.id.chk_sel, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CheckBox  chk = (CheckBox) holder.getView(R.id.chk_sel);
                        selectedList[position] = chk.isChecked();
                    }
                });
            }
        }
        else{
            holder.getView(R.id.chk_sel).setVisibility(View.INVISIBLE);
        }
        holder.setText(R.id.txt_username, data.getUsername());
        holder.setText(R.id.txt_phone, data.getTelephone());
        holder.setText(R.id.txt_extra, data.getExtra());
        // One listener is shared by the three text views. In selection mode it must flip the
        // checkbox by hand, because a tap on the text does not toggle it. The row with
        // GLOBAL.PHONE_NUMBER is skipped here too, so that row's flag is never set from the text
        // either.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                User contact = getItem(position);
                if(bSelectAction){
                    if(!contact.getTelephone().equals(GLOBAL.PHONE_NUMBER)) {
                        CheckBox chk = (CheckBox) holder.getView(R.id.chk_sel);
                        chk.setChecked(!chk.isChecked());
                        selectedList[position] = chk.isChecked();
                    }
                }
                else {
                    Intent intent = new Intent(ctx, ContactDetailActivity.class);
                    // The detail screen gets "new_contact" set to 0 together with the id, name,
                    // extra and phone of the tapped contact.
                    intent.putExtra("new_contact", 0);
                    intent.putExtra("id", contact.getId());
                    intent.putExtra("realname", contact.getUsername());
                    intent.putExtra("extra", contact.getExtra());
                    intent.putExtra("phone_number", contact.getTelephone());
                    ctx.startActivity(intent);
                }
            }
        };
        holder.setOnClickListener(R.id.txt_username, listener);
        holder.setOnClickListener(R.id.txt_phone, listener);
        holder.setOnClickListener(R.id.txt_extra, listener);
        // Returning false reports the long press as not consumed, so the view's normal click can
        // still fire when the finger lifts.
        holder.getView(R.id.txt_username).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ctx.changeToSelectionMode();
                return false;
            }
        });
        holder.getView(R.id.txt_phone).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ctx.changeToSelectionMode();
                return false;
            }
        });
        holder.getView(R.id.txt_extra).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ctx.changeToSelectionMode();
                return false;
            }
        });
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.item_contact;
    }
}
