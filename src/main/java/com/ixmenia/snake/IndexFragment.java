/*
 * Drives the home tab, which shows the logged-in user's totals, the user's classes and a button to
 * start a recorded run. The root view is inflated once and reused on later onCreateView calls.
 * Class data is drawn first from the local cache and then from the server, whose reply also
 * overwrites the cache. A location client runs between onResume and onPause and keeps lastLocation
 * current. startRecordingIfReady reads lastLocation to decide whether to warn about a weak GPS
 * signal before opening the recording screen.
 */
package com.ixmenia.snake;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;
import com.ixmenia.api.image.ImageManager;
import com.ixmenia.api.image.ImageViewCallback;
import com.ixmenia.snake.ApiResult.ClassResult;
import com.ixmenia.snake.ApiResult.MyClassResult;
import com.ixmenia.snake.db.AppDatabaseHelper;
import com.ixmenia.snake.db.MyClassCacheDao;
import com.ixmenia.snake.db.RecordingRouteDao;
import com.ixmenia.snake.entities.MyClassCache;
import com.ixmenia.snake.entities.User;
import com.ixmenia.snake.session.UserManager;
import com.ixmenia.utils.DialogUtils;
import com.ixmenia.utils.GsonFactory;
import com.ixmenia.utils.LocationUtils;
import com.ixmenia.utils.StringUtils;
import com.ixmenia.utils.ViewUtils;

import java.util.List;

public class IndexFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, BDLocationListener, UserManager.UserCallback {
    private View rootView;
    private ImageView figureView;
    private TextView durationView;
    private TextView mileageView;
    private TextView calorieView;
    private ListView listView;
    private ClassListAdapter adapter;
    private Button startButton;
    private View sportsRecordView;
    private View classListView;
    private View noClassView;
    private View historyClassView;

    private MyClassCache classCache;
    private MyClassCacheDao classCacheDao;

    /**
     * Created on the first weak-signal start and then reused; onReceiveLocation updates it live
     * while it is showing.
     */
    private GpsWeakDialog statusDialog;

    private RecordingRouteDao recordDao;
    /**
     * Most recent fix from the location client, or null before the first one arrives; the
     * weak-signal check reads it.
     */
    private BDLocation lastLocation;

    public LocationClient locationClient = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views, listeners, DAOs and the unfinished-run check are set up only on the first
        // creation. Because rootView is never cleared here, the unfinished-run check fires at most
        // once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_index, container, false);
            figureView = (ImageView) rootView.findViewById(R.id.riv_figure);
            mileageView = (TextView) rootView.findViewById(R.id.tv_mileage);
            durationView = (TextView) rootView.findViewById(R.id.tv_duration);
            calorieView = (TextView) rootView.findViewById(R.id.tv_calorie);
            listView = (ListView) rootView.findViewById(R.id.listView);
            startButton = (Button) rootView.findViewById(R.id.btn_start_run);
            sportsRecordView = rootView.findViewById(R.id.ll_sports_record);
            classListView = rootView.findViewById(R.id.ll_view_class_list);
            noClassView = rootView.findViewById(R.id.ll_no_class);
            historyClassView = rootView.findViewById(R.id.ll_view_his_class);

            startButton.setOnClickListener(this);
            sportsRecordView.setOnClickListener(this);
            classListView.setOnClickListener(this);
            historyClassView.setOnClickListener(this);

