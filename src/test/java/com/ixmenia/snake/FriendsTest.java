/*
 * Drives the friend screens end to end against the in-process test server. Each test seeds the
 * server through FriendApi or its store, opens activities under Robolectric, and waits for their
 * asynchronous loads with waitFor. It then checks both the views and the server's own state.
 * signInAsMe runs before every test: it creates the second user that li() finds by phone, signs in
 * as another user, and registers PhoneBook as the contacts provider, so contact screens read
 * PhoneBook.contacts. That array is static, so a test that needs contacts must assign it before
 * opening a contact screen, or it sees whatever an earlier test left there.
 */
package com.ixmenia.snake;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixmenia.server.FriendApi;
import com.ixmenia.server.Store;
import com.ixmenia.snake.ApiResult.FriendRecommendResult;
import com.ixmenia.snake.ApiResult.FriendResult;
import com.ixmenia.snake.db.AppDatabaseHelper;
import com.ixmenia.snake.entities.Blog;
import com.ixmenia.snake.entities.User;
import com.ixmenia.widgets.RoundAngleImageView;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import uk.co.senab.photoview.ImagePagerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * server, app and the helpers open, waitFor, settle, startNext, confirm, text and
 * pullFailsThenLoads are inherited from AppTestBase.
 */
public class FriendsTest extends AppTestBase {
    /**
     * Server-side handle used both to seed friendships and to assert on them, bypassing the app.
     */
    private FriendApi friends;
    /**
     * The signed-in user; its id is the other side of every friendship the tests check.
     */
    private User me;

    /** The phone's contacts as Phone rows: name, number (raw), photo id, contact id. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Flat name/number pairs: even indexes hold names and odd indexes hold numbers. The length
         * must be even, or query reads one past the end; the empty default yields an empty cursor.
         */
        static String[] contacts = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor takes the caller's projection, and MatrixCursor.addRow requires one value
            // per column, so the app's query must ask for exactly these four columns in this
            // order.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < contacts.length; i += 2) {
                // Selection, arguments and sort order are ignored, so every query returns all
                // pairs in array order. The contact id is the pair's start index plus one (index 0
                // gives 1, index 2 gives 3), and the photo id is always 0.
                cursor.addRow(new Object[]{contacts[i], contacts[i + 1], 0L, (long) i + 1});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: inserts return null, and deletes and updates report zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void signInAsMe() throws Exception {
        friends = server.api(FriendApi.class);
        // Created before signing in, so li() can find this user by phone in every test.
        newUser("13800000011", "小李");
        me = signIn("13800000010");
        // Registering under ContactsContract.AUTHORITY sends the app's contact queries to
        // PhoneBook.
        Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
    }

    @Test
    public void addAFriendFromTheirDetailsAndSeeThemInTheList() throws Exception {
        final FriendDetailsActivity details = open(FriendDetailsActivity.class, new Intent().putExtra("USER_ID", li().id));
        // A visible content panel is the sign that the details have loaded, so clicks before this
        // could act on an empty screen.
        waitFor(() -> details.findViewById(R.id.contentPanel).getVisibility() == View.VISIBLE);
        // Before the friendship exists the send-packet button is hidden; the click further down
        // shows that adding the friend reveals it.
        assertEquals(View.GONE, details.findViewById(R.id.btn_send_packet).getVisibility());
        details.findViewById(R.id.btn_add_friend).performClick();
        // On success the screen sets result code 98 and puts the new friend's id under friendId;
        // the removal test expects 99.
        waitFor(() -> shadowOf(details).getResultCode() == 98);
        assertTrue(friends.isFriend(li().id, me.id));
        assertEquals(li().id, shadowOf(details).getResultIntent().getLongExtra("friendId", 0));
        details.findViewById(R.id.btn_send_packet).performClick();
        // getNextStartedActivity pops the newest started intent, so each call sees the next launch
        // only once.
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(CreatePacketActivity.class.getName(), send.getComponent().getClassName());
        assertEquals(li().id, send.getLongExtra("toUserId", 0));

        // A fresh list fetches from the server, which proves the friendship was stored and not
        // just shown.
        final FriendListActivity list = open(FriendListActivity.class, new Intent());
        waitFor(() -> rows(list).getCount() == 1);
        assertEquals("小李", ((FriendResult) rows(list).getItem(0)).nickname);
    }

