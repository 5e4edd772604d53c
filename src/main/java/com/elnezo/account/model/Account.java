/*
 * Stores the signed-in account's fields as strings in the app's default SharedPreferences, mapping
 * each integer key to a fixed preference name through getLocalKey. A single instance is reached
 * through getExistedInstance and is created on first use by a holder class. Reads return an empty
 * string for missing values, and the boolean checks treat empty as false before parsing. Saving
 * skips empty values, sign-out removes every key except the list of previous usernames, and that
 * list keeps the three most recent names joined by a separator.
 */
package com.elnezo.account.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * 账号登录信息相关信息的存储
 * 
 */
public class Account implements AccountInter {
	/**
	 * Integer keys accepted by getUserInfo and setUserInfo; getLocalKey maps each one to the
	 * matching _LOCAL preference name, and any other number maps to null.
	 */
	public static final int INFOKEY_USERNAME = 1;
	public static final int INFOKEY_USERID = 2;
	public static final int INFOKEY_ACCESSTOKEN = 3;
	public static final int INFOKEY_PHONENUMBER = 4;
	public static final int INFOKEY_PASSID = 5;
	public static final int INFOKEY_AVATARURL = 6;
	public static final int INFOKEY_REGTYPE = 7;
	public static final int INFOKEY_HASPHONE = 8;
	public static final int INFOKEY_SIGNIN = 9;
	/**
	 * Private key for the stored list of recently signed-in usernames.
	 */
	private static final int INFOKEY_PREUSERS = 10;
	public static final int INFOKEY_COINNUM = 11;
	public static final int INFOKEY_PAYACTREDPOINT = 12;
	public static final int INFOKEY_EVENTDIALOG = 13;
	public static final int INFOKEY_USERREDPOINT = 14;
	public static final int INFOKEY_SIGNINCOOKIE = 15;
	public static final int INFOKEY_ISREALNAME = 16; // 是否实名认证

	/**
	 * Preference names under which the values are stored; renaming one leaves values that were
	 * already saved under the old name unread.
	 */
	public static final String INFOKEY_USERNAME_LOCAL = "username2345";
	public static final String INFOKEY_USERID_LOCAL = "userid2345";
	public static final String INFOKEY_ACCESSTOKEN_LOCAL = "useraccesstoken2345";
	public static final String INFOKEY_PHONENUMBER_LOCAL = "userphonenum2345";
	public static final String INFOKEY_PASSID_LOCAL = "userpassid2345";
	public static final String INFOKEY_AVATARURL_LOCAL = "useravatarurl2345";
	public static final String INFOKEY_REGTYPE_LOCAL = "userregtype2345";
	public static final String INFOKEY_HASPHONE_LOCAL = "userhasphone2345";
	public static final String INFOKEY_SIGNIN_LOCAL = "userissignin2345";
	public static final String INFOKEY_PREUSERS_LOCAL = "preusers2345";
	public static final String INFOKEY_COINNUM_LOCAL = "usercoinnum2345";
	public static final String INFOKEY_PAYACTREDPOINT_LOCAL = "payactredpoint2345";
	public static final String INFOKEY_EVENTDIALOG_LOCAL = "eventdialog2345";
	public static final String INFOKEY_USERREDPOINT_LOCAL = "userredpoint2345";
	public static final String INFOKEY_SIGNINCOOKIE_LOCAL = "signincookie";
	public static final String INFOKEY_ISREALNAME_LOCAL = "isrealname2345";

	/**
	 * Separator between usernames in the stored list; String.split takes it as a regular
	 * expression, and since it has no special characters it matches literally.
	 */
	private static final String SPLITSTRING = "&-&";
	/**
	 * At most this many usernames are kept each time the list is rewritten.
	 */
	private static final int USERSPRELIMIT = 3;

	/**
	 * The JVM's class initialization builds this instance only once, when getExistedInstance first
	 * touches the holder.
	 */
	private static class AccountHolder {
		private static Account account = new Account();
	}

	public static Account getExistedInstance() {
		return AccountHolder.account;
	}

	@Override
	public String getUserInfo(int infoKey, Context context) {
		return getUserInfo(getLocalKey(infoKey), context);
	}

	/**
	 * Counts as existing locally when a non-empty sign-in cookie is stored.
	 */
	public boolean isLocalExisted(Context context) {
		return TextUtils.isEmpty(getUserInfo(Account.INFOKEY_SIGNINCOOKIE,
				context)) ? false : true;
	}

	public boolean isLocalExistedToken(Context context) {
		return TextUtils.isEmpty(getUserInfo(Account.INFOKEY_ACCESSTOKEN,
				context)) ? false : true;
	}

