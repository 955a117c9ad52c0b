/*
 * Sex step: a RadioGroup whose male and female buttons map to 1 and 2, with 0 for no choice, which
 * putField refuses with a toast. The value is sent as sex, stored through UserManager.updateSex,
 * and the flow goes on to age.
 */
package com.ixmenia.snake;

import android.widget.RadioGroup;

import com.google.gson.JsonObject;
import com.ixmenia.snake.entities.User;
import com.ixmenia.snake.session.UserManager;
import com.ixmenia.utils.DialogUtils;

/** 1 is male and 2 female, as WeChat gives them. */
public class SetSexActivity extends SetProfileActivityBase {

    private RadioGroup sexGroup;

    @Override
    protected void initField(User user) {
        setContentView(R.layout.activity_set_sex);
        setTitle("设置性别");
        sexGroup = (RadioGroup) findViewById(R.id.rg_sex);
        // Any other stored sex, 0 included, leaves both buttons unchecked.
        if (user != null && user.sex == 1) {
            sexGroup.check(R.id.rb_male);
        } else if (user != null && user.sex == 2) {
            sexGroup.check(R.id.rb_female);
        }
    }

    private int selectedSex() {
        int checked = sexGroup.getCheckedRadioButtonId();
        // e.g. rb_female checked gives 2; no button checked (id -1) gives 0.
        return checked == R.id.rb_male ? 1 : checked == R.id.rb_female ? 2 : 0;
    }

    @Override
    protected boolean putField(JsonObject params) {
        if (selectedSex() == 0) {
            DialogUtils.showToast(this, "请选择性别");
            return false;
        }
        params.addProperty("sex", selectedSex());
        return true;
    }

    @Override
    protected void saveField() {
        UserManager.updateSex(this, selectedSex());
    }

    @Override
    protected Class<?> nextStep() {
        return SetAgeActivity.class;
    }
}
