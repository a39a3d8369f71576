/*
 * Lets the user pick contacts from a User list shown in item_systemcontact, with the checkbox
 * always visible. The picks live in selectedList, one flag per position, which
 * CopyContactsListMultiple reads through getSelectedList. In multi-select mode each tap toggles
 * one flag. Otherwise a tap clears every flag, sets the tapped one and refreshes the list so other
 * rows uncheck. Taps on the checkbox, name and phone all follow this rule.
 */
package com.beltetra.matrixcall.listadapter;

import android.view.View;
import android.widget.CheckBox;

import com.beltetra.matrixcall.R;
import com.beltetra.matrixcall.entity.User;
import com.beltetra.matrixcall.global.CopyContactsListMultiple;
import com.othershe.baseadapter.ViewHolder;
import com.othershe.baseadapter.base.CommonBaseAdapter;

import java.util.List;

public class SystemContactListAdapter extends CommonBaseAdapter<User> {
    CopyContactsListMultiple ctx;
    boolean bMultiSelectMode;
    /**
     * Must hold at least one flag per item, since it is indexed by position. Single-select mode
     * clears its full length.
     */
    boolean[] selectedList;

    public boolean[] getSelectedList() {
        return selectedList;
    }

    public void setSelectedList(boolean[] selectedList) {
        this.selectedList = selectedList;
    }

    public SystemContactListAdapter(CopyContactsListMultiple ctx, List<User> datas, boolean isLoadMore, boolean bMultiSelectMode, boolean[] selectedList) {
        super(ctx, datas, isLoadMore);
        this.ctx = ctx;
        this.selectedList = selectedList;
        this.bMultiSelectMode = bMultiSelectMode;
    }

    @Override
    protected void convert(ViewHolder holder, User data, final int position) {
        holder.getView(R.id.chk_sel).setVisibility(View.VISIBLE);
        ((CheckBox) holder.getView(R.id.chk_sel)).setChecked(selectedList[position]);
        holder.setOnClickListener(R.id.chk_sel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox  chk = (CheckBox) holder.getView(R.id.chk_sel);
                // The checkbox has already toggled itself when this runs, so multi-select only
                // records its new state.
                if(bMultiSelectMode){
                    selectedList[position] = chk.isChecked();
                }
                else{
                    // Example: flags [true, false, true] with a tap on position 1 become [false,
                    // false, false], then [false, true, false]. Tapping a row that is already
                    // selected keeps it selected, because its flag is always set to true.
                    for(int i = 0; i < selectedList.length; i ++){
                        selectedList[i] = false;
                    }
                    selectedList[position] = true;
                    // Re-checks the box, undoing the self-toggle that happens when an already
                    // checked box is tapped in single-select mode.
                    chk.setChecked(true);
                    // Rebinds all rows so convert reloads every checkbox from the cleared array.
                    notifyDataSetChanged();
                }
            }
        });

        holder.setText(R.id.txt_username, data.getUsername());
        holder.setText(R.id.txt_phone, data.getTelephone());
        holder.setOnClickListener(R.id.txt_username, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox chk = (CheckBox) holder.getView(R.id.chk_sel);
                if(bMultiSelectMode){
                    // A tap on the name does not toggle the box, so the handler flips it by hand
                    // and stores the result.
                    chk.setChecked(!chk.isChecked());
                    selectedList[position] = chk.isChecked();
                }
                else{
                    for(int i = 0; i < selectedList.length; i ++){
                        selectedList[i] = false;
                    }
                    selectedList[position] = true;
                    chk.setChecked(true);
                    notifyDataSetChanged();
                }
            }
        });
        // Behaves exactly like the name listener, so a tap on either text selects the row the same
        // way.
        holder.setOnClickListener(R.id.txt_phone, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox chk = (CheckBox) holder.getView(R.id.chk_sel);
                if(bMultiSelectMode){
                    chk.setChecked(!chk.isChecked());
                    selectedList[position] = chk.isChecked();
                }
                else{
                    for(int i = 0; i < selectedList.length; i ++){
                        selectedList[i] = false;
                    }
                    selectedList[position] = true;
                    chk.setChecked(true);
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.item_systemcontact;
    }
}
