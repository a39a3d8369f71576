/*
 * Lists group members as User rows in the item_contact layout with the checkbox hidden. Tapping a
 * row's name, phone or extra opens a confirmation dialog, and pressing OK calls
 * MemberActivity.removeMember with that row's telephone. The dialog text depends on how many
 * entries memberData holds at the time of the tap.
 */
package com.beltetra.matrixcall.listadapter;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.beltetra.matrixcall.MemberActivity;
import com.beltetra.matrixcall.R;
import com.beltetra.matrixcall.entity.User;
import com.othershe.baseadapter.ViewHolder;
import com.othershe.baseadapter.base.CommonBaseAdapter;

import java.util.List;

public class MemberListAdapter extends CommonBaseAdapter<User> {
    MemberActivity ctx;
    /**
     * This is the same list given to the base adapter, kept so the click handler can read its size
     * when the tap happens.
     */
    List<User> memberData;

    public MemberListAdapter(MemberActivity ctx, List<User> datas, boolean isLoadMore) {
        super(ctx, datas, isLoadMore);
        this.ctx = ctx;
        memberData = datas;
    }

    @Override
    protected void convert(ViewHolder holder, User data, final int position) {
        holder.setText(R.id.txt_username, data.getUsername());
        holder.setText(R.id.txt_phone, data.getTelephone());
        holder.setText(R.id.txt_extra, data.getExtra());
        // INVISIBLE hides the shared layout's checkbox but keeps its space, so the text columns
        // sit where they do in the contact list.
        holder.getView(R.id.chk_sel).setVisibility(View.INVISIBLE);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String showingMessage;
                // A size of exactly 2 picks the first string resource. Any other size, including
                // 1, picks the second.
                if(memberData.size() == 2)
                    showingMessage = ctx.getString(R.string.删除之后目前的通话键不再是分组的);
                else
                    showingMessage = ctx.getString(R.string.确定要删除吗);
                new AlertDialog.Builder(ctx)
                        .setTitle(ctx.getString(R.string.dialog_title_notice))
                        .setMessage(showingMessage)
                        .setPositiveButton(ctx.getString(R.string.dialog_ok), (dialog, whichButton) -> {
                            // The lambda captures data from this bind, so the number removed is
                            // the one shown in the tapped row. The cancel button has a null
                            // listener, so it only closes the dialog.
                            ctx.removeMember(data.getTelephone());
                        })
                        .setNegativeButton(ctx.getString(R.string.dialog_cancel), null)
                        .show();
            }
        };

        holder.setOnClickListener(R.id.txt_username, listener);
        holder.setOnClickListener(R.id.txt_phone, listener);
        holder.setOnClickListener(R.id.txt_extra, listener);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.item_contact;
    }
}
