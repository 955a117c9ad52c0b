/*
 * Shows how much the logged-in user has sent in packets, total amount and count, fetched from
 * /packet/sentTotal, plus buttons to the send, request and sent-list screens. The view tree is
 * built and the fetch started only on the first onCreateView of an instance; later calls return
 * the cached rootView. The content panel stays hidden until a fetch succeeds; on failure a
 * NetworkError view is added to the root once and its retry calls loadTotals again.
 */
package com.ixmenia.snake;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;
import com.ixmenia.snake.ApiResult.PacketSentTotalResult;
import com.ixmenia.snake.entities.User;
import com.ixmenia.snake.session.UserManager;
import com.ixmenia.utils.DialogUtils;
import com.ixmenia.utils.GsonFactory;
import com.ixmenia.utils.StringUtils;
import com.ixmenia.utils.ViewUtils;
import com.ixmenia.widgets.NetworkError;

public class SentPacketFragment extends Fragment implements View.OnClickListener {

    /**
     * Kept across onCreateView calls so the fragment builds its views once.
     */
    ViewGroup rootView;
    ImageView avatarView;
    TextView nicknameView;
    TextView totalAmountView;
    TextView countView;
    Button sendPacketButton;
    Button requestPacketButton;
    View contentPanel;
    /**
     * Created on the first failed load and reused afterwards.
     */
    NetworkError networkError;
    View totalAmountContainer;
    View packetCountContainer;

    User user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing the earlier rootView keeps all fields pointing at its children and avoids
        // fetching the totals again.
        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_sent_packet, container, false);

            contentPanel = rootView.findViewById(R.id.contentPanel);
            avatarView = (ImageView) rootView.findViewById(R.id.riv_figure);
            totalAmountView = (TextView) rootView.findViewById(R.id.tv_totalAmount);
            nicknameView = (TextView) rootView.findViewById(R.id.tv_nickname);
            countView = (TextView) rootView.findViewById(R.id.tv_count);
            sendPacketButton = (Button) rootView.findViewById(R.id.btn_send_packet);
            requestPacketButton = (Button) rootView.findViewById(R.id.btn_request_packet);
            totalAmountContainer = rootView.findViewById(R.id.ll_totalAmount_container);
            packetCountContainer = rootView.findViewById(R.id.ll_packet_count_container);

            totalAmountContainer.setOnClickListener(this);
            packetCountContainer.setOnClickListener(this);
            sendPacketButton.setOnClickListener(this);
            requestPacketButton.setOnClickListener(this);

            // With no logged-in user the avatar and nickname keep their layout defaults, but the
            // totals are still requested.
            user = UserManager.getLoggedInUser(getActivity());
            if (user != null) {
                ViewUtils.setUserFigure(user, avatarView);
                nicknameView.setText(user.nickname + "共发出");
            }

            // Hidden so the totals do not appear before the first response fills them in.
            contentPanel.setVisibility(View.GONE);

            loadTotals();
        }
        return rootView;
    }

    private void loadTotals() {
        // Each call, including every retry, shows its own wait dialog, which is handed to the
        // callback.
        Dialog dialog = DialogUtils.showWaitDialog(getActivity());
        ApiClient.get(getActivity(), "/packet/sentTotal", null, new ApiClient.DefaultCallback(getActivity(), dialog) {
            @Override
            public void onSuccess(ApiResponse response) {

                // amount is shown with two decimals, for example 12.5 as "12.50", and count as a
                // plain integer.
                PacketSentTotalResult result = GsonFactory.createGson().fromJson(response.data, PacketSentTotalResult.class);
                totalAmountView.setText(StringUtils.formatDecimal(result.amount, 2));
                countView.setText(String.valueOf(result.count));

                // After a successful retry the error view is hidden again.
                if (networkError != null) {
                    networkError.setVisibility(View.GONE);
                }

                contentPanel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(String errorMsg) {
                super.onError(errorMsg);
                // The error view is added to rootView only on the first failure; later failures
                // reuse it.
                if (networkError == null) {
                    networkError = new NetworkError(getActivity());
                    rootView.addView(networkError);
                    networkError.setOnRetryListener(new NetworkError.OnRetryListener() {
                        @Override
                        public void onRetry(NetworkError networkErrorView) {
                            // Retrying runs the whole load again, including a new wait dialog.
                            loadTotals();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_send_packet) {
            Intent intent = new Intent(getActivity(), SelectPacketTypeActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.btn_request_packet) {
            Intent intent = new Intent(getActivity(), RequestPacketActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.ll_totalAmount_container || v.getId() == R.id.ll_packet_count_container) {
            Intent intent = new Intent(getActivity(), SentPacketListActivity.class);
            startActivity(intent);
        }
    }
}
