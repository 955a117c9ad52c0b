/*
 * Template for one profile field per screen: initView reads the mode and calls initField, and the
 * submit button runs onClick. onClick asks putField for the value, posts it to
 * /account/updateProfile under a wait dialog, and only on success calls saveField, then either
 * returns RESULT_OK or opens nextStep. Subclasses supply only the four hooks; the base owns the
 * button, the request and the navigation.
 */
package com.ixmenia.snake;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;
import com.ixmenia.snake.entities.User;
import com.ixmenia.snake.session.UserManager;
import com.ixmenia.utils.DialogUtils;

/**
 * The profile screens (nickname, sex, age, height, weight). Started with INTENT_EXTRA_IS_MODIFY
 * true (MeFragment) each saves its one field and returns RESULT_OK; started without it they are
 * the first-run steps after sign-in, each opening the next, the last one MainActivity.
 */
public abstract class SetProfileActivityBase extends AppCompatActivityBase implements View.OnClickListener {

    /**
     * Set in initView before initField runs; false when the extra is absent.
     */
    protected boolean isModify;

    @Override
    protected boolean isHomeAsUpEnabled() {
        // The up arrow shows only in modify mode; the first-run steps have none.
        return getIntent().getBooleanExtra("INTENT_EXTRA_IS_MODIFY", false);
    }

    /** Sets the layout and shows the stored value (user may be null). */
    protected abstract void initField(User user);

    /** Adds the field to params, or shows why it can't and returns false. */
    protected abstract boolean putField(JsonObject params);

    /** Stores the saved value through UserManager. */
    protected abstract void saveField();

    /** The first-run step that follows this one. */
    protected abstract Class<?> nextStep();

    @Override
    protected void initView(Bundle savedInstanceState) {
        isModify = getIntent().getBooleanExtra("INTENT_EXTRA_IS_MODIFY", false);
        // initField sets the layout, so the button lookup below must come after it.
        initField(UserManager.getLoggedInUser(this));
        Button submitButton = (Button) findViewById(R.id.btn_submit);
        submitButton.setText(isModify ? "保存" : "下一步");
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        JsonObject params = new JsonObject();
        // A refused value stops here, before the wait dialog, so nothing needs dismissing.
        if (!putField(params)) {
            return;
        }
        // DefaultCallback dismisses this dialog in onComplete and toasts any failure.
        Dialog waitDialog = DialogUtils.showWaitDialog(this);
        ApiClient.post(this, "/account/updateProfile", params, new ApiClient.DefaultCallback(this, waitDialog) {
            @Override
            public void onSuccess(ApiResponse response) {
                // The local copy changes only after the server has accepted the value.
                saveField();
                if (isModify) {
                    setResult(RESULT_OK);
                } else {
                    // MainActivity may already lie below (LoginActivity opens it under SetAgeActivity).
                    Intent intent = new Intent(SetProfileActivityBase.this, nextStep());
                    // CLEAR_TOP with SINGLE_TOP reuses an instance already in the task and drops
                    // the screens above it, instead of stacking a second copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
                // Both modes close this step, whether it returned a result or opened the next one.
                finish();
            }
        });
    }
}
