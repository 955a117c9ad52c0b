/*
 * A form for creating a packet: recipient count, total amount, amount per run, validity period,
 * minimum mileage and a message. When save is tapped, the fields are checked in order, a
 * PacketCreationRequest is posted to "/packet/create", and the request and its parsed result are
 * kept in static fields that the static getters expose. After a successful post, PacketPayActivity
 * starts for a result; when it returns RESULT_OK, this screen also returns RESULT_OK and finishes.
 * The "packetType" extra decides whether the recipient count is fixed at 1 and hidden. The uuid is
 * made once in initView, so every save from the same screen sends the same uuid.
 */
package com.ixmenia.snake;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;
import com.ixmenia.snake.ApiRequest.PacketCreationRequest;
import com.ixmenia.snake.ApiResult.PacketCreationResult;
import com.ixmenia.utils.DialogUtils;
import com.ixmenia.utils.GsonFactory;
import com.ixmenia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 创建红包
 */
public class CreatePacketActivity extends AppCompatActivityBase implements View.OnClickListener {
    private EditText maxPersonInput;
    private EditText totalAmountInput;
    private EditText everyTimeAmountInput;
    private TextView everyTimeAmountView;
    private Spinner validPeriodSpinner;
    private Spinner minMileageSpinner;
    private EditText messageInput;
    private Button saveButton;
    private int packetType = 1; // 红包类型：1 为单人，2 为多人
    /**
     * Read only for type 1. An extra of 0, or a missing extra, becomes null so no recipient is set
     * on the request.
     */
    private Long toUserId;
    /**
     * Lower bound on the recipient count, checked only for type 2.
     */
    private final int minPeople = 2;

    /**
     * Static, so it is shared by every instance. It stays null until a create request succeeds in
     * this process, and each later success replaces it.
     */
    public static PacketCreationResult getCreationResult() {
        return creationResult;
    }

    public static PacketCreationRequest getCreationRequest() {
        return creationRequest;
    }

    /**
     * Replaced on every save that passes validation, before the post is sent, so it holds the
     * latest attempt even if that post fails.
     */
    private static PacketCreationRequest creationRequest;
    private static PacketCreationResult creationResult;
    private String uuid;

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected int getPrimaryColorRes() {
        return R.color.packet_toolbar;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_create_packet);

        maxPersonInput = (EditText) findViewById(R.id.et_maxPerson);
        totalAmountInput = (EditText) findViewById(R.id.et_totalAmount);
        everyTimeAmountInput = (EditText) findViewById(R.id.et_everyTimeAmount);
        everyTimeAmountView = (TextView) findViewById(R.id.tv_everyTimeAmount);
        validPeriodSpinner = (Spinner) findViewById(R.id.spinner_validPeriod);
        minMileageSpinner = (Spinner) findViewById(R.id.spinner_minMileage);
        messageInput = (EditText) findViewById(R.id.et_message);
        saveButton = (Button) findViewById(R.id.btn_save);

        // Both amount fields share one watcher, so an edit to either field rechecks the per-run
        // amount against the total.
        everyTimeAmountInput.addTextChangedListener(amountWatcher);

        totalAmountInput.addTextChangedListener(amountWatcher);
        // 限制输入的金额最多为两位小数
        everyTimeAmountInput.setFilters(new InputFilter[] { amountFilter });
        totalAmountInput.setFilters(new InputFilter[] { amountFilter });

        // 设置里程选项
        IdArrayAdapter<MileageOption> mileageAdapter = new IdArrayAdapter<MileageOption>(this,
                R.layout.spinner_item, android.R.id.text1, buildMileageOptions());
        mileageAdapter.setDropDownViewResource(R.layout.spinner_item);
        minMileageSpinner.setAdapter(mileageAdapter);

