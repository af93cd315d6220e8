/*
 * Static helpers for the reader app: Chinese numeral text built from string resources,
 * locale-dependent host and charset choice for plain and disk-cached HTTP fetches, search URL
 * building and page-count parsing, preference-backed locale and text-size settings, and padding
 * math that centres a text column. The locale string saved in shared preferences drives
 * forceLocale, and callers pass it to encoding, url and searchUrl. The stored settings integer
 * feeds adjustTextSize and adjustLineSpacing. httpGet, httpGetCached and hit each open and close
 * their own AndroidHttpClient, while httpGetStream and httpGetCachedStream use the caller's client
 * and return an open stream.
 */
package tw.org.miroria.onlinebible;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.jsoup.nodes.Document;

public class Utils {

	/**
	 * Both URLs are fetched in turn by LogUsageTask, and the responses are discarded.
	 */
	static final String onlinebibleapp_log_url = "http://usage.example/images/hit.png",
			recoveryversion_log_url = "http://scripture.example/images/hit.png";

	static final int
			microTextSize = 12,
			smallTextSize = 14,
			mediumTextSize = 16,
			largeTextSize = 18;

	/**
	 * http_timeout is in milliseconds and is used for both the connect and the socket timeout. The
	 * two cache limits are passed unchanged to the Cache constructor.
	 */
	static final int
			http_timeout = 30000,
			LINE_SPACING = 8,
			http_cache_limit = 100,
			ad_cache_limit = 15;
	static final String
			zh_cn_host = "http://scripture.example/gb/",
			default_host = "http://scripture.example/Style0A/026/",
			typeface = "cwyen.ttf",
			http_cache_name = "http",
			ad_cache_name = "ad";
	/**
	 * default_locale is captured once, at class load, from the device locale. It is what getLocale
	 * returns when no locale has been saved.
	 */
	static final String
			default_locale = Locale.getDefault().toString(),
			zh_tw_locale = Locale.TRADITIONAL_CHINESE.toString(),
			zh_cn_locale = Locale.SIMPLIFIED_CHINESE.toString();
	
