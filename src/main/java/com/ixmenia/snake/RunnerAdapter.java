/*
 * Backs an Android list of packet runners and picks one of two row layouts for each item. Runners
 * with status 2 become ranked rows with a position badge, run count, distance and amount; every
 * other status gets a row with a status label and, when showActions is set, take-back or pass and
 * ignore buttons. Button taps go through StatusClickListener to whichever TakebackCallback or
 * ActionCallback the owner has registered. Callers add items with addRunners and must notify the
 * adapter themselves, since nothing here calls notifyDataSetChanged.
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
import com.ixmenia.snake.ApiResult.PacketRunnerResult;
import com.ixmenia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class RunnerAdapter extends BaseAdapter {

    /**
     * Backing list for all rows; addRunners appends to it and getRunners hands out this same list,
     * so changes made through either show on the next redraw.
     */
    private List<PacketRunnerResult> runners = new ArrayList<>();
    private Context context;
    /**
     * When false, non-ranked rows show only the figure and nickname, and the status text and
     * buttons stay hidden.
     */
    private boolean showActions;
    private TakebackCallback takebackCallback;
    private ActionCallback actionCallback;
    /**
     * A value above 2 hides every action button while the status text still shows; the default 0
     * leaves the buttons as the status sets them.
     */
    private int listType;
    /**
     * Created once from the context, so every row inflation reuses it.
     */
    private LayoutInflater inflater;

    public RunnerAdapter(Context context, boolean showActions) {
        this.context = context;
        this.showActions = showActions;
        this.inflater = LayoutInflater.from(this.context);
    }

    public void setTakebackCallback(TakebackCallback callback) {
        this.takebackCallback = callback;
    }

    public void setActionCallback(ActionCallback callback) {
        this.actionCallback = callback;
    }

    public void setListType(int listType) {
        this.listType = listType;
    }

    public List<PacketRunnerResult> getRunners() {
        return runners;
    }

    /**
     * Appends without clearing or filtering duplicates, so paged loads accumulate; the caller must
     * call notifyDataSetChanged.
     */
    public void addRunners(List<PacketRunnerResult> list) {
        this.runners.addAll(list);
    }

    @Override
    public int getCount() {
        return runners.size();
    }

    @Override
    public Object getItem(int position) {
        return runners.get(position);
    }

    /**
     * Uses the runner's id from the server as the row id, not the position.
     */
    @Override
    public long getItemId(int position) {
        return runners.get(position).id;
    }

    /**
     * Status 2 picks the ranked layout and any other status the unranked one; each binder checks
     * the tag type of the recycled view, so a view from the other layout is not reused.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        PacketRunnerResult runner = runners.get(position);
        if (runner.status == 2) {
            return bindRankItem(position, runner, view);
        }
        return bindUnnormalItem(position, runner, view);
    }

    /**
     * Reuses view only when its tag is a RankViewHolder; a null view or one from the unranked
     * layout leads to a fresh inflation whose children are cached in a new holder.
     */
    private View bindRankItem(final int position, final PacketRunnerResult runner, View view) {
        RankViewHolder viewHolder = view != null && view.getTag() instanceof RankViewHolder ? (RankViewHolder) view.getTag() : null;
        if (viewHolder == null) {
            // Inflated with a null parent, so layout params on the XML root are not applied.
            view = inflater.inflate(R.layout.packet_runner_list_item, null);
            viewHolder = new RankViewHolder();
            viewHolder.nickname = (TextView) view.findViewById(R.id.tv_nickname);
            viewHolder.description = (TextView) view.findViewById(R.id.tv_desc);
            viewHolder.amount = (TextView) view.findViewById(R.id.tv_amount);
            viewHolder.badge = (TextView) view.findViewById(R.id.tv_badge_number);
            viewHolder.figure = (ImageView) view.findViewById(R.id.riv_figure);
            view.setTag(viewHolder);
        }

        ImageView figureView = viewHolder.figure;
        // Resets the figure to the placeholder before the asynchronous load, so a recycled row
        // does not keep showing the previous runner's picture.
        figureView.setImageResource(R.mipmap.person_figure);
        ImageManager.instance.loadImage(runner.figure, new ImageViewCallback(figureView));
        viewHolder.nickname.setText(runner.nickname);
        // Shows the run count and runMileage divided by 1000 to two decimals; for example, 5230
        // becomes 5.23 before formatting.
        viewHolder.description.setText(String.format("已跑%d次，共%s公里",
                runner.runTimes,
                StringUtils.formatDecimalTrimmed(runner.runMileage / 1000, 2, true)));
        viewHolder.amount.setText(StringUtils.formatDecimal(runner.runAmount, 2) + "元");
        // A lone runner gets no badge; with two or more runners, every ranked row shows one.
        if(runners.size() == 1){
            viewHolder.badge.setVisibility(View.GONE);
        }else{
            viewHolder.badge.setVisibility(View.VISIBLE);
        }
        // The badge is the 1-based position, which counts every row, non-ranked ones included, so
        // the rank follows the server's order; positions 0, 1 and 2 get the champion, second and
        // third backgrounds, and the rest share one.
        int badgeNum = position + 1;
        viewHolder.badge.setText(String.valueOf(badgeNum));
        if (badgeNum == 1) {
            viewHolder.badge.setBackgroundResource(R.drawable.runner_badge_champion);
        } else if (badgeNum == 2) {
            viewHolder.badge.setBackgroundResource(R.drawable.runner_badge_second);
        } else if (badgeNum == 3) {
            viewHolder.badge.setBackgroundResource(R.drawable.runner_badge_third);
        } else {
            viewHolder.badge.setBackgroundResource(R.drawable.runner_badge_other);
        }
        return view;
    }
    /**
     * Reuses view only when its tag is an UnnormalViewHolder; otherwise it inflates the unranked
     * layout and caches its children.
     */
    public View bindUnnormalItem(int position, PacketRunnerResult runner, View view) {
        UnnormalViewHolder viewHolder = view != null && view.getTag() instanceof UnnormalViewHolder ? (UnnormalViewHolder) view.getTag() : null;
        if (viewHolder == null) {
            view = inflater.inflate(R.layout.packet_unnormal_runner_list_item, null);
            viewHolder = new UnnormalViewHolder();
            viewHolder.nickname = (TextView) view.findViewById(R.id.tv_nickname);
            viewHolder.figure = (ImageView) view.findViewById(R.id.riv_figure);
            viewHolder.statusText = (TextView) view.findViewById(R.id.tv_status);
            viewHolder.takebackButton = (TextView) view.findViewById(R.id.tv_takeback);
            viewHolder.passButton = (TextView) view.findViewById(R.id.tv_pass);
            viewHolder.ignoreButton = (TextView) view.findViewById(R.id.tv_ignore);
            view.setTag(viewHolder);
        }

        ImageView figureView = viewHolder.figure;
        figureView.setImageResource(R.mipmap.person_figure);
        ImageManager.instance.loadImage(runner.figure, new ImageViewCallback(figureView));
        viewHolder.nickname.setText(runner.nickname);
        // Hides the label and all three buttons first, so a recycled row starts clean, and
        // statuses other than 1 and 3 to 6, or showActions set to false, show none of them.
        viewHolder.statusText.setVisibility(View.GONE);
        viewHolder.takebackButton.setVisibility(View.GONE);
        viewHolder.passButton.setVisibility(View.GONE);
        viewHolder.ignoreButton.setVisibility(View.GONE);

        if (showActions) {
            // One listener per bind holds this runner, so a tap reports the row's current runner
            // even on a recycled view.
            StatusClickListener listener = new StatusClickListener(runner);
            // Status 1 shows a label and the take-back button.
            if (runner.status == 1) {
                viewHolder.statusText.setText("未认领");
                viewHolder.statusText.setVisibility(View.VISIBLE);
                viewHolder.takebackButton.setVisibility(View.VISIBLE);
                viewHolder.passButton.setVisibility(View.GONE);
                viewHolder.ignoreButton.setVisibility(View.GONE);
                viewHolder.takebackButton.setOnClickListener(listener);
            } else if (runner.status == 3) {
                viewHolder.statusText.setText("");
                viewHolder.statusText.setVisibility(View.GONE);
                viewHolder.takebackButton.setVisibility(View.GONE);
                viewHolder.passButton.setVisibility(View.VISIBLE);
                viewHolder.ignoreButton.setVisibility(View.VISIBLE);
                viewHolder.passButton.setOnClickListener(listener);
                viewHolder.ignoreButton.setOnClickListener(listener);
            } else if (runner.status == 4) {
                viewHolder.statusText.setText("已忽略");
                viewHolder.statusText.setVisibility(View.VISIBLE);
                viewHolder.takebackButton.setVisibility(View.GONE);
                viewHolder.passButton.setVisibility(View.GONE);
                viewHolder.ignoreButton.setVisibility(View.GONE);
            } else if (runner.status == 5) {
                viewHolder.statusText.setText("已收回");
                viewHolder.statusText.setVisibility(View.VISIBLE);
                viewHolder.takebackButton.setVisibility(View.GONE);
                viewHolder.passButton.setVisibility(View.GONE);
                viewHolder.ignoreButton.setVisibility(View.GONE);
            } else if (runner.status == 6) {
                viewHolder.statusText.setText("已通过");
                viewHolder.statusText.setVisibility(View.VISIBLE);
                viewHolder.takebackButton.setVisibility(View.GONE);
                viewHolder.passButton.setVisibility(View.GONE);
                viewHolder.ignoreButton.setVisibility(View.GONE);
            }
            // Runs after the status branches, so it overrides any button they made visible.
            if (listType > 2) {
                viewHolder.takebackButton.setVisibility(View.GONE);
                viewHolder.passButton.setVisibility(View.GONE);
                viewHolder.ignoreButton.setVisibility(View.GONE);
            }
        }
        return view;
    }

    /**
     * Caches the child views of an unranked row, so a reused view skips findViewById.
     */
    class UnnormalViewHolder {
        TextView nickname;
        ImageView figure;
        TextView statusText;
        TextView takebackButton;
        TextView passButton;
        TextView ignoreButton;
    }

    /**
     * Caches the child views of a ranked row, so a reused view skips findViewById.
     */
    class RankViewHolder{
        TextView nickname;
        TextView description;
        TextView amount;
        TextView badge;
        ImageView figure;
    }

    /**
     * Called with the row's runner when its take-back button is tapped; if none is set, the tap is
     * dropped.
     */
    public interface TakebackCallback {
        void onTakeback(PacketRunnerResult result);
    }

    /**
     * Receives the pass and ignore taps shown on status-3 rows; if none is set, both taps are
     * dropped.
     */
    public interface ActionCallback {
        void onPass(PacketRunnerResult result);

        void onIgnore(PacketRunnerResult result);
    }

    /**
     * An inner class, so it reads the adapter's callbacks at click time, and a callback set after
     * binding still takes effect.
     */
    class StatusClickListener implements View.OnClickListener {

        private PacketRunnerResult result;

        public StatusClickListener(PacketRunnerResult result) {
            this.result = result;
        }

        @Override
        public void onClick(View view) {
            // Dispatches on the clicked view's id: take-back returns early, pass and ignore need
            // actionCallback, and any other id does nothing.
            if (view.getId() == R.id.tv_takeback) {
                if (takebackCallback != null) {
                    takebackCallback.onTakeback(this.result);
                }
                return;
            }
            if (actionCallback != null) {
                if (view.getId() == R.id.tv_pass) {
                    actionCallback.onPass(this.result);
                } else if (view.getId() == R.id.tv_ignore) {
                    actionCallback.onIgnore(this.result);
                }
            }
        }
    }
}
