/*
 * Nickname step: an EditText shows the stored nickname, the trimmed text is sent as nickname, and
 * an empty value is refused with a toast before any request; the flow then goes on to sex.
 */
package com.ixmenia.snake;

import android.widget.EditText;

import com.google.gson.JsonObject;
import com.ixmenia.snake.entities.User;
import com.ixmenia.snake.session.UserManager;
import com.ixmenia.utils.DialogUtils;
import com.ixmenia.utils.StringUtils;

public class SetNicknameActivity extends SetProfileActivityBase {

    private EditText nicknameEdit;

    @Override
    protected void initField(User user) {
        setContentView(R.layout.activity_set_nickname);
        setTitle("设置昵称");
        nicknameEdit = (EditText) findViewById(R.id.et_nickname);
        if (user != null) {
            nicknameEdit.setText(user.nickname);
        }
    }

    @Override
    protected boolean putField(JsonObject params) {
        // Trimmed, so a nickname of only spaces counts as empty.
        String nickname = nicknameEdit.getText().toString().trim();
        if (StringUtils.isEmpty(nickname)) {
            DialogUtils.showToast(this, "请输入昵称");
            return false;
        }
        params.addProperty("nickname", nickname);
        return true;
    }

    @Override
    protected void saveField() {
        // Reads the field again, trimmed the same way as in putField; the second argument is
        // passed as null.
        UserManager.updateProfile(this, nicknameEdit.getText().toString().trim(), null);
    }

    @Override
    protected Class<?> nextStep() {
        return SetSexActivity.class;
    }
}
