/*
 * Shows the user's run history as a paged list, filled first from the local route table and then
 * from the /run/list API. initView waits half a second and shows up to pageSize stored routes. If
 * that page is short it calls loadRoutes to page on, and if it is empty it calls loadRoutes to
 * refresh from the top. loadRoutes serves bottom swipes from the database while it still has older
 * rows, and only then asks the server, writing server results back through the DAO. A top swipe
 * always goes to the server and replaces the stored list.
 */
package com.ixmenia.snake;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;
import com.ixmenia.snake.ApiResult.RunListResult;
import com.ixmenia.snake.db.AppDatabaseHelper;
import com.ixmenia.snake.db.SportsRouteDao;
import com.ixmenia.snake.entities.SportsRoute;
import com.ixmenia.utils.DialogUtils;
import com.ixmenia.utils.LocationUtils;
import com.ixmenia.widgets.NoResult;

import java.util.List;

/**
 * Acts as its own list-click, swipe-refresh and empty-view retry listener, so all three entry
 * points land in methods of this class.
 */
public class SportsRouteListActivity extends AppCompatActivityBase
		implements AdapterView.OnItemClickListener, SwipyRefreshLayout.OnRefreshListener, NoResult.OnRetryListener {

	private ListView listView;
	private NoResult emptyView;
	private SwipyRefreshLayout swipeLayout;
	private SportsRouteDao routeDao;
	private SportsRouteAdapter routeAdapter;

	/**
	 * Rows per page for both the database reads and the pageSize request parameter; a database
	 * read that returns fewer rows than this is treated as the local data running out.
	 */
	private int pageSize = 10;

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_sports_route_list);
		routeDao = AppDatabaseHelper.getInstance(this).getSportsRouteDao();
		routeAdapter = new SportsRouteAdapter(this);

		swipeLayout = (SwipyRefreshLayout) findViewById(R.id.swipeLayout);
		listView = (ListView) findViewById(R.id.listView);
		emptyView = (NoResult) findViewById(R.id.view_empty_result);

		emptyView.setText("没有跑步记录，快开始跑步吧");
		// Retry on the empty view goes to ensureRecordReady, which starts a new run rather than
		// reloading the list.
		emptyView.setOnRetryListener(this);

		// 先加载本地数据
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// load local
				List<SportsRoute> localRoutes = routeDao.getRoutesBefore(null, pageSize);
				routeAdapter.setRoutes(localRoutes);
				listView.setAdapter(routeAdapter);

				// With pageSize 10: 4 local rows trigger a BOTTOM load, which asks the server for
				// more if the database has nothing older than the fourth row. 0 rows trigger a TOP
				// load from the server. Exactly 10 rows load nothing more until the user swipes.
				if (localRoutes.size() > 0 && localRoutes.size() < pageSize) {
					loadRoutes(SwipyRefreshLayoutDirection.BOTTOM);
				}
				else if (localRoutes.size() == 0) {
					loadRoutes(SwipyRefreshLayoutDirection.TOP);
				}
			}
		}, 500);

		// set listener
		listView.setOnItemClickListener(this);
		swipeLayout.setOnRefreshListener(this);
	}

	@Override
	protected boolean isHomeAsUpEnabled() {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_sports_route_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		boolean result = false;
		int id = item.getItemId();

		if (id == R.id.action_sports_stat) {
			Intent intent = new Intent(this, WebBrowserActivity.class);
			intent.putExtra("INTENT_EXTRA_URL", "http://m.sportsapp.example/run/stat");
			intent.putExtra("INTENT_EXTRA_DEFAULT_TITLE", "运动统计");
			startActivity(intent);
			result = true;
		}
		else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Rows with a zero or negative id are ignored, so only items with a positive id open the
		// detail screen.
		if (id <= 0) return;

		Intent intent = new Intent(SportsRouteListActivity.this, SportsRouteActivity.class);
		intent.putExtra("ROUTE_ID", id);

		logMessage("id is " + id);

		// Request code 1 is matched in onActivityResult so the tapped row can be updated when the
		// detail screen returns.
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On an OK result with a positive ROUTE_ID, only the in-memory row gets submitStatus 0 and
		// the list redraws; the database row is not changed here, and an id no longer in the
		// adapter is ignored.
		if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			long routeId = data.getLongExtra("ROUTE_ID", 0);
			if (routeId > 0) {
				SportsRoute route = routeAdapter.getRouteById(routeId);
				if (route != null) {
					route.submitStatus = 0;
					routeAdapter.notifyDataSetChanged();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 获取列表数据
	 */
	private void loadRoutes(SwipyRefreshLayoutDirection direction) {
		// 设置正在刷新状态
		swipeLayout.setRefreshing(true);

		JsonObject params = new JsonObject();
		List<SportsRoute> existsRoutes = routeAdapter.getRoutes();
		// May be null, in which case no beforeTime is sent and the server request carries only
		// page and pageSize.
		Long beforeTime = routeAdapter.getLastSubmittedStartTime();
		// A TOP swipe skips local paging entirely and always asks the server.
		if (existsRoutes.size() > 0 && direction != SwipyRefreshLayoutDirection.TOP) {
			// 本地有数据，先从数据库读完再调用网络；网络从最早一条已提交的记录之前接着取
			SportsRoute lastRoute = existsRoutes.get(existsRoutes.size() - 1);
			List<SportsRoute> routes = routeDao.getRoutesBefore(lastRoute.startTime, pageSize);
			// When the database still has older rows they are appended and the method returns
			// without a network call, so it turns the spinner off itself; onComplete will not run
			// on this path.
			if (routes.size() > 0) {
				routeAdapter.appendRoutes(routes);
				routeAdapter.notifyDataSetChanged();
				swipeLayout.setRefreshing(false);
				listView.smoothScrollByOffset(2);
				return;
			}
			else if (beforeTime != null) {
				params.addProperty("beforeTime", beforeTime);
			}
		}
		// page is always 0; paging further back relies on beforeTime rather than a page counter.
		params.addProperty("page", 0);
		params.addProperty("pageSize", pageSize);

		ApiClient.get(this, "/run/list", params, new ApiClient.DefaultCallback(this) {
			@Override
			public void onSuccess(ApiResponse response) {
				Gson gson = new Gson();
				RunListResult runList = gson.fromJson(response.data, RunListResult.class);
				List<SportsRoute> sportsRoutes = runList.getSportsRoutes();
				// An empty server page changes neither the database nor the adapter.
				if (sportsRoutes.size() > 0) {
					if (direction == SwipyRefreshLayoutDirection.TOP) {
						// 下拉刷新，清除本地数据
						routeDao.replaceRoutes(sportsRoutes, true);
						// The list is rebuilt from the database rather than from the reply, so it
						// shows the first pageSize stored rows in the DAO's order.
						List<SportsRoute> routesFromDb = routeDao.getRoutesBefore(null, pageSize);
						routeAdapter.setRoutes(routesFromDb);
					}
					else {
						// 更多加载
						routeAdapter.appendRoutes(sportsRoutes);
						routeDao.replaceRoutes(sportsRoutes, false);
					}
					routeAdapter.notifyDataSetChanged();

					if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
						listView.smoothScrollByOffset(2);
					}
				}
				// The empty view is attached only after a successful reply, whether or not that
				// reply held any routes.
				listView.setEmptyView(emptyView);
			}

			@Override
			public void onComplete(String error) {
				// Stops the spinner that loadRoutes turned on before calling the server.
				swipeLayout.setRefreshing(false);
				super.onComplete(error);
			}

		});
	}

	@Override
	public void onRefresh(SwipyRefreshLayoutDirection direction) {
		loadRoutes(direction);

	}

	@Override
	public void onRetry(NoResult view) {
		ensureRecordReady();
	}

	/**
	 * Opens the run recorder only when GPS is on and mock locations are off. Otherwise it shows
	 * one dialog leading to the matching settings screen and stays on this list, so the user must
	 * tap retry again after changing settings.
	 */
	private void ensureRecordReady() {
		if (!LocationUtils.isGpsEnabled(this)) {
			DialogUtils.showTwoButtonDialog(this, null, "打开GPS之后，才能准确记录运动轨迹。您是否要打开GPS？",
					"打开", "取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							LocationUtils.openLocationSettings(SportsRouteListActivity.this);
						}
					});
		}
		else if (LocationUtils.isMockLocationEnabled(this)) {
			DialogUtils.showDialogWithPositiveButton(this, null, "我们检测到您允许了模拟地点，为了更准确的记录您的轨迹，请禁用地点模拟",
					"去设置", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							LocationUtils.openDevelopmentSettings(SportsRouteListActivity.this);
						}
					});
		}
		else {
			startActivity(new Intent(this, RecordSportsActivity.class));
			// Closed only once the run starts, so the GPS or mock-location dialog stays up to be answered.
			finish();
		}
	}

}
