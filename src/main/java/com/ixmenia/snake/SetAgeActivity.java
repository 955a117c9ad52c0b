/*
 * Age step of the profile flow: a horizontal RulerWheel picks a whole number of years, shown as "N
 * 岁" above the button, sent as age and stored through UserManager.updateAge; the flow then goes on
 * to height.
 */
package com.ixmenia.snake;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixmenia.snake.entities.User;
import com.ixmenia.snake.session.UserManager;
import com.ixmenia.widgets.RulerWheel;

public class SetAgeActivity extends SetProfileActivityBase implements RulerWheel.HorizontalScrollListener {

    private RulerWheel ageWheel;
    private TextView valueView;

    @Override
    protected void initField(User user) {
        setContentView(R.layout.activity_set_age);
        setTitle("设置年龄");
        ageWheel = (RulerWheel) findViewById(R.id.rw_age);
        valueView = (TextView) findViewById(R.id.tv_value);
        // A missing or non-positive stored age leaves the wheel at its layout default.
        if (user != null && user.age != null && user.age > 0) {
            ageWheel.setValue(user.age);
        }
        ageWheel.setScrollingListener(this);
        // Called once by hand so the label shows the starting value before any scroll.
        onScrollEnd(ageWheel);
    }

    @Override
    protected boolean putField(JsonObject params) {
        params.addProperty("age", ageWheel.getValue());
        return true;
    }

    @Override
    protected void saveField() {
        UserManager.updateAge(this, ageWheel.getValue());
    }

    @Override
    protected Class<?> nextStep() {
        return SetHeightActivity.class;
    }

    @Override
    public void onScrollStart(RulerWheel rulerWheel) {
    }

    @Override
    public void onScrolling(RulerWheel rulerWheel, int oldValue, int newValue) {
        // Every scroll step refreshes the label, not only the end of the scroll.
        onScrollEnd(rulerWheel);
    }

    @Override
    public void onScrollEnd(RulerWheel rulerWheel) {
        valueView.setText(rulerWheel.getValue() + " 岁");
    }
}
