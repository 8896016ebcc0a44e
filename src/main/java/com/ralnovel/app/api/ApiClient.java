/*
 * Builds requests to a set of named web-service methods and returns the JSON object found under
 * their "result" key. Each public call puts its arguments in a map and turns them into a query
 * string with _MakeURL; the two logins send a form body instead. The request goes to http_get,
 * which tries it up to three times, strips control characters and the XML string wrapper around
 * the JSON, and parses the rest. Failures other than AppException are swallowed, so callers get
 * null when the network fails, the body lacks a result, or parsing fails. Every call opens its own
 * client, and no state is shared between calls.
 */
package com.ralnovel.app.api;

import com.ralnovel.app.AppContext;
import com.ralnovel.app.AppException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

	public final static String UTF_8 = "UTF-8";

	/**
	 * The host can be set with the ralnovel.api.host system property; it must end with a slash,
	 * since BASE_URL appends the service path directly.
	 */
	private static final String HOST = System.getProperty("ralnovel.api.host", "http://service.example/");
	private static final String BASE_URL = HOST + "Phone.asmx/";

	/**
	 * Counts attempts lost to IOException; three means at most two waits of one second before
	 * giving up.
	 */
	private final static int RETRY_TIME = 3;

	public final static String ASC = "ascend";
	public final static String DESC = "descend";

	/**
	 * Shortcut for a plain GET with no form.
	 */
	private static JSONObject http_get(AppContext appContext, String url)
			throws AppException, HttpException {
		return http_get(appContext, url, null);
	}

	/**
	 * get请求URL；form不为null时改为POST，以表单发送form（登录的账号密码不进URL）
	 * 
	 * @param url
	 * @throws AppException
	 * @throws HttpException
	 */
	private static JSONObject http_get(AppContext appContext, String url, Map<String, Object> form)
			throws AppException, HttpException {
		// Stays empty if every attempt fails, which later becomes a null result.
		String responseBody = "";
		int time = 0;
		JSONObject result = null;
		do {
			// 请求、响应和客户端都归这一次请求，并发的请求互不干扰
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				// A GET is always built first and is replaced by a POST on the same URL when form
				// is given.
				HttpRequestBase httpRequest = new HttpGet(url);
				if (form != null) {
					List<NameValuePair> pairs = new ArrayList<NameValuePair>();
					// Each value goes through String.valueOf, so a null value is sent as the text
					// "null".
					for (String name : form.keySet())
						pairs.add(new BasicNameValuePair(name, String.valueOf(form.get(name))));
					HttpPost post = new HttpPost(url);
					post.setEntity(new UrlEncodedFormEntity(pairs, UTF_8));
					httpRequest = post;
				}
				// 发送请求，得到响应
				HttpResponse httpResponse = httpClient.execute(httpRequest);

				int statusCode = httpResponse.getStatusLine().getStatusCode();
				// Any status other than 200 becomes AppException.http(statusCode), which the
				// public calls pass on to their callers.
				if (statusCode != HttpStatus.SC_OK) {
					throw AppException.http(statusCode);
				}

				// 若状态码为200 ok
				responseBody = EntityUtils.toString(httpResponse.getEntity());
				// Leaving with break skips the retry counter; finally still shuts the client down
				// before the loop exits.
				break;
			} catch (IOException e) {
				// Trace: failures on tries one and two sleep and continue, which jumps to the
				// while test; the third failure makes time 3, prints the trace, and ends the loop
				// with an empty body.
				time++;
				if (time < RETRY_TIME) {
					try {
						// An interrupt during the wait is ignored, and the next try starts at
						// once.
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
					continue;
				}
				// 发生网络异常
				e.printStackTrace();
			} finally {
				// 释放连接
				httpClient.getConnectionManager().shutdown();
			}
		} while (time < RETRY_TIME);

		// Removes all control characters, including line breaks and tabs, before the text is
		// checked and parsed.
		responseBody = responseBody.replaceAll("\\p{Cntrl}", "");

		// A body without the word result anywhere is not parsed at all and yields null.
		if (responseBody.contains("result")) {

			try {
				JSONObject jsonObj = formatResult(responseBody);
				// Throws if the key is missing or not an object; that, or a null from
				// formatResult, is caught below and leaves result null.
				result = jsonObj.getJSONObject("result");

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * 获取软件信息
	 * 
	 * @param appContext
	 * @param access_token
	 * @return
	 * @throws AppException
	 */
	public static JSONObject getSoftInfo(AppContext appContext,
			final String access_token) throws AppException {
		JSONObject result = null;
		// Each call fills an anonymous HashMap subclass in its initializer; it reads the method's
		// parameters, which is why they are declared final.
		String url = _MakeURL(BASE_URL, "GetSoftInfo",new HashMap<String, Object>() {
			{
				put("access_token", access_token);
			}
		});
		try {
			// Exceptions other than AppException are dropped here and the method returns null;
			// every public call below repeats this pattern.
			result = http_get(appContext, url);
		} catch (Exception e) {
			if (e instanceof AppException)
				throw (AppException) e;
		}

		return result;

	}

	/**
	 * 用户登录
	 * 
	 * @param appContext
	 * @param username
	 * @param pwd
	 * @return
	 * @throws AppException
	 */
	public static JSONObject getClientLogin(AppContext appContext,
			final String username, final String pwd) throws AppException {
		JSONObject result = null;
		Map<String, Object> form = new HashMap<String, Object>() {
			{
				put("user_name", username);
				put("pwd", pwd);
			}
		};
		try {
			// Unlike the other calls the URL has no query part; passing the form map is what makes
			// http_get switch to POST.
			result = http_get(appContext, BASE_URL + "ClientLogin", form);
		} catch (Exception e) {
			if (e instanceof AppException)
				throw (AppException) e;
		}

		return result;
	}

	/**
	 * 销售员登录
	 * 
	 * @param appContext
	 * @param username
	 * @param pwd
	 * @return
	 * @throws AppException
	 */
	public static JSONObject getManagerLogin(AppContext appContext,
			final String username, final String pwd) throws AppException {
		JSONObject result = null;
		Map<String, Object> form = new HashMap<String, Object>() {
			{
				put("user_name", username);
				put("pwd", pwd);
			}
		};
		try {
			// Same request as getClientLogin except for the method name.
			result = http_get(appContext, BASE_URL + "ManagerLogin", form);
		} catch (Exception e) {
			if (e instanceof AppException)
				throw (AppException) e;
		}

		return result;
	}

	/**
	 * 用户汇总数据
	 * 
	 * @param appContext
	 * @param user_name
	 * @param access_token
	 * @param days
	 * @return
	 * @throws AppException
	 */
	public static JSONObject getUserReportSum(AppContext appContext,
			final String user_name, final String access_token, final int days)
			throws AppException {
		JSONObject result = null;
		String url = _MakeURL(BASE_URL, "GetUserReportSum",
				new HashMap<String, Object>() {
					{
						put("user_name", user_name);
						put("access_token", access_token);
						// days is boxed to Integer and written as its decimal text by _MakeURL.
						put("days", days);
					}
				});
		try {
			result = http_get(appContext, url);
		} catch (Exception e) {
			if (e instanceof AppException)
				throw (AppException) e;
		}

		return result;
	}

	/**
	 * 用户每日详细数据
	 * 
	 * @param appContext
	 * @param user_name
	 * @param access_token
	 * @param days
	 * @return
	 * @throws AppException
	 */
	public static JSONObject getUserReportDetail(AppContext appContext,
			final String user_name, final String access_token, final int days)
			throws AppException {
		JSONObject result = null;
		String url = _MakeURL(BASE_URL, "GetUserReportDetail",
				new HashMap<String, Object>() {
					{
						put("user_name", user_name);
						put("access_token", access_token);
						put("days", days);
					}
				});
		try {
			result = http_get(appContext, url);
		} catch (Exception e) {
			if (e instanceof AppException)
				throw (AppException) e;
		}

		return result;
	}

	/**
	 * 获取计划列表
	 * 
	 * @param appContext
	 * @param user_name
	 * @param access_token
	 * @param page_index
	 * @param page_size
	 * @param orderby_field
	 *            排序类型an(账户名),ps(花费),p(展现),ct(点击)
	 * @param orderby_type
	 *            排序方式升序(ascend)和降序(descend)
	 * @param status
	 *            推广计划状态Enall(全部),Ensuspend（停投）,Enrunining(正在投放)
	 * @param campaign_name
	 *            计划名称
	 * @return
	 * @throws AppException
	 */
	public static JSONObject getCampaignReport(AppContext appContext,
			final String user_name, final String access_token,
			final int page_index, final int page_size,
			final String orderby_field, final String orderby_type,
			final String status, final String campaign_name)
			throws AppException {
		JSONObject result = null;
		String url = _MakeURL(BASE_URL, "GetCampaignReport",
				new HashMap<String, Object>() {
					{
						put("user_name", user_name);
						put("access_token", access_token);
						put("page_index", page_index);
						put("page_size", page_size);
						put("orderby_field", orderby_field);
						// The ASC and DESC constants hold the two orderby_type values listed in
						// the doc comment.
						put("orderby_type", orderby_type);
						put("status", status);
						put("campaign_name", campaign_name);
					}

				});
		try {
			result = http_get(appContext, url);
		} catch (Exception e) {
			if (e instanceof AppException)
				throw (AppException) e;
		}

		return result;
	}

	/**
	 * 推广计数量
	 * 
	 * @param appContext
	 * @param access_token
	 * @param status
	 *            推广计划状态Ensuspend（停投）,Enrunining(正在投放)
	 * @return
	 * @throws AppException
	 */
	public static JSONObject getCampaignCount(AppContext appContext,
			final String access_token, final String status) throws AppException {
		JSONObject result = null;
		String url = _MakeURL(BASE_URL, "GetCampaignCount",
				new HashMap<String, Object>() {
					{
						put("access_token", access_token);
						put("status", status);
					}
				});
		try {
			result = http_get(appContext, url);
		} catch (Exception e) {
			if (e instanceof AppException)
				throw (AppException) e;
		}

		return result;
	}

	/**
	 * 获取计划信息
	 * 
	 * @param appContext
	 * @param user_name
	 *            未发送
	 * @param access_token
	 * @param campaign_id
	 * @return
	 * @throws AppException
	 */
	public static JSONObject getCampaignInfo(AppContext appContext,
			final String user_name, final String access_token, final long campaign_id)
			throws AppException {
		JSONObject result = null;
		String url = _MakeURL(BASE_URL, "GetCampaignInfo",
				new HashMap<String, Object>() {
					{
						put("access_token", access_token);
						// campaign_id is a long, so it is written as plain digits with no suffix.
						put("campaign_id", campaign_id);
					}
				});
		try {
			result = http_get(appContext, url);
		} catch (Exception e) {
			if (e instanceof AppException)
				throw (AppException) e;
		}

		return result;
	}

	/**
	 * 获取推广计划统计
	 * 
	 * @param appContext
	 * @param user_name
	 * @param access_token
	 * @param campaign_id
	 * @param days
	 * @return
	 * @throws AppException
	 */
	public static JSONObject getCampaignReportDetail(AppContext appContext,
			final String user_name, final String access_token,
			final long campaign_id, final int days) throws AppException {
		JSONObject result = null;
		String url = _MakeURL(BASE_URL, "GetCampaignReportDetail",
				new HashMap<String, Object>() {
					{
						put("user_name", user_name);
						put("access_token", access_token);
						put("campaign_id", campaign_id);
						put("days", days);
					}
				});
		try {
			result = http_get(appContext, url);
		} catch (Exception e) {
			if (e instanceof AppException)
				throw (AppException) e;
		}

		return result;
	}

	/**
	 * 修改推广计划状态
	 * 
	 * @param appContext
	 * @param access_token
	 * @param campaign_id
	 * @param status
	 *            Ensuspend（停投）,Enrunining(正在投放)
	 * @return
	 * @throws AppException
	 */
	public static JSONObject updateCampaignStatus(AppContext appContext,
			final String access_token, final long campaign_id,
			final String status) throws AppException {
		JSONObject result = null;
		String url = _MakeURL(BASE_URL, "UpdateCampaignStatus",
				new HashMap<String, Object>() {
					{
						put("access_token", access_token);
						put("campaign_id", campaign_id);
						put("status", status);
					}
				});
		try {
			result = http_get(appContext, url);
		} catch (Exception e) {
			if (e instanceof AppException)
				throw (AppException) e;
		}

		return result;
	}

	/**
	 * 修改推广计划预算
	 * 
	 * @param appContext
	 * @param access_token
	 * @param campaign_id
	 * @param budget
	 * @return
	 * @throws AppException
	 */
	public static JSONObject updateCampaignBudget(AppContext appContext,
			final String access_token, final long campaign_id,
			final double budget) throws AppException {
		JSONObject result = null;
		String url = _MakeURL(BASE_URL, "UpdateCampaignBudget",
				new HashMap<String, Object>() {
					{
						put("access_token", access_token);
						put("campaign_id", campaign_id);
						// A double budget is written with Double.toString, e.g. 50.0 is sent as
						// "50.0".
						put("budget", budget);
					}
				});
		try {
			result = http_get(appContext, url);
		} catch (Exception e) {
			if (e instanceof AppException)
				throw (AppException) e;
		}

		return result;
	}

	/**
	 * 批量修改推广计划状态
	 * 
	 * @param appContext
	 * @param access_token
	 * @param campaign_ids
	 * @param status
	 *            Ensuspend（停投）,Enrunining(正在投放)
	 * @return
	 * @throws AppException
	 */
	public static JSONObject updateCampaignLstStatus(AppContext appContext,
			final String access_token, final String campaign_ids,
			final String status) throws AppException {
		JSONObject result = null;
		String url = _MakeURL(BASE_URL, "UpdateCampaignLstStatus",
				new HashMap<String, Object>() {
					{
						put("access_token", access_token);
						// campaign_ids is one string and goes out as a single encoded value, so
						// separators in it are percent-encoded, e.g. a comma becomes %2C.
						put("campaign_ids", campaign_ids);
						put("status", status);
					}
				});
		try {
			result = http_get(appContext, url);
		} catch (Exception e) {
			if (e instanceof AppException)
				throw (AppException) e;
		}

		return result;
	}

	/**
	 * 用户余额信息
	 * 
	 * @param appContext
	 * @param access_token
	 * @return
	 * @throws AppException
	 */
	public static JSONObject getUserInfo(AppContext appContext,
			final String access_token) throws AppException {
		JSONObject result = null;
		String url = _MakeURL(BASE_URL, "GetUserInfo",new HashMap<String, Object>() {
			{
				put("access_token", access_token);
			}
		});
		try {
			result = http_get(appContext, url);
		} catch (Exception e) {
			if (e instanceof AppException)
				throw (AppException) e;
		}

		return result;
	}

	/**
	 * 修改用户预算
	 * 
	 * @param appContext
	 * @param access_token
	 * @param budget
	 * @return
	 * @throws AppException
	 */
	public static JSONObject updateUserBudget(AppContext appContext,
			final String access_token, final double budget) throws AppException {
		JSONObject result = null;
		String url = _MakeURL(BASE_URL, "UpdateUserBudget",new HashMap<String, Object>() {
			{
				put("access_token", access_token);
				put("budget", budget);
			}
		});
		try {
			result = http_get(appContext, url);
		} catch (Exception e) {
			if (e instanceof AppException)
				throw (AppException) e;
		}

		return result;
	}

	/**
	 * 消费预警查询
	 * 
	 * @param appContext
	 * @param user_name
	 * @param access_token
	 * @param days
	 * @return
	 * @throws AppException
	 */
	public static JSONObject getBalanceWarning(AppContext appContext,
			final String user_name, final String access_token, final long days)
			throws AppException {
		JSONObject result = null;
		String url = _MakeURL(BASE_URL, "GetBalanceWarning",
				new HashMap<String, Object>() {
					{
						put("user_name", user_name);
						put("access_token", access_token);
						// days here is a long, unlike the int used by the report calls, but it
						// encodes the same way.
						put("days", days);
					}
				});
		try {
			result = http_get(appContext, url);
		} catch (Exception e) {
			if (e instanceof AppException)
				throw (AppException) e;
		}

		return result;
	}

	/**
	 * 获取推广计划的推广组列表
	 */
	public static JSONObject getCampaignAdGroupList(AppContext appContext,
			final String access_token, final long campaign_id,
			final int page_index, final int page_size) throws AppException {
		JSONObject result = null;
		String url = _MakeURL(BASE_URL, "GetCampaignAdGroupList",
				new HashMap<String, Object>() {
					{
						put("access_token", access_token);
						put("campaign_id", campaign_id);
						put("page_index", page_index);
						put("page_size", page_size);
					}
				});
		try {
			result = http_get(appContext, url);
		} catch (Exception e) {
			if (e instanceof AppException)
				throw (AppException) e;
		}

		return result;
	}

	/**
	 * 获取推广组每日报表
	 * 
	 * @param start_date
	 *            开始日期 yyyy-MM-dd
	 * @param end_date
	 *            结束日期 yyyy-MM-dd
	 */
	public static JSONObject getAdGroupReportDetail(AppContext appContext,
			final String access_token, final long adgroup_id,
			final String start_date, final String end_date) throws AppException {
		JSONObject result = null;
		String url = _MakeURL(BASE_URL, "GetAdGroupReportDetail",
				new HashMap<String, Object>() {
					{
						put("access_token", access_token);
						put("adgroup_id", adgroup_id);
						// Dates are sent as given; encoding leaves the digits and hyphens of
						// yyyy-MM-dd unchanged.
						put("start_date", start_date);
						put("end_date", end_date);
					}
				});
		try {
			result = http_get(appContext, url);
		} catch (Exception e) {
			if (e instanceof AppException)
				throw (AppException) e;
		}

		return result;
	}

	/**
	 * 修改推广组状态
	 * 
	 * @param online_status
	 *            online(推广中),offline(暂停)
	 */
	public static JSONObject updateAdGroupStatus(AppContext appContext,
			final String access_token, final long adgroup_id,
			final String online_status) throws AppException {
		JSONObject result = null;
		String url = _MakeURL(BASE_URL, "UpdateAdGroupStatus",
				new HashMap<String, Object>() {
					{
						put("access_token", access_token);
						put("adgroup_id", adgroup_id);
						put("online_status", online_status);
					}
				});
		try {
			result = http_get(appContext, url);
		} catch (Exception e) {
			if (e instanceof AppException)
				throw (AppException) e;
		}

		return result;
	}

	/**
	 * 修改推广组默认出价
	 * 
	 * @param default_price
	 *            默认出价(分)
	 */
	public static JSONObject updateAdGroupPrice(AppContext appContext,
			final String access_token, final long adgroup_id,
			final long default_price) throws AppException {
		JSONObject result = null;
		String url = _MakeURL(BASE_URL, "UpdateAdGroupPrice",
				new HashMap<String, Object>() {
					{
						put("access_token", access_token);
						put("adgroup_id", adgroup_id);
						// Sent as a long, so the price never carries a decimal point.
						put("default_price", default_price);
					}
				});
		try {
			result = http_get(appContext, url);
		} catch (Exception e) {
			if (e instanceof AppException)
				throw (AppException) e;
		}

		return result;
	}

	/**
	 * Appends the method name, makes sure a '?' is present, adds "&name=value" per entry, and
	 * removes the one '&' right after '?'. Example: BASE_URL, "GetUserInfo" and {access_token: "a
	 * b"} give "...GetUserInfo?&access_token=a+b" and then "...GetUserInfo?access_token=a+b".
	 * Parameter order follows the HashMap's iteration order, not insertion order.
	 */
	private static String _MakeURL(String p_url, String method,
			Map<String, Object> params) {
		StringBuilder url = new StringBuilder(p_url);
		url.append(method);
		// If the URL already has a query, no second '?' is added and the new pairs follow with
		// '&'.
		if (url.indexOf("?") < 0)
			url.append('?');

		for (String name : params.keySet()) {
			url.append('&');
			url.append(name);
			url.append('=');
			// 参数值需编码，避免特殊字符破坏查询串
			try {
				// URLEncoder applies form encoding, so spaces become '+' and characters such as
				// '&', '=' and '?' are percent-encoded.
				url.append(URLEncoder.encode(String.valueOf(params.get(name)), UTF_8));
			} catch (UnsupportedEncodingException e) {
				// Falls back to the raw value; UTF-8 is a charset every Java platform must
				// support.
				url.append(String.valueOf(params.get(name)));
			}
		}

		// With no parameters the URL ends in a bare '?', which this replace leaves in place.
		return url.toString().replace("?&", "?");
	}

	/**
	 * 格式化响应数据
	 * 
	 * @param httpResponse
	 * @return
	 */
	private static JSONObject formatResult(String httpResponse) {
		JSONObject result = null;
		// The service wraps the JSON in an XML declaration and a string element; removing these
		// three exact texts leaves the JSON itself, and any other spelling of the wrapper stays in
		// and makes parsing fail.
		String rep1 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		String rep2 = "<string xmlns=\"http://service.example/\">";
		String rep3 = "</string>";
		httpResponse = httpResponse.replace(rep1, "");
		httpResponse = httpResponse.replace(rep2, "");
		httpResponse = httpResponse.replace(rep3, "");

		try {
			// On a JSONException the trace is printed and null is returned, which http_get's catch
			// turns into a null result.
			result = new JSONObject(httpResponse);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}
}
