/*
 * Supplies rows for a list of blog posts, each row showing the author's avatar, nickname, relative
 * posting time and up to six pictures in two rows of three. getView reuses a row view through its
 * BlogViewHolder tag, rebinds every field and rebuilds the picture grid through addPicRow on each
 * call. Taps on the avatar or nickname, and on each picture, go through small listener objects to
 * the BlogActionListener given to setListener, if one is set. The list is shared with callers:
 * setBlogs keeps the given list itself, and addBlogs appends into whichever list is current.
 */
package com.ixmenia.snake;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmenia.api.image.ImageManager;
import com.ixmenia.api.image.ImageViewCallback;
import com.ixmenia.snake.entities.Blog;
import com.ixmenia.utils.Logger;
import com.ixmenia.utils.StringUtils;
import com.ixmenia.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class BlogListAdapter extends BaseAdapter {

    /**
     * Starts as an empty list so getCount and addBlogs work before setBlogs is called.
     */
    private List<Blog> blogs = new ArrayList<Blog>();
    private Context context;
    private LayoutInflater inflater;
    private BlogActionListener listener;

    public BlogListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    public void setListener(BlogActionListener listener) {
        this.listener = listener;
    }

    public void setBlogs(List<Blog> blogs) {
        // Keeps the caller's list by reference rather than copying it, so a later addBlogs appends
        // into that same list; a null list would make getCount throw.
        this.blogs = blogs;
    }

    public List<Blog> getBlogs() {
        return this.blogs;
    }

    public void addBlogs(List<Blog> blogs) {
        // Appends in place and does not call notifyDataSetChanged, so the caller must do that for
        // the list to redraw.
        this.blogs.addAll(blogs);
    }

    @Override
    public int getCount() {
        return this.blogs.size();
    }

    @Override
    public Object getItem(int position) {
        return this.blogs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return this.blogs.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        BlogViewHolder holder = null;
        // A recycled view is reused only if its tag is a BlogViewHolder; any other view is dropped
        // and a fresh row is inflated.
        if (convertView != null && convertView.getTag() instanceof BlogViewHolder) {
            holder = (BlogViewHolder) convertView.getTag();
        }
        if (holder == null) {
            convertView = inflater.inflate(R.layout.activity_blog_list_item, null);
            holder = new BlogViewHolder();
            holder.nicknameView = (TextView) convertView.findViewById(R.id.tv_nickname);
            holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
            holder.avatar = (ImageView) convertView.findViewById(R.id.riv_figure);
            holder.picContainer = (LinearLayout) convertView.findViewById(R.id.ll_pic_container);

            convertView.setTag(holder);
        }

        final Blog blog = this.blogs.get(position);

        ImageView avatarView = holder.avatar;
        // Resetting to the default avatar first stops a recycled row from showing the previous
        // blog's avatar while the new one loads.
        avatarView.setImageResource(R.mipmap.person_figure);
        ImageManager.instance.loadImage(blog.figure, new ImageViewCallback(avatarView));
        holder.nicknameView.setText(blog.nickname);

        // One listener instance serves both the nickname and the avatar, carrying the author's id,
        // nickname and avatar URL.
        BlogClickListener blogClickListener = new BlogClickListener(blog.userId, blog.nickname, blog.figure);
        holder.nicknameView.setOnClickListener(blogClickListener);
        holder.avatar.setOnClickListener(blogClickListener);

        holder.dateView.setText(StringUtils.timeAgo(blog.createdTime));

        // Recycled rows still hold the picture rows of their previous blog, so they are cleared
        // before rebuilding.
        holder.picContainer.removeAllViews();
        if (!StringUtils.isEmpty(blog.pic)) {
            // pic holds comma-separated URLs; for example "a,b,c,d" gives four URLs, drawn as a
            // full first row and a second row with one picture and two placeholders.
            String[] picUrls = blog.pic.split(",");
            // A string made only of commas splits to an empty array, in which case no rows are
            // added.
            if (picUrls.length > 0) {
                // Only two rows are tried, so at most six pictures are shown; addPicRow skips the
                // second row when there are three URLs or fewer.
                addPicRow(0, picUrls, holder.picContainer);
                addPicRow(1, picUrls, holder.picContainer);
            }
        }

        return convertView;
    }

    /**
     * Builds grid row index, holding picture indexes index*3 to index*3+2, and adds it to
     * picContainer.
     */
    private void addPicRow(int index, String[] picUrls, LinearLayout picContainer) {
        // Row 1 is built only when there is a fourth URL, for example length 4 > 3.
        if (picUrls.length > (index * 3)) {
            int picMargin = ViewUtils.dpToPx(context, 10);
            int picHeight = ViewUtils.dpToPx(context, 100);

            LinearLayout picRow = new LinearLayout(context);
            LinearLayout.LayoutParams picRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            picRow.setLayoutParams(picRowParams);

            // Only rows after the first get a top margin, leaving a 10dp gap between rows.
            if (index > 0) {
                picRowParams.setMargins(0, picMargin, 0, 0);
            }
            picRow.setOrientation(LinearLayout.HORIZONTAL);
            picContainer.addView(picRow);

            for (int cell = 0; cell < 3; cell++) {
                int picIndex = (index * 3) + cell;
                LinearLayout.LayoutParams picViewParams;
                // With two or more URLs every cell takes an equal third of the row (width 0,
                // weight 1) at 100dp height; a single picture is sized to its content instead.
                if (picUrls.length > 1) {
                    picViewParams = new LinearLayout.LayoutParams(0, picHeight, 1);
                } else {
                    picViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                }
                // Only the middle cell gets left and right margins, which makes the two gaps
                // between the three cells.
                if (cell == 1) {
                    picViewParams.setMargins(picMargin, 0, picMargin, 0);
                }

                if (picUrls.length > picIndex) {
                    ImageView picView = new ImageView(context);
                    picView.setLayoutParams(picViewParams);
                    picView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    picView.setImageResource(R.mipmap.blog_default_pic);
                    String picUrl = picUrls[picIndex];
                    ImageManager.instance.loadImage(ImageManager.ImageSize.middle, picUrl, new ImageViewCallback(picView));
                    picView.setClickable(true);
                    // Passes the picture's overall index (0 to 5) together with the full URL array
                    // to onPicClick.
                    picView.setOnClickListener(new PicClickListener(picIndex, picUrls));
                    picRow.addView(picView);

                } else {
                    // placeholder keeps the remaining cells of the row evenly sized
                    TextView fakeView = new TextView(context);
                    fakeView.setText(" ");
                    fakeView.setLayoutParams(picViewParams);
                    picRow.addView(fakeView);
                    Logger.log("BlogListAdapter", "space added");
                }

            }

        }
    }

    /**
     * Child views of one row, stored as the row's tag so findViewById runs only when a row is
     * inflated.
     */
    class BlogViewHolder {
        TextView nicknameView;
        TextView dateView;
        ImageView avatar;
        LinearLayout picContainer;
    }

    /**
     * Reads the adapter's listener at click time, so a listener set after binding still gets the
     * tap; with no listener the tap is ignored.
     */
    private class PicClickListener implements View.OnClickListener {

        int index;
        String[] pictures;

        public PicClickListener(int index, String[] pictures) {
            this.index = index;
            this.pictures = pictures;
        }
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onPicClick(index, pictures);
            }
        }
    }

    /**
     * Like PicClickListener, checks the adapter's listener only when clicked and does nothing if
     * none is set.
     */
    private class BlogClickListener implements View.OnClickListener {

        long userId;
        String nickname;
        String avatarUrl;

        public BlogClickListener(long userId, String nickname, String avatarUrl) {
            this.userId = userId;
            this.nickname = nickname;
            this.avatarUrl = avatarUrl;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onBlogClick(userId, nickname, avatarUrl);

            }

        }
    }

    /**
     * Callbacks to the hosting screen: onBlogClick for taps on the author, onPicClick for taps on
     * a picture.
     */
    public interface BlogActionListener {
        void onBlogClick(long userId, String nickname, String avatarUrl);
        void onPicClick(int index, String[] pictures);
    }
}
