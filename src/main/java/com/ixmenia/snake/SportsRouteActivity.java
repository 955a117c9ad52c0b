/*
 * Shows one recorded run on a 2D map. initView loads the route named by the intent's id, opens its
 * point database and draws it in showRoute: polylines coloured by each kilometre's pace, kilometre
 * markers, start and end markers, and a distance and duration label, plus the pace, speed and
 * calorie figures. submitRoute sends a route that has no server id through MainService and
 * refreshes the menu. Once the map has loaded and MainService is bound, uploadCapture requests a
 * map screenshot; onMapScreenShot saves it, records it on the route and uploads it when a server
 * id exists. The packet dialog and the share sheet call back into this activity through their
 * listener interfaces.
 */
package com.ixmenia.snake;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;
import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;
import com.ixmenia.api.image.ImageManager;
import com.ixmenia.snake.ApiResult.RunShareResult;
import com.ixmenia.snake.db.AppDatabaseHelper;
import com.ixmenia.snake.db.BackupSqliteHelper;
import com.ixmenia.snake.db.SportsRouteDao;
import com.ixmenia.snake.entities.SportsRoute;
import com.ixmenia.snake.entities.SportsRoutePoint;
import com.ixmenia.snake.wxapi.WxShareUtils;
import com.ixmenia.utils.DialogUtils;
import com.ixmenia.utils.FileCache;
import com.ixmenia.utils.GsonFactory;
import com.ixmenia.utils.StringUtils;
import com.ixmenia.utils.ViewUtils;
import com.ixmenia.widgets.ShareDialog;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Receives clicks, map screenshots, packet dialog callbacks and share sheet callbacks, so each of
 * them lands in the methods of this activity.
 */
public class SportsRouteActivity extends AppCompatActivityBase implements View.OnClickListener, AMap.OnMapScreenShotListener, RunPacketDialog.RunPacketListener, ShareDialog.ShareListener {

    /**
     * Default colour for each new polyline; segments later take a pace colour from paceColor, and
     * a trailing segment keeps this colour when no kilometre entry is left for it.
     */
    public static final int routeColor = Color.rgb(0, 255, 0);

    private MapView mapView;
    private AMap aMap;
    private View routeLayout;
    private TextView slowPaceView;
    private TextView fastPaceView;
    private TextView speedView;
    private TextView paceView;
    private TextView calorieView;
    private ImageButton packetButton;