    @Test
    public void removeAFriend() throws Exception {
        friends.add(me.id, li().id);
        final FriendListActivity list = open(FriendListActivity.class, new Intent());
        waitFor(() -> rows(list).getCount() == 1);
        ListView listView = (ListView) list.findViewById(R.id.listView);
        // The click uses a freshly built row view; the list is expected to open the details for a
        // result.
        listView.performItemClick(rows(list).getView(0, null, listView), 0, rows(list).getItemId(0));
        // Kept so the details' result can later be handed back to the list.
        ShadowActivity.IntentForResult opened = shadowOf(list).getNextStartedActivityForResult();

        // Built from the list's own intent, so the details get exactly the extras the list
        // supplied.
        final FriendDetailsActivity details = settle(Robolectric.buildActivity(FriendDetailsActivity.class, opened.intent).setup().get());
        waitFor(() -> details.findViewById(R.id.contentPanel).getVisibility() == View.VISIBLE);
        // Deleting asks first; confirm answers the dialog.
        shadowOf(details).clickMenuItem(R.id.action_delete);
        confirm();
        waitFor(() -> shadowOf(details).getResultCode() == 99);
        assertFalse(friends.isFriend(li().id, me.id));

        // The test passes the result back by hand. The count is read at once, without waiting, so
        // the list must drop the row from this result alone.
        shadowOf(list).receiveResult(opened.intent, 99, shadowOf(details).getResultIntent());
        assertEquals(0, rows(list).getCount());
        // With the last row gone, the list shows its empty view.
        assertEquals(View.VISIBLE, list.noResult.getVisibility());
    }

    @Test
    public void findFriendsAmongThePhonesContactsAndAddOne() throws Exception {
        // The first number is the second user's phone with a country prefix and spaces. Finding
        // them proves the screen compares normalised numbers; the second contact matches no user.
        PhoneBook.contacts = new String[]{"李四", "+86 138 0000 0011", "张三", "139 0000 0000"};
        AddFriendActivity addFriend = open(AddFriendActivity.class, new Intent());
        // The invitation text is cached locally first; the SMS body is compared against it below.
        waitFor(() -> AppDatabaseHelper.getInstance(app).getInvitationContentDao().getInvitation() != null);
        addFriend.findViewById(R.id.rl_add_weixin_friends).performClick();
        // With no WeChat app installed under Robolectric, that row only shows a toast.
        assertEquals("没有安装微信", ShadowToast.getTextOfLatestToast());

        addFriend.findViewById(R.id.rl_add_phonebook_friends).performClick();
        final AddPhoneContactFriendActivity contacts = (AddPhoneContactFriendActivity) settle(startNext());
        final ListView contactList = (ListView) contacts.findViewById(R.id.listView);
        waitFor(() -> contactList.getAdapter() != null);
        // The header at position 0 holds a nested list of contacts who already have accounts. The
        // wrapped adapter lists the remaining contacts, who can only be invited.
        HeaderViewListAdapter all = (HeaderViewListAdapter) contactList.getAdapter();
        ListView foundList = (ListView) all.getView(0, null, contactList).findViewById(R.id.listView);
        ListAdapter found = foundList.getAdapter();
        assertEquals(1, found.getCount());
        View row = found.getView(0, null, foundList);
        // The found row describes the person by their phone-book name, not their nickname.
        assertEquals("通讯录好友李四", text(row, R.id.tv_desc));
        assertEquals("张三", ((PhoneContactAdapter) all.getWrappedAdapter()).getAllContacts().get(0).name);
        // Only the unregistered contact is left to invite, so matched contacts are kept out of
        // that list.
        assertEquals(1, all.getWrappedAdapter().getCount());

        all.getWrappedAdapter().getView(0, null, contactList).findViewById(R.id.btn_invite).performClick();
        Intent sms = shadowOf(app).getNextStartedActivity();
        // The SMS goes to the number exactly as stored, with its spaces kept.
        assertEquals("smsto:139 0000 0000", sms.getDataString());
        assertEquals(AppDatabaseHelper.getInstance(app).getInvitationContentDao().getInvitation().smsShare, sms.getStringExtra("sms_body"));

        row.findViewById(R.id.btn_add).performClick();
        // The server holds the friendship before the app has its answer: wait for the screen.
        waitFor(() -> found.getView(0, null, foundList).findViewById(R.id.tv_status).getVisibility() == View.VISIBLE);
        assertTrue(friends.isFriend(me.id, li().id));
        // The contacts screen reports 98, the same result code the details screen uses after
        // adding a friend.
        assertEquals(98, shadowOf(contacts).getResultCode());
    }