	/**
	 * Only a stored value that parses to 1 counts as signed in; a stored value that is not a
	 * number makes parseInt throw NumberFormatException.
	 */
	public boolean isLocalAccountSignin(Context context) {
		return TextUtils.isEmpty(getUserInfo(Account.INFOKEY_SIGNIN, context)) ? false
				: Integer.parseInt(getUserInfo(Account.INFOKEY_SIGNIN, context)) == 1;
	}

	/**
	 * A missing value reads as the empty string, so this compares against "1" without a null check
	 * and returns false.
	 */
	public boolean isRealName(Context context) {
		String isRealName = getUserInfo(Account.INFOKEY_ISREALNAME, context);
		return isRealName.equals("1");
	}

	public boolean hasPhone(Context context) {
		return TextUtils.isEmpty(getUserInfo(Account.INFOKEY_HASPHONE, context)) ? false
				: Integer.parseInt(getUserInfo(Account.INFOKEY_HASPHONE,
						context)) == 1;
	}

	/**
	 * True only when the stored value parses to 0; an empty value returns false before any
	 * parsing.
	 */
	public boolean showActRed(Context context) {
		return !TextUtils.isEmpty(getUserInfo(Account.INFOKEY_PAYACTREDPOINT,
				context)) && Integer.parseInt(getUserInfo(Account.INFOKEY_PAYACTREDPOINT,
						context)) == 0;
	}

