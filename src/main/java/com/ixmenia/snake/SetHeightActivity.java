/*
 * Height step of the profile flow: a VerticalRulerWheel picks a whole number of centimetres, shown
 * as "N cm", sent as height and stored through UserManager.updateHeight; the flow then goes on to
 * weight.
 */
package com.ixmenia.snake;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixmenia.snake.entities.User;
import com.ixmenia.snake.session.UserManager;
import com.ixmenia.widgets.VerticalRulerWheel;

public class SetHeightActivity extends SetProfileActivityBase implements VerticalRulerWheel.VerticalScrollListener {

    private VerticalRulerWheel heightWheel;
    private TextView valueView;

    @Override
    protected void initField(User user) {
        setContentView(R.layout.activity_set_height);
        setTitle("设置身高");
        heightWheel = (VerticalRulerWheel) findViewById(R.id.vrw_height);
        valueView = (TextView) findViewById(R.id.tv_value);
        // A missing or non-positive stored height leaves the wheel at its layout default.
        if (user != null && user.height != null && user.height > 0) {
            heightWheel.setValue(user.height);
        }
        heightWheel.setScrollingListener(this);
        // Called once by hand so the label matches the wheel before the user touches it.
        onScrollEnd(heightWheel);
    }

    @Override
    protected boolean putField(JsonObject params) {
        params.addProperty("height", heightWheel.getValue());
        return true;
    }

    @Override
    protected void saveField() {
        UserManager.updateHeight(this, heightWheel.getValue());
    }

    @Override
    protected Class<?> nextStep() {
        return SetWeightActivity.class;
    }

    @Override
    public void onScrollStart(VerticalRulerWheel rulerWheel) {
    }

    @Override
    public void onScrolling(VerticalRulerWheel rulerWheel, int oldValue, int newValue) {
        // The label follows each step of the scroll, not only its end.
        onScrollEnd(rulerWheel);
    }

    @Override
    public void onScrollEnd(VerticalRulerWheel rulerWheel) {
        valueView.setText(rulerWheel.getValue() + " cm");
    }
}
