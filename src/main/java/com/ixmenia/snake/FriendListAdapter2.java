/*
 * Binds a list of friend results to rows with avatar, nickname, a last-activity line and total
 * mileage. The backing list can be replaced, appended to, read back or have one entry removed by
 * id. Only removeFriend requests a redraw itself. Rows are recycled through a FriendViewHolder
 * kept in the view's tag.
 */
package com.ixmenia.snake;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmenia.api.image.ImageManager;
import com.ixmenia.api.image.ImageViewCallback;
import com.ixmenia.snake.ApiResult.FriendResult;
import com.ixmenia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class FriendListAdapter2 extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;

    private List<FriendResult> friends = new ArrayList<FriendResult>();

    public FriendListAdapter2(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    public void setFriends(List<FriendResult> friends) {
        this.friends = friends;
    }

    /**
     * Returns the live backing list, so changes made through it show up in the adapter.
     */
    public List<FriendResult> getFriends() {
        return this.friends;
    }

    public void addFriends(List<FriendResult> friends) {
        this.friends.addAll(friends);
    }

    /**
     * Scans from the end, removes only the first match found there, then redraws; with ids [5, 7,
     * 5], removing 5 leaves [5, 7]. If no id matches, nothing changes and no redraw is requested.
     */
    public void removeFriend(long friendId) {
        for (int i = friends.size() - 1; i >= 0; i--) {
            if (friends.get(i).id == friendId) {
                friends.remove(i);
                notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public Object getItem(int position) {
        return this.friends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return this.friends.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FriendViewHolder holder = null;
        if (convertView != null && convertView.getTag() instanceof FriendViewHolder) {
            holder = (FriendViewHolder) convertView.getTag();
        }
        if (holder == null) {
            convertView = inflater.inflate(R.layout.activity_friend_list_item, null);
            holder = new FriendViewHolder();
            holder.nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
            holder.desc = (TextView) convertView.findViewById(R.id.tv_desc);
            holder.mileage = (TextView) convertView.findViewById(R.id.tv_mileage);
            holder.figure = (ImageView) convertView.findViewById(R.id.riv_figure);
            convertView.setTag(holder);
        }

        FriendResult friend = this.friends.get(position);
        ImageView figureImageView = holder.figure;
        // The placeholder is set first so a recycled row does not keep the previous friend's
        // avatar while the new one loads.
        figureImageView.setImageResource(R.mipmap.person_figure);
        ImageManager.instance.loadImage(friend.figure, new ImageViewCallback(figureImageView));
        holder.nickname.setText(friend.nickname);
        // With a last run time, the line shows that run's distance in kilometres with two decimals
        // and how long ago it was. Without one, it shows a fixed message saying the friend has not
        // started exercising.
        if (friend.lastRunTime != null) {
            holder.desc.setText(String.format("最近一次运动%s公里 %s", StringUtils.formatDecimal(friend.lastRunMileage / 1000.0, 2),
                    StringUtils.timeAgo(friend.lastRunTime)));
        } else {
            holder.desc.setText("这家伙很懒，还没开始运动");
        }
        // Total mileage is divided by 1000.0 and given two decimals with a kilometre suffix; 2500
        // becomes 2.5 before formatting.
        holder.mileage.setText(StringUtils.formatDecimal(friend.mileage / 1000.0, 2) + "公里");
        return convertView;
    }

    class FriendViewHolder {
        TextView nickname;
        ImageView figure;
        TextView desc;
        TextView mileage;
    }
}
