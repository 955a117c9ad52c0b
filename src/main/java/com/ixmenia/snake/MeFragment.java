/*
 * Drives the profile tab. It fills the profile rows from the logged-in user and opens the matching
 * screen when a row is tapped. The view tree is inflated once, but each onCreateView redraws from
 * the stored user and asks UserManager for user info, redrawing again when the callback returns.
 * The five editors start for a result with request codes 1 to 5, and onActivityResult re-reads the
 * stored user and redraws only the field for that code. When user.hasBindWx is true, the nickname
 * and sex rows lose their arrows and do not open an editor.
 */
package com.ixmenia.snake;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmenia.api.image.ImageManager;
import com.ixmenia.api.image.ImageViewCallback;
import com.ixmenia.snake.entities.User;
import com.ixmenia.snake.session.UserManager;
import com.ixmenia.utils.StringUtils;

public class MeFragment extends BaseFragment implements View.OnClickListener {
    private View rootView;
    private ImageView avatarView;
    private TextView nicknameView;
    private TextView descView;
    private TextView mileageView;
    private TextView balanceView;
    private TextView sexView;
    private TextView ageView;
    private TextView heightView;
    private TextView weightView;
    private View nicknameRow;
    private View nicknameArrow;
    private View sexRow;
    private View sexArrow;
    private View ageRow;
    private View heightRow;
    private View weightRow;
    private View mileageRow;
    private View balanceRow;
    private View accountRow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates and binds views; the refresh and fetch below run on every
        // call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_me, container, false);

            avatarView = (ImageView) rootView.findViewById(R.id.riv_figure);
            nicknameView = (TextView) rootView.findViewById(R.id.tv_nickname);
            descView = (TextView) rootView.findViewById(R.id.tv_desc);
            mileageView = (TextView) rootView.findViewById(R.id.tv_mileage);
            balanceView = (TextView) rootView.findViewById(R.id.tv_amount);
            sexView = (TextView) rootView.findViewById(R.id.tv_sex);
            ageView = (TextView) rootView.findViewById(R.id.tv_age);
            heightView = (TextView) rootView.findViewById(R.id.tv_height);
            weightView = (TextView) rootView.findViewById(R.id.tv_weight);
            nicknameRow = rootView.findViewById(R.id.ll_nickname);
            nicknameArrow = rootView.findViewById(R.id.iv_nickname_go);
            sexRow = rootView.findViewById(R.id.ll_sex);
            sexArrow = rootView.findViewById(R.id.iv_sex_go);
            ageRow = rootView.findViewById(R.id.ll_age);
            heightRow = rootView.findViewById(R.id.ll_height);
            weightRow = rootView.findViewById(R.id.ll_weight);
            mileageRow = rootView.findViewById(R.id.rl_mileage);
            balanceRow = rootView.findViewById(R.id.rl_amount);
            accountRow = rootView.findViewById(R.id.ll_account);