        // 有效期
        validPeriodSpinner.setAdapter(new IdArrayAdapter<>(this, R.layout.spinner_item,
                android.R.id.text1, getResources().getStringArray(R.array.monthArray)));
        // Selects the sixth entry. onClick adds one to the position, so by default a validPeriod
        // of 6 is sent.
        validPeriodSpinner.setSelection(5);

        saveButton.setOnClickListener(this);

        // A missing extra counts as type 1.
        packetType = getIntent().getIntExtra("packetType", 1);
        if (packetType == 1) {
            // A type 1 packet gets a fixed count of "1" and its row is hidden, so the empty check
            // in onClick still passes.
            maxPersonInput.setText("1");
            ((View) maxPersonInput.getParent()).setVisibility(View.GONE);

            toUserId = getIntent().getLongExtra("toUserId", 0);
            if (toUserId == 0)
                toUserId = null;
            totalAmountInput.requestFocus();
        } else {
            maxPersonInput.requestFocus();
        }

        // Made once per initView and reused for every save attempt from this screen.
        uuid = StringUtils.generateUuid();
    }

    /**
     * 构建里程选项
     * 
     * @return 里程选项列表
     */
    private List<MileageOption> buildMileageOptions() {
        // Values are the label distances in metres, for example 1000 for "1公里". No selection is
        // set, so the first entry is the default.
        List<MileageOption> options = new ArrayList<>();
        options.add(new MileageOption(1000d, "1公里"));
        options.add(new MileageOption(3000d, "3公里"));
        options.add(new MileageOption(5000d, "5公里"));
        options.add(new MileageOption(8000d, "8公里"));
        options.add(new MileageOption(10000d, "10公里"));
        options.add(new MileageOption(15000d, "15公里"));
        options.add(new MileageOption(21097.5d, "21.0975公里"));
        options.add(new MileageOption(42195d, "42.195公里"));
        return options;
    }

    /**
     * 监听金额输入框输入变化
     */
    private TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // 每次一跑金额和总金额
            double everyTime = 0, total = 0;
            try {
                everyTime = Double.parseDouble(String.valueOf(everyTimeAmountInput.getText()));
                total = Double.parseDouble(String.valueOf(totalAmountInput.getText()));
            } catch (NumberFormatException e) {
            }

            // 如果每跑金额大于总金额，则每跑金额=总金额
            if (everyTime > total && !StringUtils.isEmpty(totalAmountInput.getText())) {
                everyTime = total;
                // Setting the text runs this watcher again. With a total of "5" and a per-run
                // amount of "8", the field becomes "5.0", and the second pass finds 5.0 is not
                // above 5.0 and stops.
                everyTimeAmountInput.setText(String.valueOf(total));
            }
            everyTimeAmountView.setText(String.valueOf(everyTime));
        }
    };

    /**
     * 金额输入框输入过滤器
     */
    private InputFilter amountFilter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                int dstart, int dend) {
            logMessage("source = " + source);
            logMessage("start = " + start);
            logMessage("end = " + end);
            logMessage("dest = " + dest);
            logMessage("dstart = " + dstart);
            logMessage("dend = " + dend);

            // A change is rejected when the text it keeps (dest less the replaced range) has a dot,
            // the edit starts after the dot, and two decimals are already present. Typing after
            // "3.14" is refused, while typing before the dot or over the selected decimals is
            // still allowed.
            if (source != null && source.toString() != "") {
                // Builds the text that would remain without the replaced range. For "3.14" with
                // the cursor at the end, str is "3.14", index is 1 and 4 - 1 - 1 = 2 decimals are
                // counted, so the input is refused.
                String str = dest.subSequence(0, dstart) + dest.subSequence(dend, dest.length()).toString();
                int index = str.indexOf(".");
                if (index >= 0 && dstart > index) {
                    if (str.length() - index - 1 >= 2) {
                        return "";
                    }
                }
            }
            return null;
        }
    };


    /**
     * Each check shows a toast and returns at the first failure, so the request is built only when
     * every check passes. The order is: count, total, per-run amount, then per-run not above
     * total.
     */
    @Override
    public void onClick(View view) {
        if (StringUtils.isEmpty(maxPersonInput.getText())) {
            DialogUtils.showToast(this, "请填写人数上限");
            return;
        }

        int maxPerson = 1;
        // 最大人数
        try {
            // A count that does not parse stays 1. That fails the minimum for type 2, but type 1
            // has no minimum check.
            maxPerson = Integer.parseInt(maxPersonInput.getText().toString());
        } catch (NumberFormatException e) {
        }

        if (maxPerson < minPeople && packetType == 2) {
            DialogUtils.showToast(this, "人数上限至少为" + minPeople + "人");
            return;
        }

        if (StringUtils.isEmpty(totalAmountInput.getText())) {
            DialogUtils.showToast(this, "请填写总金额");
            return;
        }

        double totalAmount = 0;
        try {
            // 总金额
            totalAmount = Double.parseDouble(totalAmountInput.getText().toString());
        } catch (NumberFormatException e) {

        }
        if (totalAmount <= 0) {
            DialogUtils.showToast(this, "总金额应大于0");
            return;
        }

        if (StringUtils.isEmpty(everyTimeAmountInput.getText())) {
            DialogUtils.showToast(this, "请填写每跑一次的金额");
            return;
        }

        double everyTimeAmount = 0;
        try {
            // 每跑一次的金额
            everyTimeAmount = Double.parseDouble(everyTimeAmountInput.getText().toString());
        } catch (NumberFormatException e) {

        }

        if (everyTimeAmount <= 0) {
            DialogUtils.showToast(this, "每跑一次的金额应大于0");
            return;
        }

        // An amount equal to the total is accepted; only a larger one is refused.
        if (everyTimeAmount > totalAmount) {
            DialogUtils.showToast(this, "每跑一次的金额应小于总金额");
            return;
        }

        // The spinner position counts from 0, so the first entry sends 1.
        int validPeriod = validPeriodSpinner.getSelectedItemPosition() + 1; // 有效期
        final String message = messageInput.getText().toString(); // 留言

        // 打开支付页
        creationRequest = new PacketCreationRequest();
        creationRequest.uuid = uuid;
        creationRequest.maxPerson = maxPerson;
        creationRequest.type = packetType;
        creationRequest.totalAmount = totalAmount;
        creationRequest.everyTimeAmount = everyTimeAmount;
        creationRequest.validPeriod = validPeriod;
        creationRequest.message = message;

        // The cast holds because the mileage spinner's adapter is filled only with MileageOption
        // items.
        MileageOption selectedItem = (MileageOption) minMileageSpinner.getSelectedItem();
        creationRequest.minMileage = selectedItem.mileage;
        creationRequest.toUserId = toUserId;

        // Gson turns the request object into a JsonObject tree, which ApiClient.post takes as its
        // parameters.
        JsonObject params = (JsonObject) new Gson().toJsonTree(creationRequest);
        Dialog dialog = DialogUtils.showWaitDialog(this);
        ApiClient.post(this, "/packet/create", params, new ApiClient.DefaultCallback(this, dialog) {
            @Override
            public void onSuccess(ApiResponse response) {
                // The result is stored before PacketPayActivity starts, so the payment screen can
                // read it through getCreationResult.
                creationResult = GsonFactory.createGson().fromJson(response.data,
                        PacketCreationResult.class);

                Intent intent = new Intent(CreatePacketActivity.this, PacketPayActivity.class);
                startActivityForResult(intent, 1);
            }
        });
    }

    /**
     * Only a RESULT_OK from the payment screen, request code 1, closes this screen with RESULT_OK.
     * Any other result keeps the form open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 支付成功
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 最低里程选项
     */
    private class MileageOption {
        public MileageOption(double mileage, String label) {
            this.mileage = mileage;
            this.label = label;
        }

        public double mileage;
        public String label;

        @Override
        public String toString() {
            return label;
        }
    }
}