	/**
	 * LocaleUtils.toLocale parses the saved string, such as "zh_TW". The result overwrites the
	 * locale in this context's resource configuration, so later string lookups through ctx use it.
	 */
	static void forceLocale(Context ctx) {
		Locale locale = LocaleUtils.toLocale(getLocale(ctx));
		Resources res = ctx.getResources();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, res.getDisplayMetrics());
	}

	/**
	 * Digits 1 to 9 map to their numeral strings, but "0" maps to the ten string. A zero that
	 * reaches the fallback branch therefore prints as ten: 20 becomes two then ten.
	 */
	private static final Map<String, Integer> chineseNumeralMap;
	private final static int wordsPerLine = 35;
	
	static {
		chineseNumeralMap = new HashMap<String, Integer>();
		chineseNumeralMap.put("1", R.string.one);
		chineseNumeralMap.put("2", R.string.two);
		chineseNumeralMap.put("3", R.string.three);
		chineseNumeralMap.put("4", R.string.four);
		chineseNumeralMap.put("5", R.string.five);
		chineseNumeralMap.put("6", R.string.six);
		chineseNumeralMap.put("7", R.string.seven);
		chineseNumeralMap.put("8", R.string.eight);
		chineseNumeralMap.put("9", R.string.nine);
		chineseNumeralMap.put("0", R.string.ten);
	}
	
	static String toChineseNumeral(Resources res, int i) {
		return toChineseNumeral(res, i, false);
	}
	
	// Builds the Chinese numeral digit by digit; skipTen gives the short form for numbers from 100 up.
	static String toChineseNumeral(Resources res, int i, boolean skipTen) {
		// With i=15, the tens "1" becomes ten and the 5 gets no suffix, giving ten-five. With i=25
		// the 2 gets a ten suffix, giving two-ten-five. With i=105 the output is
		// one-hundred-zero-five. With skipTen the 1 drops, giving hundred-five, and the inner zero
		// is blanked.
		String rs = "";
		boolean hasPartsBelowTwenty = i % 100 < 20,
				equalToHundred = i == 100,
				equalToHundredTen = i == 110,
				inTens = i % 10 == 0,
				aboveOrEqualToHundred = i > 99;
		String s = String.valueOf(i);
		int len = s.length();
		// Each digit is handled by position, j measured against len, and by the flags computed
		// above. The first branch that matches replaces the digit.
		for (int j=0; j<len; j++) {
			String c = String.valueOf(s.charAt(j));
			if (((hasPartsBelowTwenty && !equalToHundredTen && j == len-1) || equalToHundred || (skipTen && aboveOrEqualToHundred && (!inTens || equalToHundredTen))) && c.equals("0"))
				c = "";
			else if (hasPartsBelowTwenty && (skipTen || !equalToHundredTen) && j == len-2 && c.equals("1"))
				c = res.getString(R.string.ten);
			else if (aboveOrEqualToHundred && j == 0 && c.equals("1"))
				c = (equalToHundred || !skipTen ? res.getString(R.string.one) : "")+res.getString(R.string.hundred);
			else if (hasPartsBelowTwenty && aboveOrEqualToHundred && !equalToHundredTen && c.equals("0") && !skipTen)
				c = res.getString(R.string.zero);
			else
				c = res.getString(chineseNumeralMap.get(c))+(skipTen || inTens || hasPartsBelowTwenty || j == len-1 ? "" : res.getString(R.string.ten));
			rs += c;
		}
		return rs;
	}
	
	static String toReadableChineseNumeral(Resources res, int i) {
		// This variant reads numbers of 100 and above digit by digit. For 250, no ten suffix is
		// added, and each zero becomes the readable_zero string. Below 100 it matches the short
		// form, so 10 gives ten and 20 gives two-ten.
		String rs = "";
		boolean hasPartsBelowTwenty = i % 100 < 20,
				inTens = i % 10 == 0,
				aboveOrEqualToHundred = i > 99;
		String s = String.valueOf(i);
		int len = s.length();
		for (int j=0; j<len; j++) {
			String c = String.valueOf(s.charAt(j));
			if (hasPartsBelowTwenty && inTens && j == len-1 && !aboveOrEqualToHundred)
				c = "";
			else if (hasPartsBelowTwenty && j == len-2 && c.equals("1") && !aboveOrEqualToHundred)
				c = res.getString(R.string.ten);
			else if (aboveOrEqualToHundred && j == 0 && c.equals("1"))
				c = res.getString(R.string.one);
			else if (aboveOrEqualToHundred && c.equals("0"))
				c = res.getString(R.string.readable_zero);
			else
				c = res.getString(chineseNumeralMap.get(c))+(aboveOrEqualToHundred || inTens || hasPartsBelowTwenty || j == len-1 ? "" : res.getString(R.string.ten));
			rs += c;
		}
		return rs;
	}
	
	private static final String 
			big5 = "big5",
			utf8 = "utf-8";
	
	/**
	 * Only the simplified-Chinese locale uses UTF-8. Every other value, including the device
	 * default, decodes and URL-encodes as Big5.
	 */
	static String encoding(String locale) {
		return zh_cn_locale.equals(locale) ? utf8 : big5;
	}

	/**
	 * The body is decoded with the locale's charset. The stream and client are closed even when
	 * execute throws. A blank body is reported as an IOException, just like a failed request.
	 */
	static String httpGet(String locale, String url) throws Exception {
		InputStream is = null;
		AndroidHttpClient http = null;
		String res;
		try{
			HttpGet get = new HttpGet(url);
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, http_timeout);
			HttpConnectionParams.setSoTimeout(params, http_timeout);
			get.setParams(params);
			http = AndroidHttpClient.newInstance(null);
			is = http.execute(get).getEntity().getContent();
			res = IOUtils.toString(is, encoding(locale));
		}finally{
			IOUtils.closeQuietly(is);
			if(http!=null)
				http.close();
		}
		if(StringUtils.isBlank(res))
			throw new IOException();
		return res;
	}

	/**
	 * The cache is keyed by the full URL, so each locale's host gives a separate entry.
	 */
	static String httpGetCached(Context ctx,String locale,String url) throws Exception {
		String res = null;
		Cache cache = new Cache(ctx, http_cache_name, http_cache_limit);
		InputStream is = cache.get(url);
		if(is==null){
			AndroidHttpClient http = null;
			byte [] buf = null;
			InputStream tmpIs = null;
			// Download failures are swallowed here. If nothing was fetched, is stays null, and the
			// read below ends in the blank-result path.
			try{
				http = AndroidHttpClient.newInstance(null);
				buf = IOUtils.toByteArray(httpGetStream(http,url));
				tmpIs = new ByteArrayInputStream(buf);
				cache.set(url, tmpIs);
				is = cache.get(url);
			}catch(Throwable t){
			}finally{
				IOUtils.closeQuietly(tmpIs);
				if(http!=null)
					http.close();
			}
			// Fall back to the downloaded bytes when the cache could not store them
			if(is==null && buf!=null)
				is = new ByteArrayInputStream(buf);
		}
		// A read failure leaves res null. The entry is deleted so a bad cached copy is not served
		// again, and the blank check then throws.
		try {
			res = IOUtils.toString(is, encoding(locale));
		} catch (Throwable t) {
			cache.delete(url);
		} finally {
			IOUtils.closeQuietly(is);
		}
		if (StringUtils.isBlank(res)) {
			cache.delete(url);
			throw new IOException();
		}
		return res;		
	}
	
	/**
	 * No timeout is placed on the client itself, only on this request. The caller owns both the
	 * client and the returned stream and must close them.
	 */
	static InputStream httpGetStream(AndroidHttpClient http,String url) throws Exception {
		HttpGet get = new HttpGet(url);
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, http_timeout);
		HttpConnectionParams.setSoTimeout(params, http_timeout);
		get.setParams(params);
		return http.execute(get).getEntity().getContent();
	}
	
	/**
	 * The downloaded stream is handed straight to the cache and then re-read from it. If the cache
	 * still returns nothing, the entry is removed and an IOException is raised.
	 */
	static InputStream httpGetCachedStream(Context ctx,AndroidHttpClient http,String url) throws Exception {
		Cache cache = new Cache(ctx, ad_cache_name, ad_cache_limit);
		InputStream is = cache.get(url);
		if(is==null){
			cache.set(url, httpGetStream(http,url));
			is = cache.get(url);
		}
		if(is==null){
			cache.delete(url);
			throw new IOException();
		}
		return is;
	}
	
	private static String host(String locale) {
		return zh_cn_locale.equals(locale)?zh_cn_host:default_host;
	}
	
	static String url(String locale,String path) {
		return host(locale)+path;
	}
	
	/**
	 * The keyword is URL-encoded in the same charset the server responses are decoded with. The
	 * offset parameter is added only when page is above 0, so page 0 requests the first results.
	 */
	static String searchUrl(String locale,String kw,SearchType type,String range,int page) throws UnsupportedEncodingException {
		return host(locale)+"search.php?R1="+type.val+"&KB="+URLEncoder.encode(kw, encoding(locale))+"&range01_BB="+range+(page>0?"&offset="+page:"");
	}
	
	/**
	 * This matches the digits that follow a slash, so pager text like "1/7" yields 7.
	 */
	private static Pattern searchPager = Pattern.compile("(?<=/)\\d+");
	
	/**
	 * Jsoup's :eq is zero-based, so this reads the first row of the third table. Pages stay 0 when
	 * no slash-number appears.
	 */
	static int searchPages(Document doc) {
		int pages = 0;
		Matcher m = searchPager.matcher(doc.select("table:eq(2) tr:eq(0)").text());
		if(m.find())
			pages = Integer.parseInt(m.group());
		return pages;
	}
	
	static void showDisconnectedDialog(Resources res,FragmentManager mgr) {
		ConfirmDialog.show(res.getString(R.string.require_connection),mgr,true);
	}
	
	/**
	 * Every non-null span object covers the whole text, and null entries are skipped.
	 */
	static Spannable spannable(CharSequence s,Object... os) {
		Spannable sp = SpannableString.valueOf(s);
		int len=s.length();
		for(Object o:os)
			if(o!=null)
				sp.setSpan(o, 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sp;
	}
	
	/**
	 * intValue truncates toward zero, so 2.9 becomes 2.
	 */
	static int floatToInt(float f) {
		return Float.valueOf(f).intValue();
	}
	
	static float dpToPx(int dp,DisplayMetrics dm) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm);
	}

	static float spToPx(int sp,DisplayMetrics dm) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, dm);
	}
	
	/**
	 * Preference keys are resource ids turned into strings, which keeps them unique within the
	 * file.
	 */
	private static SharedPreferences getPrefs(Context ctx) {
		return ctx.getSharedPreferences(Utils.class.getName(),Context.MODE_PRIVATE);
	}
	
	static void setLocale(Context ctx,String locale) {
		getPrefs(ctx).edit().putString(String.valueOf(R.id.locale), locale).commit();
	}

	static String getLocale(Context ctx) {
		return getPrefs(ctx).getString(String.valueOf(R.id.locale), default_locale);
	}

	static void setSetting(Context ctx,int setting) {
		getPrefs(ctx).edit().putInt(String.valueOf(R.id.settings), setting).commit();
	}
	
	/**
	 * The default is 1, and the catch also gives 1 when the stored value cannot be read as an int.
	 */
	static int getSetting(Context ctx) {
		int setting = 1;
		try {
			setting = getPrefs(ctx).getInt(String.valueOf(R.id.settings), 1);
		} catch (Throwable t) {
		}
		return setting;
	}
	
	/**
	 * With setting 2, mediumTextSize 16 becomes 24. The default setting 1 already adds 4.
	 */
	static int adjustTextSize(Context ctx,int size) {
		return size + getSetting(ctx)*4;
	}
	
	/**
	 * Setting 1 leaves the spacing unchanged. With setting 3, LINE_SPACING 8 becomes 12.
	 */
	static int adjustLineSpacing(Context ctx,int size) {
		return size + (getSetting(ctx)-1)*2;
	}
	
	/**
	 * This returns true from API 11 (Honeycomb) on. aboveHoneycomb returns true from API 14, and
	 * aboveIceCreamSandwich from API 16.
	 */
	static boolean aboveGingerbread() {
		return Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB;
	}
	
	static boolean aboveHoneycomb() {
		return Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
	
	static boolean aboveIceCreamSandwich() {
		return Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN;
	}
	
	static AlertDialog.Builder dialogBuilder(Context ctx) {
		return new AlertDialog.Builder(ctx);
	}
	
	static Dialog dialog(Context ctx) {
		// Theme 0 picks the default dialog theme on API 11 and later. Older devices get
		// R.style.Dialog.
		return new Dialog(ctx,aboveGingerbread() ? 0 : R.style.Dialog);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	static void hideSoftButtons(View v) {
		// setSystemUiVisibility replaces all flags with low-profile alone. It is called only when
		// that flag is not already set.
		if(aboveGingerbread() && (v.getSystemUiVisibility()&View.SYSTEM_UI_FLAG_LOW_PROFILE)==0)
			v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);				
	}
	
	private static class LogUsageTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... v) {
			// The URLs are hit one after another on the task's background thread, and a failure on
			// one does not stop the other.
			for(String url : new String[]{recoveryversion_log_url,onlinebibleapp_log_url}) {
				hit(url);
			}
			return null;
		}
	}
	
	// Fetches the url and discards the response; any failure is ignored
	private static void hit(String url) {
		// The one-second timeouts keep a slow log server from tying up the background thread for
		// long.
		InputStream is = null;
		AndroidHttpClient http = null;
		try {
			HttpGet get = new HttpGet(url);
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 1000);
			HttpConnectionParams.setSoTimeout(params, 1000);
			get.setParams(params);
			http = AndroidHttpClient.newInstance(null);
			is = http.execute(get).getEntity().getContent();
			IOUtils.toByteArray(is);
		} catch (Throwable t) {
		} finally {
			IOUtils.closeQuietly(is);
			if (http != null) {
				http.close();
			}
		}
	}

	/**
	 * This returns at once, and the requests run on an AsyncTask.
	 */
	static void logUsage() {
		new LogUsageTask().execute();
	}
	
	/**
	 * An empty string is returned when the package manager cannot find this package.
	 */
	static String getVersion(Context ctx) {
		String v = "";
		try {
			v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch ( PackageManager.NameNotFoundException e ) {
		}
		return v;
	}
	
	/**
	 * The hardware-acceleration window flag is set only on API 16 and later.
	 */
	static void hardwareAccelerate(Activity ctx) {
		if(aboveIceCreamSandwich())
			ctx.getWindow().setFlags(
		            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
		            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
	}
	
	/**
	 * This returns 0 while the view has no layout yet, for example before its first measure.
	 */
	static int scrollY(TextView v,String text) {
		Layout layout = v.getLayout();
	    int offset = v.getText().toString().indexOf(text);
	    return layout==null ? 0 : layout.getLineTop(layout.getLineForOffset(offset));	
	}
	
	static int textPadding(Activity activity,int size) {
		return textPadding(activity, size, 0);
	}
	
	static int textPadding(Activity activity,int size,int delta) {
		return textPadding(activity, size, delta, wordsPerLine, activity.getResources().getInteger(R.integer.text_padding));
	}
	
	/**
	 * The column width is words×size in sp. For example, 35×16 sp at a scale of 2 gives 1120 px.
	 * On a 1440 px screen with delta 0, the padding is (1440−1120)/2 = 160. On a 1080 px screen
	 * the result is −20, so minPadding is used instead.
	 */
	static int textPadding(Activity activity,int size,int delta,int words,int min) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		int maxWidth=floatToInt(spToPx(words*size,dm)),
			minPadding=floatToInt(dpToPx(min,dm)),
			w=activity.getWindowManager().getDefaultDisplay().getWidth(),
			pad=Math.max((w+delta-maxWidth)/2,minPadding);
		return pad;
	}
}
