/*
 * Keeps the session user in one static field that is loaded lazily from UserDao. Every change is
 * written back to the database through createOrUpdate. Login, profile updates and server refreshes
 * change that cached User, and the two logout paths mark it logged out and clear the cache. Other
 * code, such as the DAOs, asks getLoggedInUser to find out whose rows to read or write.
 */
package com.ixmenia.snake.session;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;
import com.ixmenia.snake.ApiResult.BindWxResult;
import com.ixmenia.snake.ApiResult.LoginResult;
import com.ixmenia.snake.ApiResult.UserInfoResult;
import com.ixmenia.snake.LoginActivity;
import com.ixmenia.snake.db.AppDatabaseHelper;
import com.ixmenia.snake.db.UserDao;
import com.ixmenia.snake.entities.User;
import com.ixmenia.utils.DialogUtils;
import com.ixmenia.utils.GsonFactory;
import com.ixmenia.utils.Logger;
import com.ixmenia.utils.StringUtils;

import java.util.Date;

public class UserManager {
	/**
	 * Shared by the whole process. Null means the user has not been loaded yet or a logout has
	 * just cleared it.
	 */
	public static User currentUser;

	private static UserDao getUserDao(Context context) {
		return AppDatabaseHelper.getInstance(context).getUserDao();
	}

	public static void setCurrentUser(User user) {
		currentUser = user;
	}

	/**
	 * Loads the most recent stored user if none is cached. It returns null if that user is marked
	 * logged out, but still keeps that user cached, so later calls do not query the database
	 * again.
	 */
	public static User getLoggedInUser(Context context) {
		if (currentUser == null) {
			currentUser = getUserDao(context).getLatestUser();
		}
		return currentUser == null || !currentUser.isLogin ? null : currentUser;
	}

	/**
	 * Unlike getLoggedInUser, this also returns a user whose isLogin is false.
	 */
	public static User getCurrentUser(Context context) {
		if (currentUser == null) {
			currentUser = getUserDao(context).getLatestUser();
		}
		return currentUser;
	}

	public static void saveLogin(Context context, User.LoginType loginType, LoginResult loginResult) {
		// Reuses the stored row with the same token if there is one, so logging in again updates
		// that user's record.
		User user = getUserDao(context).getUserByToken(loginResult.token);
		if (user == null) {
			user = new User();
		}
		user.id = loginResult.id;
		user.token = loginResult.token;
		user.tokenKey = loginResult.tokenKey;
		user.nickname = loginResult.nickname;
		user.figure = loginResult.figure;
		user.sex = loginResult.sex;
		user.phone = loginResult.phone;
		user.loginType = loginType;
		user.isLogin = true;
		user.activeTime = new Date();
		getUserDao(context).createOrUpdate(user);
		setCurrentUser(user);
	}

	/**
	 * This setter and the others below act only on a user that is already cached. If nothing has
	 * loaded currentUser yet, the change is lost, because they do not call getCurrentUser.
	 */
	public static void updateProfile(Context context, String nickname, String figure) {
		if (currentUser != null) {
			currentUser.nickname = nickname;
			// An empty figure keeps the current picture, so only the nickname changes.
			if (!StringUtils.isEmpty(figure)) {
				currentUser.figure = figure;
			}
			getUserDao(context).createOrUpdate(currentUser);
		}
	}

	public static void updateSex(Context context, int sex) {
		if (currentUser != null) {
			currentUser.sex = sex;
			getUserDao(context).createOrUpdate(currentUser);
		}
	}

	public static void updateAge(Context context, int age) {
		if (currentUser != null) {
			currentUser.age = age;
			getUserDao(context).createOrUpdate(currentUser);
		}
	}

	public static void updateHeight(Context context, int height) {
		if (currentUser != null) {
			currentUser.height = height;
			getUserDao(context).createOrUpdate(currentUser);
		}
	}

	public static void updateWeight(Context context, double weight) {
		if (currentUser != null) {
			currentUser.weight = weight;
			getUserDao(context).createOrUpdate(currentUser);
		}
	}

	public static void updatePhone(Context context, String phone) {
		if (currentUser != null) {
			currentUser.phone = phone;
			getUserDao(context).createOrUpdate(currentUser);
		}
	}