    private SportsRouteDao routeDao;
    private BackupSqliteHelper pointDatabase;
    private SportsRoute route;
    /**
     * Created once in initView and reused; showPacketDialog binds the current route to it each
     * time.
     */
    private RunPacketDialog packetDialog;
    private ShareDialog shareSheet;
    /**
     * Fetched on the first share and then cached, so later shares open the sheet without another
     * request.
     */
    private RunShareResult shareResult;
    private boolean creating;
    private MainService mainService;
    private MainServiceConnection serviceConnection;
    /**
     * 4dp converted to pixels in initView; every polyline from newPolylineOptions uses it.
     */
    private int strokeWidth;
    /**
     * Set in onDestroy so that uploadCapture no longer requests a screenshot once the activity is
     * going away.
     */
    private boolean finished;
    private FileCache fileCache = new FileCache();
    /**
     * Set by the map-loaded listener; uploadCapture does nothing until it is true.
     */
    private boolean mapLoaded = false;
    /**
     * Once true, uploadCapture returns at once, so the picture is uploaded no more than one time
     * per activity.
     */
    private boolean picUploaded = false;
    /**
     * Filled with every drawn point in showRoute and read by zoomToBounds; pointCount lets that
     * method skip the zoom when there are fewer than two points.
     */
    private LatLngBounds.Builder boundsBuilder;
    private int pointCount;

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sports_route);
        routeLayout = findViewById(R.id.ll_route);

        slowPaceView = (TextView) findViewById(R.id.tv_slow_pace);
        fastPaceView = (TextView) findViewById(R.id.tv_fast_pace);
        speedView = (TextView) findViewById(R.id.tv_speed);
        paceView = (TextView) findViewById(R.id.tv_pace);
        calorieView = (TextView) findViewById(R.id.tv_calorie);
        packetButton = (ImageButton) findViewById(R.id.btn_packet);
        mapView = (MapView) findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        packetButton.setOnClickListener(this);

        initMap();
        routeDao = AppDatabaseHelper.getInstance(this).getSportsRouteDao();

        creating = getIntent().getBooleanExtra("isCreating", false);
        // A missing extra gives 0, which leaves route null; the menu, the upload and the drawing
        // below then all skip their work.
        long routeId = getIntent().getLongExtra("ROUTE_ID", 0);
        if (routeId > 0) {
            route = routeDao.getRouteById(routeId);
        }
        packetDialog = new RunPacketDialog(this);
        packetDialog.setListener(this);
        shareSheet = new ShareDialog(this);
        shareSheet.setShareListener(this);

        strokeWidth = ViewUtils.dpToPx(this, 4f);
        serviceConnection = new MainServiceConnection();
        // Binding is asynchronous, so mainService stays null until onServiceConnected runs, and
        // uploadCapture returns early until then; onServiceConnected calls it again.
        bindService(new Intent(this, MainService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // Cleared before submitRoute and the map listener run, so a capture is allowed until
        // onDestroy.
        finished = false;
        // Runs before the map has loaded; its success callback calls uploadCapture, which still
        // waits for mapLoaded.
        submitRoute();

        aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                mapLoaded = true;
                uploadCapture();
            }
        });
        // Points are read only after ensureDatabase reports back, so showRoute, and with it the
        // drawing and the zoom, runs inside the callback and not here.
        if (route != null) {
            pointDatabase = new BackupSqliteHelper(this, route.getPointDatabaseName(), route.pointFile);
            pointDatabase.ensureDatabase(new BackupSqliteHelper.BackupCallback() {
                @Override
                public void onResult(boolean result) {
                    // On true the helper is closed and reopened on the same name and file before
                    // reading. showRoute runs in both cases, so the points are read even when the
                    // result is false.
                    if (result) {
                        pointDatabase.close();
                        pointDatabase = new BackupSqliteHelper(SportsRouteActivity.this, route.getPointDatabaseName(), route.pointFile);
                    }
                    showRoute(route);
                }
            });
        }
    }

    private void submitRoute() {
        // Submits only a route that exists, has no server id yet (id <= 0) and has a non-zero
        // submitStatus; a status of 0 is the state in which the menu shows share in place of
        // submit.
        if (route != null && route.id <= 0 && route.submitStatus != 0) {
            DialogUtils.showToast(this, "开始上传运动记录");
            MainService.submitRun(this, route, new ApiClient.DefaultCallback(this, null) {
                @Override
                public void onSuccess(ApiResponse result) {
                    // The route may now carry a server id, so uploadCapture can get past its id
                    // check and upload a capture taken earlier.
                    uploadCapture();
                    DialogUtils.showToast(SportsRouteActivity.this, "运动记录上传成功");
                    showPacketDialog();
                    Intent intent = new Intent();
                    // Returns the local _id to the caller so it can find the submitted record.
                    intent.putExtra("ROUTE_ID", route._id);
                    setResult(RESULT_OK, intent);
                }

                @Override
                public void onFailed(ApiResponse result) {
                    super.onFailed(result);
                    DialogUtils.showToast(SportsRouteActivity.this, "运动记录上传失败，请稍后再试");
                }

                @Override
                public void onError(String errorMessage) {
                    DialogUtils.showToast(SportsRouteActivity.this, "运动记录上传失败，请稍后再试");
                }

                @Override
                public void onComplete(String url) {
                    super.onComplete(url);
                    invalidateOptionsMenu();
                }
            });
            // Redraws the menu at once so it reflects the route's status while the request runs;
            // onComplete redraws it again when the request ends.
            invalidateOptionsMenu();
        }
    }

    /**
     * Uploads the route picture at most once. It runs from map load, service connection, submit
     * success and share, and returns until the map has loaded, the service is bound and a route
     * exists. It captures only while route.pic is null, and it uploads only once the route has a
     * server id above 0.
     */
    private void uploadCapture() {
        if (!mapLoaded || picUploaded || mainService == null || route == null) {
            return;
        } else if (route.pic == null) {
            if (route.routeCapture == null) {
                logMessage("begin capture pic");
                if (finished) {
                    logMessage("activity finished, cancel capture");
                } else {
                    // The screenshot arrives asynchronously in onMapScreenShot, which saves it and
                    // may upload it.
                    aMap.getMapScreenShot(this);
                }
            } else if (route.id > 0) {
                logMessage("begin upload pic");
                mainService.uploadRoutePic(route.id, route.routeCapture);
                picUploaded = true;
            }
        }
    }

    /**
     * Copies routeLayout's drawing cache into a new bitmap of the same size and config, then saves
     * it as "<current millis>.png" under the image cache's captures directory. Returns the saved
     * name, or null if any step throws, in which case onMapScreenShot stores nothing.
     */
    private String saveCapture(Bitmap bitmap) {
        String routeCaptureName = null;
        try {
            routeLayout.setDrawingCacheEnabled(true);
            bitmap = routeLayout.getDrawingCache();
            Bitmap copy = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            new Canvas(copy).drawBitmap(bitmap, 0, 0, null);
            String fileName = System.currentTimeMillis() + ".png";
            String cacheDir = ImageManager.instance.getFileCacheDir() + "/captures";
            fileCache.setBasePath(cacheDir);
            routeCaptureName = fileCache.saveBitmap(fileName, copy);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return routeCaptureName;
    }

    /**
     * Binds the current route to the packet dialog; called after a successful submit and from the
     * packet button.
     */
    private void showPacketDialog() {
        packetDialog.bindRoute(route);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With no route nothing is inflated, so the activity shows no share or submit item.
        if (route != null) {
            getMenuInflater().inflate(R.menu.menu_sports_route, menu);
            MenuItem shareItem = menu.findItem(R.id.action_share);
            MenuItem submitItem = menu.findItem(R.id.action_submit);

            // Share and submit are exclusive: status 0 shows only share, any other status shows
            // only submit.
            shareItem.setVisible(route.submitStatus == 0);
            submitItem.setVisible(route.submitStatus != 0);

            // Status 2 replaces the submit icon with an animated uploading view; any other status
            // clears the action view so the plain icon comes back.
            if (route.submitStatus == 2) {
                submitItem.setActionView(R.layout.actionview_uploading);
                ImageView icon = (ImageView) submitItem.getActionView().findViewById(R.id.icon);
                icon.setImageResource(R.drawable.abc_ic_uploading_anim);
                AnimationDrawable drawable = (AnimationDrawable)icon.getDrawable();
                drawable.start();
            } else {
                submitItem.setActionView(null);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSelected = true;
        int id = item.getItemId();

        if (id == R.id.action_share) {
            onShare();
        } else if (id == R.id.action_submit) {
            submitRoute();
        } else {
            // Any other item, such as the up button enabled by isHomeAsUpEnabled, goes to the base
            // class.
            isSelected = super.onOptionsItemSelected(item);
        }

        return isSelected;
    }

    private void initMap() {
        // Fetches the map and hides its controls only on the first call.
        if (aMap == null) {
            aMap = mapView.getMap();
            hideMapControls();
        }
    }

    private void hideMapControls() {
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.getUiSettings().setZoomControlsEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        logMessage("onDestroy");
        finished = true;
        super.onDestroy();
        mapView.onDestroy();
        packetDialog.dismiss();
        shareSheet.dismiss();

        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    /**
     * Maps a pace in seconds per km to a red-to-green colour around 450 s: the colour is yellow at
     * 450, and each 210 s away from it moves the colour fully, with clamping beyond. For example,
     * 660 gives diff 255, r 0, g 255 (green); 240 gives g 0, r 255 (red); 345 gives diff
     * round(127.5) = 128, g 127, r 255.
     */
    private int paceColor(long pace) {
        int r, g;
        int diff = Math.round(Math.abs(pace - 450) * 1.0f / 210 * 255);
        if (pace > 450) {
            r = 255 - diff;
            if (r < 0) {
                r = 0;
            }
            g = 255;
        } else {
            g = 255 - diff;
            if (g < 0) {
                g = 0;
                r = 255;
            } else {
                r = 255;
            }
        }

        return Color.rgb(r, g, 0);
    }

    /**
     * Splits seconds into minutes and seconds for a format with two %d; 385 with "%d'%d''" gives
     * "6'25''". Seconds are not zero-padded, so 365 gives "6'5''".
     */
    public static String formatPace(long pace, String format) {
        long minutes = pace / 60;
        long seconds = pace % 60;
        return String.format(format, minutes, seconds);
    }

    /**
     * For example, 3725 s gives hours 1, mins 2, secs 5 and "1h2'5''", while 125 s has no hours
     * and gives "2'5''".
     */
    public static String formatDuration(int duration) {
        int hours = duration / 3600;
        int mins = (duration - hours * 3600) / 60;
        int secs = duration - hours * 3600 - mins * 60;
        String value;
        if (hours == 0) {
            value = String.format("%d'%d''", mins, secs);
        } else {
            value = String.format("%dh%d'%d''", hours, mins, secs);
        }

        return value;
    }

    private PolylineOptions newPolylineOptions() {
        return new PolylineOptions().color(routeColor).width(strokeWidth);
    }

    private void showRoute(SportsRoute route) {
        if (route == null) {
            return;
        }
        // Only kilometres with completed == 1 count, so fastestPace stays at Integer.MAX_VALUE if
        // none is completed.
        long fastestPace = Integer.MAX_VALUE;
        long slowestPace = 0;
        List<SportsRoute.Km> kms = route.deserializeKms();
        if (kms != null) {
            for (SportsRoute.Km km : kms) {
                if (km.completed == 1) {
                    if (km.pace > slowestPace) {
                        slowestPace = km.pace;
                    }
                    if (km.pace < fastestPace) {
                        fastestPace = km.pace;
                    }
                }
            }
        }

        // More than two entries show the slowest and fastest pace; exactly two show the route's
        // average pace in the slow view and hide the fast view; null or fewer hide the whole pace
        // row through its parent.
        if (kms != null && kms.size() > 2) {
            slowPaceView.setText(formatPace(slowestPace, "最慢%d'%d'' /km"));
            GradientDrawable drawable = (GradientDrawable)slowPaceView.getCompoundDrawables()[0];
            drawable.setColor(paceColor(slowestPace));
            fastPaceView.setText(formatPace(fastestPace, "最快%d'%d'' /km"));
            drawable = (GradientDrawable)fastPaceView.getCompoundDrawables()[0];
            drawable.setColor(paceColor(fastestPace));
        } else if (kms != null && kms.size() == 2) {
            slowPaceView.setText(formatPace(route.pace, "平均%d'%d'' /km"));
            GradientDrawable drawable = (GradientDrawable)slowPaceView.getCompoundDrawables()[0];
            drawable.setColor(paceColor(route.pace));
            fastPaceView.setVisibility(View.GONE);
        } else {
            ((View)slowPaceView.getParent()).setVisibility(View.GONE);
        }
        paceView.setText(formatPace(route.pace, "%d'%d''"));
        // Multiplies speed by 3.6 (divided by 1000, times 3600) and shows one decimal; 2.5 becomes
        // 9.0.
        speedView.setText(StringUtils.formatDecimal(route.speed / 1000.0 * 3600, 1));
        calorieView.setText(StringUtils.formatDecimal(route.calorie, 1));

        LatLng startLatLng = null;
        LatLng lastLatLng = null;
        LatLng previousLatLng = null;
        boolean changeColor = false;

        int currentRoute = 0;
        int kmIndex = 0;
        int currentMileage = 0;

        // pointDatabase is always set here, because showRoute is called only from the
        // ensureDatabase callback.
        List<SportsRoutePoint> points = pointDatabase.getPointsSummary();
        pointCount = points.size();
        boundsBuilder = new LatLngBounds.Builder();

        PolylineOptions options = newPolylineOptions();
        for (SportsRoutePoint point : points) {
            // A higher routeIndex starts a new segment. The previous segment is drawn only if it
            // has at least two points, coloured by the pace of the current kilometre; a lone point
            // is dropped, so it is not joined to the new segment.
            if (currentRoute < point.routeIndex) {
                currentRoute = point.routeIndex;
                changeColor = true;
                if (options.getPoints().size() > 1) {
                    if (kms != null && kms.size() > kmIndex) {
                        options.color(paceColor(kms.get(kmIndex).pace));
                    }
                    aMap.addPolyline(options);
                }
                options = newPolylineOptions();
            } else {
                lastLatLng = previousLatLng;
            }

            LatLng p = new LatLng(point.latitude, point.longtitude);
            options.add(p);
            // a dashed gray line joins the end of the previous segment to the start of the new one
            if (changeColor && lastLatLng != null) {
                changeColor = false;
                aMap.addPolyline(newPolylineOptions().color(Color.GRAY).setDottedLine(true).add(lastLatLng, p));
            }

            // Crossing the next 1000 m mark ends the current polyline. With currentMileage 0, a
            // point at 1003 m colours the line so far by the first entry's pace, sets
            // currentMileage to 1, adds marker "1" if that kilometre is completed and moves
            // kmIndex on; the next mark is then 2000 m. The new polyline starts at the same point,
            // so the coloured pieces stay joined.
            if (point.mileage > (currentMileage + 1) * 1000) {
                if (kms != null && kms.size() > kmIndex) {
                    SportsRoute.Km km = kms.get(kmIndex);
                    options.color(paceColor(km.pace));
                    currentMileage = (int)(point.mileage / 1000.0);
                    if (km.completed == 1) {
                        addKmMarker(currentMileage, p);
                    }
                    kmIndex++;
                }
                // Drawn even when no kilometre entry is left, in which case the line keeps its
                // current colour.
                aMap.addPolyline(options);
                options = newPolylineOptions();
                options.add(p);
            }
            startLatLng = startLatLng == null ? p : startLatLng;
            boundsBuilder.include(p);
            previousLatLng = lastLatLng;
            lastLatLng = p;
        }

        // Unlike the segment break, one leftover point is still added; it takes the next
        // kilometre's pace colour if there is an entry for it, otherwise routeColor.
        if (options.getPoints().size() > 0) {
            if (kms != null && kms.size() > kmIndex) {
                options.color(paceColor(kms.get(kmIndex).pace));
            }
            aMap.addPolyline(options);
        }

        if (startLatLng != null) {
            addMarkerWithIcon(startLatLng, R.mipmap.ic_map_route_start_marker);
            // zoomToBounds returns without moving the camera when the route has fewer than two
            // points; that case is handled by the camera moves at the end of this method.
            zoomToBounds();
        }
        final TextView dateView = (TextView) findViewById(R.id.tv_date);
        if (lastLatLng != null) {
            addMarkerWithIcon(lastLatLng, R.mipmap.ic_map_route_end_marker);
            // dateView briefly shows distance with two decimals and duration, for example 5230 m
            // and 1800 s as "5.23km 30'0''". It is captured into a bitmap and placed as a marker
            // above the end point. The capture must happen before the start time is written back
            // into the same view below.
            dateView.setText(StringUtils.formatDecimal(route.mileage / 1000.0, 2) + "km " + formatDuration(route.duration));
            Bitmap capture = captureView(dateView);
            aMap.addMarker(new MarkerOptions().position(lastLatLng).icon(BitmapDescriptorFactory.fromBitmap(capture)).anchor(0.5f, 2f));
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        dateView.setText(sdf.format(route.startTime));

        // With no points the camera falls back to the most recent stored location at zoom 16, if
        // there is one.
        if (points.size() == 0) {
            LatLng lastLocation = AppDatabaseHelper.getInstance(this).getRecentLocationDao().getRecentLatLng();
            if (lastLocation != null) {
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastLocation, 16));
            }
        }

        // A single point gives bounds of zero size, so the camera centres on it at zoom 16 in
        // place of the bounds zoom.
        if (points.size() == 1) {
            SportsRoutePoint point = points.get(0);
            LatLng latLng = new LatLng(point.latitude, point.longtitude);
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
        }
    }

    private void zoomToBounds() {
        if (boundsBuilder == null || pointCount <= 1) {
            return;
        }
        LatLngBounds bounds = boundsBuilder.build();
        // Fits every drawn point with 100dp of padding on each side.
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, ViewUtils.dpToPx(this, 100f)));
    }

    /**
     * Measures the view with UNSPECIFIED specs so it takes its natural size, lays it out at the
     * origin and copies the drawing cache, so the bitmap stays valid after the cache is disabled.
     * This works on a view that is not yet laid out on screen.
     */
    public static Bitmap captureView(View view) {
        view.setDrawingCacheEnabled(true);
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache(true);
        Bitmap screenshot = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        return screenshot;
    }

    /**
     * The marker shows the whole kilometre number, drawn over the kilometre icon.
     */
    private void addKmMarker(int km, LatLng point) {
        Bitmap markerIcon = createKmBitmap(R.mipmap.ic_kilometer_marker, String.valueOf(km));
        aMap.addMarker(new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromBitmap(markerIcon)));
    }

    private Bitmap createKmBitmap(int resId, String text) {
        // Decoded resources may be immutable, and a Canvas needs a mutable bitmap, so the icon is
        // copied as ARGB_8888 before drawing on it.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId).copy(Bitmap.Config.ARGB_8888, true);
        Typeface tf = Typeface.create("Helvetica", Typeface.BOLD);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTypeface(tf);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dp2px(this, 11));

        Rect textRect = new Rect();
        paint.getTextBounds(text, 0, text.length(), textRect);
        Canvas canvas = new Canvas(bitmap);

        //If the text is bigger than the canvas , reduce the font size
        if(textRect.width() >= (canvas.getWidth() - 4))     //the padding on either sides is considered as 4, so as to appropriately fit in the text
            paint.setTextSize(dp2px(this, 7));

        //Calculate the positions
        int xPos = ((canvas.getWidth() / 2) - 2);     //-2 is for regulating the x position offset

        //"- ((paint.descent() + paint.ascent()) / 2)" is the distance from the baseline to the center.
        int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2)) ;

        canvas.drawText(text, xPos, yPos, paint);

        return bitmap;
    }

    /**
     * Rounds to the nearest pixel; at density 1.5, 11dp is 16.5 + 0.5 = 17 px, and at density 2,
     * 11dp is 22 px.
     */
    public static int dp2px(Context context, int dipValue){
        float density = context.getResources().getDisplayMetrics().density;
        return (int)(dipValue * density + 0.5f);
    }

    private void addMarkerWithIcon(LatLng point, int resId) {
        // Anchor (0.5, 1) puts the bottom centre of the icon on the point, so the pin tip marks
        // the location.
        aMap.addMarker(new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromResource(resId)).anchor(0.5f, 1));
    }

    @Override
    public void onClick(View v) {
        if (v.getId()== R.id.btn_packet) {
            showPacketDialog();
        }
    }

    @Override
    public void onRequestPacket() {
        startActivity(new Intent(this, RequestPacketActivity.class));
    }

    @Override
    public void onShare() {
        // Sharing needs a server id, so a route that was never submitted does nothing; the call to
        // uploadCapture also pushes the picture out if it is still pending.
        if (route.id != 0) {
            uploadCapture();
            if (shareResult != null) {
                shareSheet.show();
            } else {
                Dialog dialog = DialogUtils.showWaitDialog(this);
                // The wait dialog goes to the callback, which handles it, and the parsed result is
                // cached for the WeChat buttons below.
                ApiClient.get(this, "/run/wxshare?id=" + route.id, null, new ApiClient.DefaultCallback(this, dialog) {
                    @Override
                    public void onSuccess(ApiResponse result) {
                        shareResult = GsonFactory.createGson().fromJson(result.data, RunShareResult.class);
                        shareSheet.show();
                    }
                });
            }
        }
    }

    @Override
    public void onDetails() {
        // Passes the local _id, the same key returned as the result after a submit.
        if(route != null) {
            Intent intent = new Intent(this, RunPacketListActivity.class);
            intent.putExtra("ROUTE_ID", route._id);
            startActivity(intent);
        }
    }

    @Override
    public void onWxTimelineClick() {
        // Does nothing until onShare has fetched the share result; the session button below
        // behaves the same and passes 0 in place of 1.
        if (shareResult != null) {
            WxShareUtils.shareWebpage(this, 1, shareResult.wxShareUrl, shareResult.wxShareTitle, shareResult.wxShareDesc, shareResult.wxShareLogo);
        }
    }

    @Override
    public void onWxSessionClick() {
        if (shareResult != null) {
            WxShareUtils.shareWebpage(this, 0, shareResult.wxShareUrl, shareResult.wxShareTitle, shareResult.wxShareDesc, shareResult.wxShareLogo);
        }
    }

    @Override
    public void onSubmit() {
        submitRoute();
    }

    @Override
    public void onMapScreenShot(Bitmap bitmap) {
        if (route != null) {
            // The saved file name is kept on the route, which stops uploadCapture from capturing
            // again, and it is stored in the database under the local _id.
            route.routeCapture = saveCapture(bitmap);
            logMessage("end capture pic");
            if (route.routeCapture != null) {
                routeDao.setRouteCapture(route._id, route.routeCapture);
                // Without a server id the upload waits; a later uploadCapture call, after a
                // successful submit, uploads the stored capture.
                if (route.id > 0) {
                    logMessage("begin upload pic");
                    mainService.uploadRoutePic(route.id, route.routeCapture);
                    picUploaded = true;
                }
            }
        }
    }

    private class MainServiceConnection implements ServiceConnection {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With mainService null, uploadCapture returns early until the service binds again.
            mainService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mainService = ((MainService.LocalBinder)service).getService();
            // The map may have loaded before the binding completed.
            uploadCapture();
        }
    }
}