    @Test
    public void theLetterBarShowsTheFirstContactOfTheLetter() throws Exception {
        String[] book = new String[80];
        for (int i = 0; i < 40; i++) {
            // Twenty names start with A and twenty with Z, so the sidebar has two groups to jump
            // between.
            book[2 * i] = (i < 20 ? "Amy" : "Zoe") + i;
            // The index is padded to four digits, so every number has eleven digits; for example,
            // i = 7 gives 13900000007.
            book[2 * i + 1] = String.format("1390000%04d", i);
        }
        PhoneBook.contacts = book;
        AddPhoneContactFriendActivity contacts = open(AddPhoneContactFriendActivity.class, new Intent());
        ListView contactList = (ListView) contacts.findViewById(R.id.listView);
        // Forty contacts plus one header row.
        waitFor(() -> contactList.getCount() == 41);
        View sideBar = contacts.findViewById(R.id.sidebar);
        // The touch lands at the middle of band 25 when the bar's height is split into 27 equal
        // bands; the expected position shows that this band selects the Z contacts.
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, sideBar.getHeight() * 25.5f / 27, 0));
        // The jump is posted to the main looper, so it runs only once the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        // The header row comes first, then the twenty A contacts.
        assertEquals(21, contactList.getFirstVisiblePosition());
    }

    @Test
    public void theContactBookIsUploadedWholeOnceThenByItsChanges() throws Exception {
        PhoneBook.contacts = new String[]{"李四", "13800000011", "张三", "13900000000"};
        // With the server down, the first visit's upload fails.
        server.stop();
        visitContacts();
        server.start();
        // The failed upload was rolled back, so this visit still sends the whole book.
        visitContacts();
        // The server keeps each user's book as a map keyed by phone number.
        assertEquals(new HashSet<>(Arrays.asList("13800000011", "13900000000")), friends.contactBooks.get(me.id).keySet());

        PhoneBook.contacts = new String[]{"李四", "13800000011", "王五", "13700000000"};
        visitContacts();
        // The server's set equals the new book, so the change upload both added the new number and
        // removed the dropped one.
        assertEquals(new HashSet<>(Arrays.asList("13800000011", "13700000000")), friends.contactBooks.get(me.id).keySet());
    }

    @Test
    public void acceptARecommendation() throws Exception {
        // The second user asks to befriend me, which appears as a pending request rather than a
        // friendship.
        friends.add(li().id, me.id);
        Store.User wang = newUser("13800000012", "老王");
        // Another user's phone book holds my number written with dashes, which makes that user a
        // recommendation for me.
        friends.contactBooks.put(wang.id, Collections.singletonMap("138-0000-0010", "我"));
        final FriendRecommendListActivity recommended = open(FriendRecommendListActivity.class, new Intent());
        final ListView listView = (ListView) recommended.findViewById(R.id.listView);
        // The pending request comes first and the recommendation second.
        waitFor(() -> listView.getAdapter().getCount() == 2);
        assertEquals(wang.id, ((FriendRecommendResult) listView.getAdapter().getItem(1)).id);
        assertEquals("添加", text(listView.getAdapter().getView(1, null, listView), R.id.btn_add_friend));

        Button accept = (Button) listView.getAdapter().getView(0, null, listView).findViewById(R.id.btn_add_friend);
        assertEquals("接受", accept.getText().toString());
        accept.performClick();
        waitFor(() -> listView.getAdapter().getView(0, null, listView).findViewById(R.id.tv_status).getVisibility() == View.VISIBLE);
        // Accepting both marks the request accepted and creates the friendship.
        assertTrue(friends.requests.get(me.id).get(li().id).accepted);
        assertTrue(friends.isFriend(me.id, li().id));
    }

    @Test
    public void readAFriendsBlogsAndOpenAnImage() throws Exception {
        friends.add(me.id, li().id);
        // A real PNG is stored so the image pager has something it can decode; the same stored
        // file is passed for both picture arguments.
        String pic = server.store.saveFile("run.png", Files.readAllBytes(Paths.get("src/main/res/mipmap-mdpi/blog_default_pic.png")));
        friends.addBlog(li().id, "晨跑", pic, pic);
        final FriendDetailsActivity details = open(FriendDetailsActivity.class, new Intent().putExtra("USER_ID", li().id));
        waitFor(() -> details.findViewById(R.id.contentPanel).getVisibility() == View.VISIBLE);
        details.findViewById(R.id.ll_sports_circle).performClick();
        BlogListActivity blogs = (BlogListActivity) settle(startNext());
        final ListView listView = (ListView) blogs.findViewById(R.id.listView);
        waitFor(() -> blogRows(listView).getCount() == 1);

        View row = blogRows(listView).getView(0, null, listView);
        assertEquals("小李", text(row, R.id.tv_nickname));
        ((ViewGroup) ((ViewGroup) row.findViewById(R.id.ll_pic_container)).getChildAt(0)).getChildAt(1).performClick();
        ImagePagerActivity pager = (ImagePagerActivity) startNext();
        final ViewPager pages = (ViewPager) ((ViewGroup) pager.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, pages.getCurrentItem());
        // The page image loads asynchronously, so the test waits for a drawable to appear.
        waitFor(() -> pages.getChildCount() > 0 && ((ImageView) pages.getChildAt(0)).getDrawable() != null);
    }

    @Test
    public void aFriendsOlderBlogsComeByBeforeIdAndStayReadableOffline() throws Exception {
        // Eleven blogs are one more than the ten the first load shows, so the last one needs a
        // bottom pull.
        for (int i = 0; i < 11; i++) {
            friends.addBlog(li().id, "第" + i + "篇");
        }
        Intent liBlogs = new Intent().putExtra("INTENT_EXTRA_FRIEND_ID", li().id).putExtra("INTENT_EXTRA_FRIEND_NICKNAME", "小李");
        BlogListActivity blogs = open(BlogListActivity.class, liBlogs);
        final ListView listView = (ListView) blogs.findViewById(R.id.listView);
        waitFor(() -> blogRows(listView).getCount() == 10);
        blogs.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        waitFor(() -> blogRows(listView).getCount() == 11);

        // With the server down, the reopened list can only show what the earlier visit cached.
        server.stop();
        blogs = open(BlogListActivity.class, liBlogs);
        ListView offline = (ListView) blogs.findViewById(R.id.listView);
        // Only the first page of ten shows offline before any pull.
        assertEquals(10, blogRows(offline).getCount());
        blogs.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        // The offline pull fills in the older blog from the cache at once, with no wait. It is the
        // first one written, so the list runs newest first.
        assertEquals("第0篇", ((Blog) blogRows(offline).getItem(10)).content);
        // Restarted so that AppTestBase finds the server running again.
        server.start();
    }

    @Test
    public void theTimelineHoldsMineAndMyFriendsBlogsAndMyListOnlyMine() throws Exception {
        friends.add(me.id, li().id);
        friends.addBlog(li().id, "小李的");
        friends.addBlog(me.id, "我的");
        // A stranger's blog, which must stay out of the timeline.
        friends.addBlog(newUser("13800000012", "路人").id, "路人的");
        BlogListActivity timeline = open(BlogListActivity.class, new Intent());
        final ListView listView = (ListView) timeline.findViewById(R.id.listView);
        waitFor(() -> blogRows(listView).getCount() == 2);
        // My blog is the newest and so heads the timeline.
        assertEquals("我的", ((Blog) blogRows(listView).getItem(0)).content);

        // Tapping the nickname on my own row opens a list of only my blogs.
        listView.getAdapter().getView(0, null, listView).findViewById(R.id.tv_nickname).performClick();
        BlogListActivity mine = (BlogListActivity) settle(startNext());
        final ListView myList = (ListView) mine.findViewById(R.id.listView);
        waitFor(() -> blogRows(myList).getCount() == 1);
        assertEquals(me.id, ((Blog) blogRows(myList).getItem(0)).userId);
    }

    @Test
    public void anEmptyListShowsNoResultAndAnUnreachableServerARetry() throws Exception {
        // The server is stopped before opening, so the first load fails.
        server.stop();
        final FriendListActivity list = open(FriendListActivity.class, new Intent());
        waitFor(() -> list.networkError != null && list.networkError.getVisibility() == View.VISIBLE);
        server.start();
        // Tapping the error view retries the load; the empty result then replaces the error.
        list.networkError.performClick();
        waitFor(() -> list.noResult != null && list.noResult.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.networkError.getVisibility());
        // The empty view offers adding friends and opens that screen for a result.
        list.noResult.performClick();
        assertEquals(AddFriendActivity.class.getName(), shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aFailedBottomPullSkipsNoPage() throws Exception {
        for (int i = 0; i < 11; i++) {
            // Eleven users each add me, more than one page of ten, so the helper's bottom pull is
            // needed to reach all eleven rows on both screens.
            friends.add(newUser(String.format("1390000%04d", i), "跑友" + i).id, me.id);
        }
        pullFailsThenLoads(open(FriendListActivity.class, new Intent()), 11);
        pullFailsThenLoads(open(FriendRecommendListActivity.class, new Intent()), 11);
    }

    private Store.User li() {
        // Looked up by phone on every call rather than kept, so it always returns the store's
        // current object.
        return server.store.find(u -> "13800000011".equals(u.phone));
    }

    /**
     * Opening the contacts screen is what reads the book and uploads it. Callers check the server
     * right after this returns, so they rely on the upload having finished once the adapter is
     * set.
     */
    private void visitContacts() throws InterruptedException {
        AddPhoneContactFriendActivity contacts = open(AddPhoneContactFriendActivity.class, new Intent());
        final ListView contactList = (ListView) contacts.findViewById(R.id.listView);
        waitFor(() -> contactList.getAdapter() != null);
    }

    private static ListAdapter rows(FriendListActivity list) {
        return ((ListView) list.findViewById(R.id.listView)).getAdapter();
    }

    /**
     * Unwraps the header adapter so that counts and positions skip the header rows.
     */
    private static ListAdapter blogRows(ListView listView) {
        return ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
    }

    @Test
    public void aRoundPictureOfNoSizeDrawsNothing() {
        // The view is never measured, so it has zero size; the test passes if drawing it throws
        // nothing.
        new RoundAngleImageView(app).draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
    }
}