	public static void updateBalance(Context context, double balance) {
		if (currentUser != null) {
			currentUser.balance = balance;
			getUserDao(context).createOrUpdate(currentUser);
		}
	}

	public static void updateFromWxBind(Context context, BindWxResult bindWxResult) {
		if (currentUser != null) {
			currentUser.nickname = bindWxResult.nickname;
			currentUser.figure = bindWxResult.figure;
			currentUser.sex = bindWxResult.sex;
			currentUser.hasBindWx = true;
			getUserDao(context).createOrUpdate(currentUser);
		}
	}

	/**
	 * Overwrites the cached user with the server values. Height, weight and age may become null
	 * when the server leaves them out, and figure changes only when non-empty.
	 */
	public static void updateFromUserInfo(Context context, UserInfoResult userInfo) {
		if (currentUser != null) {
			currentUser.phone = userInfo.phone;
			currentUser.nickname = userInfo.nickname;
			if (!StringUtils.isEmpty(userInfo.figure)) {
				currentUser.figure = userInfo.figure;
			}
			currentUser.sex = userInfo.sex;
			currentUser.height = userInfo.height;
			currentUser.weight = userInfo.weight;
			currentUser.age = userInfo.age;
			currentUser.city = userInfo.city;
			currentUser.province = userInfo.province;
			currentUser.amount = userInfo.amount;
			currentUser.mileage = userInfo.mileage;
			currentUser.calorie = userInfo.calorie;
			currentUser.days = userInfo.days;
			currentUser.duration = userInfo.duration;
			currentUser.lastRunMileage = userInfo.lastRunMileage;
			currentUser.lastRunTime = userInfo.lastRunTime;
			currentUser.balance = userInfo.balance;
			currentUser.packetCount = userInfo.packetCount;
			// Any value other than 1, including 0, means not bound.
			currentUser.hasBindWx = userInfo.hasBindWx == 1 ? true : false;
			getUserDao(context).createOrUpdate(currentUser);
			Logger.log("UserManager", "user info updated, balance is " + currentUser.balance);
		}
	}

	/**
	 * The row is saved with isLogin false before the cache is cleared, so a later lazy load finds
	 * a logged-out user. new Handler() binds to the calling thread's Looper, so this must run on a
	 * thread that has one, such as the main thread.
	 */
	public static void logout(final Context context) {
		if (currentUser != null) {
			currentUser.isLogin = false;
			getUserDao(context).createOrUpdate(currentUser);
			currentUser = null;
		}

		// After one second, it broadcasts finish and BROADCAST_USER_LOGOUT and opens LoginActivity
		// in a new task.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				context.sendBroadcast(new Intent("finish"));
				context.sendBroadcast(new Intent("BROADCAST_USER_LOGOUT"));
				Intent intent = new Intent(context, LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}, 1000);
	}

	/**
	 * The toast and the database update happen only when a user was cached. The broadcasts go out
	 * at once, and the login screen opens 100 ms later.
	 */
	public static void logoutExpired(final Context context) {
		if (currentUser != null) {
			DialogUtils.showToast(context, "用户信息失效，请您重新登陆");
			currentUser.isLogin = false;
			getUserDao(context).createOrUpdate(currentUser);
			currentUser = null;
		}

		context.sendBroadcast(new Intent("finish"));
		context.sendBroadcast(new Intent("BROADCAST_USER_LOGOUT"));
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(context, LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}, 100);
	}

	public static void fetchUserInfo(final Context context, final UserCallback callback) {
		// On success the response data is parsed and copied into the cached user. The callback
		// then receives currentUser, which is null if no user was cached.
		ApiClient.get(context, "/account/info", null, new ApiClient.DefaultCallback(context) {
			@Override
			public void onSuccess(ApiResponse response) {
				UserInfoResult userResult = GsonFactory.createGson().fromJson(response.data, UserInfoResult.class);
				updateFromUserInfo(context, userResult);
				if (callback != null) {
					callback.onResult(currentUser);
				}
			}
		});
	}

	/**
	 * Receives the user after fetchUserInfo finishes, possibly null.
	 */
	public static interface UserCallback {
		void onResult(User user);
	}
}
