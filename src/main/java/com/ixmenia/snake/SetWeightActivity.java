/*
 * Last profile step: the RulerWheel's integer value is twice the weight in kilograms, so weight()
 * halves it. The value is shown with one decimal as "N kg", sent as weight and stored through
 * UserManager.updateWeight, and the flow ends at MainActivity.
 */
package com.ixmenia.snake;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixmenia.snake.entities.User;
import com.ixmenia.snake.session.UserManager;
import com.ixmenia.utils.StringUtils;
import com.ixmenia.widgets.RulerWheel;

/** The ruler counts half kilograms (step mode 1 labels every other tick with half its value). */
public class SetWeightActivity extends SetProfileActivityBase implements RulerWheel.HorizontalScrollListener {

    private RulerWheel weightWheel;
    private TextView valueView;

    @Override
    protected void initField(User user) {
        setContentView(R.layout.activity_set_weight);
        setTitle("设置体重");
        weightWheel = (RulerWheel) findViewById(R.id.rw_weight);
        valueView = (TextView) findViewById(R.id.tv_value);
        if (user != null && user.weight != null && user.weight > 0) {
            // Doubling and rounding snaps the stored weight to half kilograms: 62.3 kg gives
            // 124.6, rounded to 125, which reads back as 62.5.
            weightWheel.setValue((int) Math.round(user.weight * 2));
        }
        weightWheel.setScrollingListener(this);
        onScrollEnd(weightWheel);
    }

    private double weight() {
        // Dividing by 2.0 keeps the half: 125 gives 62.5, not 62.
        return weightWheel.getValue() / 2.0;
    }

    @Override
    protected boolean putField(JsonObject params) {
        params.addProperty("weight", weight());
        return true;
    }

    @Override
    protected void saveField() {
        UserManager.updateWeight(this, weight());
    }

    @Override
    protected Class<?> nextStep() {
        return MainActivity.class;
    }

    @Override
    public void onScrollStart(RulerWheel rulerWheel) {
    }

    @Override
    public void onScrolling(RulerWheel rulerWheel, int oldValue, int newValue) {
        onScrollEnd(rulerWheel);
    }

    @Override
    public void onScrollEnd(RulerWheel rulerWheel) {
        valueView.setText(StringUtils.formatDecimal(weight(), 1) + " kg");
    }
}
