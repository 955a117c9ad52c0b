/*
 * Lists blogs for one of two cases: with no friend id, the feed tied to the logged-in user; with a
 * friend id, that user's blogs. A header above the list shows a nickname and avatar. Cached blogs
 * from BlogDao are shown first, then a top refresh reloads from the server and replaces the cache.
 * Pulling from the bottom first appends older cached entries, and only when the cache has none
 * does it ask the server for blogs before the last shown id. The server's hasMore flag stops
 * further bottom loads. Taps open the image pager, a user's details, or another instance of this
 * screen for that user.
 */
package com.ixmenia.snake;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;
import com.ixmenia.api.image.ImageManager;
import com.ixmenia.api.image.ImageViewCallback;
import com.ixmenia.snake.ApiResult.BlogListResult;
import com.ixmenia.snake.db.AppDatabaseHelper;
import com.ixmenia.snake.db.BlogDao;
import com.ixmenia.snake.entities.Blog;
import com.ixmenia.snake.entities.User;
import com.ixmenia.snake.session.UserManager;

import java.util.List;

import uk.co.senab.photoview.ImagePagerActivity;

public class BlogListActivity extends AppCompatActivityBase implements View.OnClickListener,
        SwipyRefreshLayout.OnRefreshListener, BlogListAdapter.BlogActionListener {

    private BlogListAdapter blogAdapter;
    private SwipyRefreshLayout refreshLayout;
    private ListView listView;
    private ImageView figureView;
    private TextView nicknameView;
    private View emptyView;
    private BlogDao blogDao;
    /**
     * Null means the current user's feed. An intent value of 0 is turned into null.
     */
    private Long friendId;
    private String friendNickname;
    private String friendFigure;
    private int pageSize = 10;
    private boolean hasMore = true;
    /**
     * Switched to "/blog/my" in loadFriendHeader when the friend id is the logged-in user's own
     * id.
     */
    private String apiPath = "/blog/list";

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_blog_list);
        blogDao = AppDatabaseHelper.getInstance(this).getBlogDao();
        blogAdapter = new BlogListAdapter(this);
        refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipeLayout);
        listView = (ListView) findViewById(R.id.listView);
        View topView = LayoutInflater.from(this).inflate(R.layout.activity_blog_list_top, null);
        nicknameView = (TextView) topView.findViewById(R.id.tv_nickname);
        figureView = (ImageView) topView.findViewById(R.id.riv_figure);
        emptyView = topView.findViewById(R.id.view_empty_result);
        Intent intent = getIntent();
        friendId = intent.getLongExtra("INTENT_EXTRA_FRIEND_ID", 0);
        if (friendId == 0) friendId = null;
        friendNickname = intent.getStringExtra("INTENT_EXTRA_FRIEND_NICKNAME");
        friendFigure = intent.getStringExtra("INTENT_EXTRA_FRIEND_FIGURE");
        nicknameView.setOnClickListener(this);
        figureView.setOnClickListener(this);

        loadFriendHeader();

        // The header is added before the delayed task calls setAdapter.
        listView.addHeaderView(topView);
        // 先显示本地缓存，再从服务器刷新
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                List<Blog> list = blogDao.listBlogs(friendId, null, pageSize);
                blogAdapter.setBlogs(list);
                listView.setAdapter(blogAdapter);
                loadBlogs(SwipyRefreshLayoutDirection.TOP);
            }
        }, 50);

        refreshLayout.setOnRefreshListener(this);
        blogAdapter.setListener(this);
    }

    private void loadFriendHeader() {
        User currentUser = UserManager.getLoggedInUser(this);
        if (friendId != null) {
            nicknameView.setText(friendNickname);
            ImageManager.instance.loadImage(friendFigure, new ImageViewCallback(figureView));
            setTitle(friendNickname);
            // A friend id equal to the logged-in user's id sends requests to "/blog/my".
            if (currentUser != null && currentUser.id == friendId) {
                apiPath = "/blog/my";
            }
        } else {
            // Without a friend id the header shows the logged-in user, or stays empty if nobody is
            // logged in.
            if (currentUser != null) {
                ImageManager.instance.loadImage(currentUser.figure, new ImageViewCallback(figureView));
                nicknameView.setText(currentUser.nickname);
            }
        }
    }

    private void loadBlogs(final SwipyRefreshLayoutDirection direction) {
        // Once the server has said there is nothing more, bottom pulls only stop the spinner. A
        // top pull resets hasMore so paging can resume.
        if (!hasMore && direction == SwipyRefreshLayoutDirection.BOTTOM) {
            refreshLayout.setRefreshing(false);
            return;
        }
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            hasMore = true;
        }
        refreshLayout.setRefreshing(true);
        JsonObject params = new JsonObject();
        List<Blog> currentList = blogAdapter.getBlogs();
        // Only bottom loads on a non-empty list use the last shown blog's id as the cursor.
        if (currentList != null && currentList.size() > 0 && direction != SwipyRefreshLayoutDirection.TOP) {
            // 加载更多时优先读取本地缓存中更早的记录
            long lastBlogId = currentList.get(currentList.size() - 1).id;
            List<Blog> localBlogs = blogDao.listBlogs(friendId, lastBlogId, pageSize);
            // For example, with the last id 120, cached older blogs are appended and no request is
            // sent. With none cached, the request carries beforeId=120.
            if (localBlogs.size() > 0) {
                blogAdapter.addBlogs(localBlogs);
                blogAdapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
                listView.smoothScrollByOffset(2);
                return;
            } else {
                params.addProperty("beforeId", lastBlogId);
            }
        }
        // page stays 0; older pages are reached through beforeId instead.
        params.addProperty("page", 0);
        params.addProperty("pageSize", pageSize);
        if (friendId != null) {
            params.addProperty("userId", friendId);
        }
        ApiClient.get(this, apiPath, params, new ApiClient.DefaultCallback(this){
            @Override
            public void onSuccess(ApiResponse resp) {
                Gson gson = new Gson();
                BlogListResult result = gson.fromJson(resp.data, BlogListResult.class);
                hasMore = result.hasMore;
                List<Blog> blogs = result.getList();
                // A top load replaces both the list and the cache for this friend id. A bottom
                // load appends to both.
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    blogAdapter.setBlogs(blogs);
                    blogDao.replaceBlogs(blogs, true, friendId);
                } else {
                    blogAdapter.addBlogs(blogs);
                    blogDao.replaceBlogs(blogs, false, friendId);
                }
                blogAdapter.notifyDataSetChanged();
                if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                    listView.smoothScrollByOffset(2);
                }
                // The empty notice sits inside the header, so it shows under the nickname and
                // avatar.
                if (blogAdapter.getCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onComplete(String rawData) {
                refreshLayout.setRefreshing(false);
                super.onComplete(rawData);
            }
        });
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        loadBlogs(direction);
    }

    @Override
    public void onPicClick(int index, String[] imageUrls) {
        Intent intent = new Intent(this, ImagePagerActivity.class);
        intent.putExtra("image_urls", imageUrls);
        intent.putExtra("image_index", index);
        startActivity(intent);
    }

    @Override
    public void onBlogClick(long userId, String nickname, String figure) {
        // Inside one user's list, or when the list is empty, a tap opens that user's details. In
        // the feed it opens that author's blog list.
        if (friendId != null || blogAdapter.getCount() == 0) {
            Intent intent = new Intent(this, FriendDetailsActivity.class);
            intent.putExtra("USER_ID", userId);
            intent.putExtra("INTENT_EXTRA_VIEW_FROM_BLOG", true);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, BlogListActivity.class);
            intent.putExtra("INTENT_EXTRA_FRIEND_ID", userId);
            intent.putExtra("INTENT_EXTRA_FRIEND_NICKNAME", nickname);
            intent.putExtra("INTENT_EXTRA_FRIEND_FIGURE", figure);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View view) {
        // In the feed, a header tap acts like tapping one's own blog, so a non-empty feed opens
        // one's own list through "/blog/my". In a friend's list it opens that friend's details.
        // Nothing happens when no user is logged in.
        if (view.getId() == R.id.tv_nickname || view.getId() == R.id.riv_figure) {
            User currentUser = UserManager.getLoggedInUser(this);
            if (currentUser != null) {
                if (friendId == null) {
                    onBlogClick(currentUser.id, currentUser.nickname, currentUser.figure);
                } else {
                    Intent intent = new Intent(this, FriendDetailsActivity.class);
                    intent.putExtra("USER_ID", friendId);
                    intent.putExtra("INTENT_EXTRA_VIEW_FROM_BLOG", true);
                    startActivity(intent);
                }
            }
        }
    }
}
