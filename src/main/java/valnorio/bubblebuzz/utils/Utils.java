/*
 * Static helpers that format the innermost stack frame of a throwable for logging, and that write
 * or read single values in the default SharedPreferences for a given Context. Both preference
 * methods fetch the preferences anew on each call.
 */
package valnorio.bubblebuzz.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

public final class Utils {
	/**
	 * 获得行号
	 */
	public static String LineNum(Throwable e) {
		// A null throwable gives an empty string; otherwise file, class, method and line come from
		// the innermost frame only.
		return (e == null) ? "" : " ===>: " + e.getStackTrace()[0].getFileName()
				+ "." + e.getStackTrace()[0].getClassName() + "."
				+ e.getStackTrace()[0].getMethodName() + "(Lines: "
				+ e.getStackTrace()[0].getLineNumber() + " )";
	}

	/**
	 * 写入配置方法
	 * @param name 键
	 * @param value 值 可以为boolean,int,long,float,String
	 */
	public static boolean writeSet(String name, Object value,Context context)
	{
		// Stays false for any other type, such as Double or null, so nothing is written.
		boolean isTrue = false;
		SharedPreferences set = PreferenceManager.getDefaultSharedPreferences(context);
		if (value instanceof Boolean)
		{
			// Each branch commits synchronously, so the result reports whether the write reached
			// storage.
			isTrue = set.edit().putBoolean(name, (Boolean) value).commit();
		}
		else if (value instanceof Integer)
		{
			isTrue = set.edit().putInt(name, (Integer) value).commit();
		}
		else if (value instanceof Long)
		{
			isTrue = set.edit().putLong(name, (Long) value).commit();
		}
		else if (value instanceof String)
		{
			isTrue = set.edit().putString(name, (String) value).commit();
		}
		else if (value instanceof Float)
		{
			isTrue = set.edit().putFloat(name, (Float) value).commit();
		}
		return isTrue;
	}

	/**
	 * 读取配置方法
	 * @param name 键
	 * @param value 默认值
	 */
	public static Object readSet(String name,Object value,Context context)
	{
		Object result = null;
		SharedPreferences set = PreferenceManager
				.getDefaultSharedPreferences(context);
		// All entries are loaded to look up a single key.
		Map<String,?> readset = set.getAll();
		// A stored value comes back with the type it was saved as, so callers must cast it.
		if (readset.get(name) == null)
		{
			result = value;
		}
		else
		{
			result = readset.get(name);
		}
		return result;
	}

	public enum key {
		sms, mms, missedcall, gmail, gtalk, gmailnum
		, gmail_name_, gmail_chose_, notify_ex_
		, timeout, bubblemove, brightness, color
		, ringtonesNum, ringtones, ringinterval
		, vibrateinterval
		, settings_ex_, prowerlow
		, enable, enableautohour, enableautomin
		, disable, disableautohour, disableautomin
		, bubblebuzz
	}
}