            nicknameRow.setOnClickListener(this);
            sexRow.setOnClickListener(this);
            ageRow.setOnClickListener(this);
            heightRow.setOnClickListener(this);
            weightRow.setOnClickListener(this);
            mileageRow.setOnClickListener(this);
            balanceRow.setOnClickListener(this);
            accountRow.setOnClickListener(this);
        }
        refreshUser();
        // The anonymous callback redraws the whole profile once UserManager reports back.
        UserManager.fetchUserInfo(getActivity(), new UserManager.UserCallback() {
            @Override
            public void onResult(User user) {
                refreshUser();
            }
        });
        return rootView;
    }

    private void refreshUser() {
        User user = UserManager.getLoggedInUser(getActivity());
        // With no logged-in user, every view keeps its previous content.
        if (user != null) {
            nicknameView.setText(user.nickname);
            // Only sex == 1 counts as male. Any other value, including 0, shows the female icon
            // and label.
            if (user.sex == 1) {
                Drawable drawable = getResources().getDrawable(R.mipmap.ic_friend_sex_male);
                int height = drawable.getIntrinsicHeight();
                // setCompoundDrawables draws with the drawable's own bounds, so the bounds are set
                // to the intrinsic size first. Without them the icon would have zero size.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), height);
                nicknameView.setCompoundDrawables(null, null, drawable, null);
                sexView.setText("男");
            } else {
                Drawable drawable = getResources().getDrawable(R.mipmap.ic_friend_sex_female);
                int height = drawable.getIntrinsicHeight();
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), height);
                nicknameView.setCompoundDrawables(null, null, drawable, null);
                sexView.setText("女");
            }
            ImageManager.instance.loadImage(user.figure, new ImageViewCallback(avatarView));
            // Last-run mileage is divided by 1000 and formatted with two decimals, so 5234 becomes
            // 5.234 before formatting. StringUtils.timeAgo of lastRunTime follows it.
            descView.setText(String.format("最近一次运动%s公里 %s", StringUtils.formatDecimal(user.lastRunMileage / 1000.0, 2), StringUtils.timeAgo(user.lastRunTime)));
            mileageView.setText(String.format("%s公里", StringUtils.formatDecimal(user.mileage / 1000.0, 2)));
            balanceView.setText(String.format("%s元", StringUtils.formatDecimal(user.balance, 2)));
            // age, height and weight may be null. A null or non-positive value shows the not-set
            // label instead of a number.
            if (user.age != null && user.age > 0) {
                ageView.setText(String.valueOf(user.age));
            } else {
                ageView.setText("未设置");
            }
            if (user.height != null && user.height > 0) {
                // Height is appended as it is, while weight goes through formatDecimal with zero
                // decimals.
                heightView.setText(user.height + " cm");
            } else {
                heightView.setText("未设置");
            }
            if (user.weight != null && user.weight > 0) {
                weightView.setText(StringUtils.formatDecimal(user.weight, 0) + " kg");
            } else {
                weightView.setText("未设置");
            }
            // The arrows are hidden and the rows get a plain white background, matching
            // editNickname and editSex, which refuse to open for such a user.
            if (user.hasBindWx) {
                nicknameArrow.setVisibility(View.INVISIBLE);
                sexArrow.setVisibility(View.INVISIBLE);
                nicknameRow.setBackgroundColor(Color.WHITE);
                sexRow.setBackgroundColor(Color.WHITE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_nickname) {
            editNickname();
        } else if (v.getId() == R.id.ll_sex) {
            editSex();
        } else if (v.getId() == R.id.ll_age) {
            editAge();
        } else if (v.getId() == R.id.ll_height) {
            editHeight();
        } else if (v.getId() == R.id.ll_weight) {
            editWeight();
        } else if (v.getId() == R.id.rl_mileage) {
            Intent intent = new Intent(getActivity(), SportsRouteListActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.rl_amount) {
            Intent intent = new Intent(getActivity(), MyFundActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.ll_account) {
            Intent intent = new Intent(getActivity(), AccountActivity.class);
            startActivity(intent);
        }
    }

    private void editNickname() {
        User user = UserManager.getLoggedInUser(getActivity());
        // No editor opens when no user is stored or when hasBindWx is true. Request code 1 is
        // matched in onActivityResult.
        if (user != null && !user.hasBindWx) {
            Intent intent = new Intent(getActivity(), SetNicknameActivity.class);
            intent.putExtra("INTENT_EXTRA_IS_MODIFY", true);
            startActivityForResult(intent, 1);
        }
    }

    private void editSex() {
        User user = UserManager.getLoggedInUser(getActivity());
        if (user != null && !user.hasBindWx) {
            Intent intent = new Intent(getActivity(), SetSexActivity.class);
            intent.putExtra("INTENT_EXTRA_IS_MODIFY", true);
            startActivityForResult(intent, 2);
        }
    }

    private void editAge() {
        User user = UserManager.getLoggedInUser(getActivity());
        // Age, height and weight stay editable for every logged-in user, whatever hasBindWx is.
        if (user != null) {
            Intent intent = new Intent(getActivity(), SetAgeActivity.class);
            intent.putExtra("INTENT_EXTRA_IS_MODIFY", true);
            startActivityForResult(intent, 3);
        }
    }

    private void editHeight() {
        User user = UserManager.getLoggedInUser(getActivity());
        if (user != null) {
            Intent intent = new Intent(getActivity(), SetHeightActivity.class);
            intent.putExtra("INTENT_EXTRA_IS_MODIFY", true);
            startActivityForResult(intent, 4);
        }
    }

    private void editWeight() {
        User user = UserManager.getLoggedInUser(getActivity());
        if (user != null) {
            Intent intent = new Intent(getActivity(), SetWeightActivity.class);
            intent.putExtra("INTENT_EXTRA_IS_MODIFY", true);
            startActivityForResult(intent, 5);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled edits leave the views unchanged. The values are read back from the stored
        // user, not from data, so the editor must have saved its change there before returning OK.
        if (resultCode == Activity.RESULT_OK) {
            User user = UserManager.getLoggedInUser(getActivity());
            if (user == null) {
                return;
            }

            // Code 1 also reloads the avatar along with the nickname.
            if (requestCode == 1) {
                nicknameView.setText(user.nickname);
                ImageManager.instance.loadImage(user.figure, new ImageViewCallback(avatarView));
            } else if (requestCode == 2) {
                if (user.sex == 1) {
                    Drawable drawable = getResources().getDrawable(R.mipmap.ic_friend_sex_male);
                    int height = drawable.getIntrinsicHeight();
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), height);
                    nicknameView.setCompoundDrawables(null, null, drawable, null);
                    sexView.setText("男");
                } else {
                    Drawable drawable = getResources().getDrawable(R.mipmap.ic_friend_sex_female);
                    int height = drawable.getIntrinsicHeight();
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), height);
                    nicknameView.setCompoundDrawables(null, null, drawable, null);
                    sexView.setText("女");
                }
            } else if (requestCode == 3) {
                if (user.age != null && user.age > 0) {
                    ageView.setText(String.valueOf(user.age));
                } else {
                    ageView.setText("未设置");
                }
            } else if (requestCode == 4) {
                if (user.height != null && user.height > 0) {
                    heightView.setText(user.height + " cm");
                } else {
                    heightView.setText("未设置");
                }
            } else if (requestCode == 5) {
                if (user.weight != null && user.weight > 0) {
                    weightView.setText(StringUtils.formatDecimal(user.weight, 0) + " kg");
                } else {
                    weightView.setText("未设置");
                }
            }
        }
        // Reached for every result except an OK result with no stored user, which returns early.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