            listView.setEmptyView(noClassView);
            adapter = new ClassListAdapter(getActivity());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);

            classCacheDao = AppDatabaseHelper.getInstance(getActivity()).getMyClassCacheDao();
            recordDao = AppDatabaseHelper.getInstance(getActivity()).getRecordingRouteDao();
            // Opens the recording screen in continue mode if an unfinished route is stored, before
            // any class data loads.
            resumeUnfinishedRun();

            // The 10 ms post lets onCreateView return before the cache read and the network
            // request run. The cached list shows first, and the server reply replaces it later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadCachedClasses();
                    fetchMyClasses();
                }
            }, 10);
        } else {
            // A reused root view may still sit in the container from an earlier creation. A view
            // can have only one parent, so it is detached here before it is handed back.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        // Runs on every creation, so the totals redraw from the stored user even when the view is
        // reused.
        refreshUserInfo();

        return rootView;
    }

    private void refreshUserInfo() {
        User user = UserManager.getLoggedInUser(getActivity());
        if (user != null) {
            ImageManager.instance.loadImage(user.figure, new ImageViewCallback(figureView));

            // Mileage is divided by 1000 before formatting with one decimal, so a stored 12345
            // becomes 12.345 and is labelled as kilometres. Calories use zero decimals.
            mileageView.setText(String.format("%s公里", StringUtils.formatDecimal(user.mileage / 1000.0, 1)));
            calorieView.setText(String.format("%s大卡", StringUtils.formatDecimal(user.calorie, 0)));
            durationView.setText(String.format("%s", SportsRouteActivity.formatDuration(user.duration)));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_start_run) {
            startRecordingIfReady(false);
        } else if (v.getId() == R.id.ll_sports_record) {
            Intent intent = new Intent(getActivity(), SportsRouteListActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.ll_view_class_list) {
            openWebPage("加入训练营", "http://m.runclub.example/class/list");
        }
        if (v.getId() == R.id.ll_view_his_class) {
            openWebPage("我的历史跑班", "http://m.runclub.example/class/myHistoryClass");
        }
    }

    private void openWebPage(String title, String url) {
        Intent intent = new Intent(getActivity(), WebBrowserActivity.class);
        intent.putExtra("INTENT_EXTRA_URL", url);
        intent.putExtra("INTENT_EXTRA_DEFAULT_TITLE", title);
        startActivity(intent);
    }

    public void loadCachedClasses() {
        // Reads the single cached entry; with no cache nothing changes. An empty cached list
        // leaves the adapter as it is, unlike the server path, but the list height is still
        // recomputed.
        MyClassCache cache = AppDatabaseHelper.getInstance(getActivity()).getMyClassCacheDao().getCache();
        if (cache != null) {
            if (cache.historyCount > 0) {
                historyClassView.setVisibility(View.VISIBLE);
            } else {
                historyClassView.setVisibility(View.GONE);
            }
            List<ClassResult> plans = cache.getClasses();

            if (plans.size() > 0) {
                adapter.setClasses(plans);
                adapter.notifyDataSetChanged();
            }
            ViewUtils.setListViewHeight(listView);
        }
    }

    public void fetchMyClasses() {
        ApiClient.get(getActivity(), "/class/myClass", null, new ApiClient.DefaultCallback(getActivity()) {
            @Override
            public void onSuccess(ApiResponse response) {
                // Parses the response data into MyClassResult. historyCount toggles the
                // history-class entry the same way as the cached path.
                MyClassResult result = GsonFactory.createGson().fromJson(response.data, MyClassResult.class);
                if (result.historyCount > 0) {
                    historyClassView.setVisibility(View.VISIBLE);
                } else {
                    historyClassView.setVisibility(View.GONE);
                }
                List<ClassResult> plans = result.getClasses();
                // An empty list also replaces the shown one, so the empty view appears.
                adapter.setClasses(plans);
                adapter.notifyDataSetChanged();
                ViewUtils.setListViewHeight(listView);

                if (classCache == null) {
                    classCache = new MyClassCache();
                }
                // The cache stores historyCount and the list's toString() text, which
                // loadCachedClasses reads back through getClasses(). classCache stays in the
                // field, so later fetches in this fragment save into the same object.
                classCache.historyCount = result.historyCount;
                classCache.list = result.list.toString();
                classCacheDao.saveCache(classCache);
            }
        });
    }

    private void configureLocationOption() {
        // Must be called after locationClient is created, since it sets the option on that client.
        // It asks for high-accuracy mode with GPS on, gcj02 coordinates and a 5000 ms scan span,
        // so fixes repeat about every five seconds; address, place description and POI data are
        // not requested.
        LocationClientOption option = new LocationClientOption();
        option.setProdName("runclub");
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("gcj02");
        option.setScanSpan(5000);
        option.setIsNeedAddress(false);
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIsNeedLocationDescribe(false);
        option.setIsNeedLocationPoiList(false);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(false);

        locationClient.setLocOption(option);
    }

    private void startLocation() {
        // stopLocation nulls the client, so each resume after a pause builds and configures a
        // fresh one and re-registers this fragment as its listener.
        if (locationClient == null) {
            locationClient = new LocationClient(getActivity().getApplicationContext());
            configureLocationOption();
            locationClient.registerLocationListener(this);
        }

        locationClient.start();
        locationClient.requestLocation();
    }

    private void stopLocation() {
        if (locationClient != null) {
            locationClient.unRegisterLocationListener(this);
            locationClient.stop();
            locationClient = null;
        }
    }

    private void resumeUnfinishedRun() {
        if (recordDao.getRecordingRoute() != null) {
            // 说明有中断的跑步
            Intent intent = new Intent(getActivity(), RecordSportsActivity.class);
            intent.putExtra("INTENT_EXTRA_CONTINUE_RUN", true);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        // The callback ends in onResult, which redraws the totals once newer user data
        // arrives.
        UserManager.fetchUserInfo(getActivity(), this);
        super.onResume();
        // Location runs only while the fragment is resumed; onPause tears it down.
        startLocation();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopLocation();
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        // Stored even when no dialog is open, so a later start tap judges accuracy from the latest
        // fix.
        lastLocation = location;
        LocationUtils.LocationAccuracy accuracy = LocationUtils.getLocationAccuracy(location);
        if (statusDialog != null && statusDialog.isShowing()) {
            statusDialog.setLocationStatus(accuracy);
        }
    }

    @Override
    public void onResult(User user) {
        refreshUserInfo();
    }

    /**
     * Checks run in a fixed order. GPS off prompts the user to open location settings; mock
     * locations enabled prompts for developer settings; only then is signal strength judged.
     * ignoreWeakSignal is true only when the weak-signal dialog's start listener calls back in,
     * which skips the accuracy check so the run starts anyway.
     */
    private void startRecordingIfReady(boolean ignoreWeakSignal) {
        if (!LocationUtils.isGpsEnabled(getActivity())) {
            DialogUtils.showTwoButtonDialog(getActivity(), null, "打开GPS之后，才能准确记录运动轨迹。您是否要打开GPS？", "打开", "取消",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LocationUtils.openLocationSettings(getActivity());
                        }
                    });
        } else if (LocationUtils.isMockLocationEnabled(getActivity())) {
            DialogUtils.showDialogWithPositiveButton(getActivity(), null, "我们检测到您允许了模拟地点，为了更准确的记录您的轨迹，请禁用地点模拟",
                    "去设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LocationUtils.openDevelopmentSettings(getActivity());
                        }
                    });
        } else {
            if (!ignoreWeakSignal) {
                LocationUtils.LocationAccuracy accuracy = LocationUtils.getLocationAccuracy(lastLocation);
                // Only WEAK blocks the start; any other accuracy goes straight to the recording
                // screen.
                if (accuracy == LocationUtils.LocationAccuracy.WEAK) {
                    if (statusDialog == null) {
                        statusDialog = new GpsWeakDialog(getActivity());
                        statusDialog.setListener(new GpsWeakDialog.OnStartRunListener() {
                            @Override
                            public void onStartRun() {
                                startRecordingIfReady(true);
                            }
                        });
                    }
                    // The dialog gets the accuracy that triggered it, and the method returns
                    // without starting. Later fixes refresh it through onReceiveLocation.
                    statusDialog.show();
                    statusDialog.setLocationStatus(accuracy);
                    return;
                }
            }
            Intent intent = new Intent(getActivity(), RecordSportsActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows whose id is zero or negative open nothing. Other rows open the class detail page,
        // titled with the class name and carrying its id.
        if (id > 0) {
            ClassResult item = (ClassResult) adapter.getItem(position);
            openWebPage(item.name, "http://m.runclub.example/class/details?id=" + item.id);
        }
    }
}