	/**
	 * Registration type 1 means a QQ user; an empty or non-numeric value gives false.
	 */
	public boolean isQQUser(Context context) {
		if (!TextUtils
				.isEmpty(getUserInfo(Account.INFOKEY_REGTYPE, context))) {
			try {
				return Integer
						.parseInt(getUserInfo(Account.INFOKEY_REGTYPE, context)) == 1;
			} catch (NumberFormatException e) {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Returns null rather than an empty array when no list is stored; otherwise the names come
	 * back most recent first.
	 */
	public String[] getPreUsers(Context context) {
		String usersPre = getUserInfo(INFOKEY_PREUSERS, context);
		return (TextUtils.isEmpty(usersPre)) ? null : usersPre
				.split(SPLITSTRING);
	}

	public void setUserInfo(int infoKey, String infoValue, Context context) {
		saveUserInfo(getLocalKey(infoKey), infoValue, context);
	}

	/**
	 * Moves username to the front of the stored list, drops its older copy and keeps three names.
	 * Names starting with "qq用户" after lowercasing are never recorded. Example: with "a&-&b&-&c"
	 * stored, username "b" gives "b&-&a&-&c", and "d" gives "d&-&a&-&b".
	 */
	protected void saveSigninedUsername(String username, Context context) {
		if (!TextUtils.isEmpty(username)
				&& !username.toLowerCase().startsWith("qq用户")) {
			String users = getUserInfo(INFOKEY_PREUSERS, context);
			if (TextUtils.isEmpty(users)) {
				saveUserInfo(getLocalKey(INFOKEY_PREUSERS), username, context);
			} else {
				String[] usersSplit = users.split(SPLITSTRING);
				ArrayList<String> usersToSave = new ArrayList<String>();
				usersToSave.add(username);
				for (int i = 0; i < usersSplit.length; i++) {
					if (!usersToSave.contains(usersSplit[i])) {
						usersToSave.add(usersSplit[i]);
					}
				}
				String joined = arrayToString(usersToSave);
				saveUserInfo(getLocalKey(INFOKEY_PREUSERS), joined, context);
			}
		}
	}

	/**
	 * Same as the single-argument version, but it also skips saving when pd is empty; pd itself is
	 * never stored.
	 */
	protected void saveSigninedUsername(String username, String pd,
			Context context) {
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(pd)
				&& !username.toLowerCase().startsWith("qq用户")) {
			String users = getUserInfo(INFOKEY_PREUSERS, context);
			if (TextUtils.isEmpty(users)) {
				saveUserInfo(getLocalKey(INFOKEY_PREUSERS), username, context);
			} else {
				String[] usersSplit = users.split(SPLITSTRING);
				ArrayList<String> usersToSave = new ArrayList<String>();
				usersToSave.add(username);
				for (int i = 0; i < usersSplit.length; i++) {
					if (!usersToSave.contains(usersSplit[i])) {
						usersToSave.add(usersSplit[i]);
					}
				}
				String joined = arrayToString(usersToSave);
				saveUserInfo(getLocalKey(INFOKEY_PREUSERS), joined, context);
			}
		}
	}

	/**
	 * Passes a null tag, which the private overload does not read.
	 */
	protected void signOut(Context context) {
		signOut(context, null);
	}

	/**
	 * Joins at most USERSPRELIMIT entries with SPLITSTRING; null or empty input gives an empty
	 * string.
	 */
	private String arrayToString(ArrayList<String> stringArray) {
		StringBuilder sb = new StringBuilder();
		if (stringArray != null && stringArray.size() > 0) {
			for (int i = 0; i < stringArray.size(); i++) {
				if (i >= USERSPRELIMIT) {
					break;
				}
				if (i > 0) {
					sb.append(SPLITSTRING);
				}
				sb.append(stringArray.get(i));
			}
		}
		return sb.toString();
	}

	/**
	 * Each removal is its own edit with a synchronous commit.
	 */
	private void signOut(Context context, String tag) {
		removeUserInfo(getLocalKey(INFOKEY_PASSID), context);
		removeUserInfo(getLocalKey(INFOKEY_USERNAME), context);
		removeUserInfo(getLocalKey(INFOKEY_AVATARURL), context);
		removeUserInfo(getLocalKey(INFOKEY_ACCESSTOKEN), context);
		removeUserInfo(getLocalKey(INFOKEY_PHONENUMBER), context);
		removeUserInfo(getLocalKey(INFOKEY_USERID), context);
		removeUserInfo(getLocalKey(INFOKEY_REGTYPE), context);
		removeUserInfo(getLocalKey(INFOKEY_HASPHONE), context);
		removeUserInfo(getLocalKey(INFOKEY_SIGNIN), context);
		removeUserInfo(getLocalKey(INFOKEY_COINNUM), context);
		removeUserInfo(getLocalKey(INFOKEY_PAYACTREDPOINT), context);
		removeUserInfo(getLocalKey(INFOKEY_EVENTDIALOG), context);
		removeUserInfo(getLocalKey(INFOKEY_USERREDPOINT), context);
		removeUserInfo(getLocalKey(INFOKEY_SIGNINCOOKIE), context);
		removeUserInfo(getLocalKey(INFOKEY_ISREALNAME), context);
	}

	private String getLocalKey(int infoKey) {
		String localKey = null;
		switch (infoKey) {
		case INFOKEY_USERNAME:
			localKey = INFOKEY_USERNAME_LOCAL;
			break;
		case INFOKEY_USERID:
			localKey = INFOKEY_USERID_LOCAL;
			break;
		case INFOKEY_ACCESSTOKEN:
			localKey = INFOKEY_ACCESSTOKEN_LOCAL;
			break;
		case INFOKEY_PHONENUMBER:
			localKey = INFOKEY_PHONENUMBER_LOCAL;
			break;
		case INFOKEY_PASSID:
			localKey = INFOKEY_PASSID_LOCAL;
			break;
		case INFOKEY_AVATARURL:
			localKey = INFOKEY_AVATARURL_LOCAL;
			break;
		case INFOKEY_REGTYPE:
			localKey = INFOKEY_REGTYPE_LOCAL;
			break;
		case INFOKEY_HASPHONE:
			localKey = INFOKEY_HASPHONE_LOCAL;
			break;
		case INFOKEY_SIGNIN:
			localKey = INFOKEY_SIGNIN_LOCAL;
			break;
		case INFOKEY_PREUSERS:
			localKey = INFOKEY_PREUSERS_LOCAL;
			break;
		case INFOKEY_COINNUM:
			localKey = INFOKEY_COINNUM_LOCAL;
			break;
		case INFOKEY_PAYACTREDPOINT:
			localKey = INFOKEY_PAYACTREDPOINT_LOCAL;
			break;
		case INFOKEY_EVENTDIALOG:
			localKey = INFOKEY_EVENTDIALOG_LOCAL;
			break;
		case INFOKEY_USERREDPOINT:
			localKey = INFOKEY_USERREDPOINT_LOCAL;
			break;
		case INFOKEY_SIGNINCOOKIE:
			localKey = INFOKEY_SIGNINCOOKIE_LOCAL;
			break;
		case INFOKEY_ISREALNAME:
			localKey = INFOKEY_ISREALNAME_LOCAL;
			break;
		}
		return localKey;
	}

	/**
	 * Missing keys read as the empty string, which the isEmpty checks in this class rely on.
	 */
	private String getUserInfo(String localKey, Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return preferences.getString(localKey, "");
	}

	/**
	 * Empty or null values are not written and return false, so setUserInfo cannot clear a field;
	 * clearing goes through removeUserInfo instead. commit writes synchronously.
	 */
	private boolean saveUserInfo(String localKey, String infoValue,
			Context context) {
		if (TextUtils.isEmpty(infoValue)) {
			return false;
		}
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		preferences.edit().putString(localKey, infoValue).commit();
		return true;
	}

	private void removeUserInfo(String localKey, Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		preferences.edit().remove(localKey).commit();
	}

}
