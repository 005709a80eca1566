/*
 * Sends the app's HomeLink API requests: each static method fills a HashMap of form fields, sets a
 * timeout on the caller's AjaxCallback (isPairing also sets a retry count), and hands the URL, the
 * map and the callback to AQuery. The result therefore arrives later through the callback, not as
 * a return value. Some methods take the user id as an argument, while others read
 * AppConfig.sessionToken or AppConfig.modelCode from the device2 AppConfig at the moment they are
 * called. checkResponse is the shared test for a parsed reply. isNetworkAvailable and
 * isWifiConnected probe connectivity, and isNetworkAvailable also changes AQuery's global default
 * timeout.
 */
package com.example.tyler.HomeLink.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.example.tyler.HomeLink.device2.AppConfig;

import hk.com.hundredpercent.HomeLink.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static wrappers around the HomeLink HTTP API. Each one builds a form map and passes it to
 * AQuery's ajax with params, which posts it and hands the parsed JSONObject to the callback.
 * Methods that read AppConfig.sessionToken or AppConfig.modelCode read them at call time, so the
 * session must be filled in before they are called.
 */
public class ApiClient {

	/**
	 * No timeout is set on this callback, so the request runs with AjaxCallback's static default,
	 * which isNetworkAvailable lowers to 5000 ms once it has been called; the user id field
	 * carries the session token.
	 */
	public static void setControl(AQuery aq, String deviceId, String subId, String control,AjaxCallback<JSONObject> callback){
		String url="https://api.smarthome.example/smart/device/setcontrol";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", AppConfig.sessionToken);
		params.put("deviceId", deviceId);
		params.put("subId", subId);
		params.put("control",control);
		aq.ajax(url,params,JSONObject.class,callback);
	}
	
	/**
	 * The timers value is posted as an opaque string exactly as the caller built it; nothing here
	 * checks or formats it.
	 */
	public static void setTimers(AQuery aq, String deviceId, String subId, String timers,AjaxCallback<JSONObject> callback){
		String url="https://api.smarthome.example/smart/device/settimers";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", AppConfig.sessionToken);
		params.put("deviceId", deviceId);
		params.put("subId", subId);
		params.put("timers",timers);
		callback.timeout(10000);
		aq.ajax(url,params,JSONObject.class,callback);
	}
	
	/**
	 * Only reads are requested here, but the form is still posted with the session token as
	 * userId, the same as setControl.
	 */
	public static void getCurrentReadings(AQuery aq, String deviceId, String subId,AjaxCallback<JSONObject> callback){
		String url="https://api.smarthome.example/smart/device/getcurrentreadings";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", AppConfig.sessionToken);
		params.put("deviceId", deviceId);
		params.put("subId", subId);
		callback.timeout(10000);
		aq.ajax(url,params,JSONObject.class,callback);
	}
	
	/**
	 * deviceId={VALUE}  userId={VALUE}
	 * @param deviceId
	 * @param callback
	 */
	public static void getDeviceDetails(AQuery aq, String userId,String deviceId,AjaxCallback<JSONObject> callback){
		// Here the user id comes from the caller, not from AppConfig.sessionToken, so a caller can
		// query on behalf of any id it holds.
		String url="https://api.smarthome.example/smart/device/getDeviceDetails";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", userId);
		params.put("deviceId", deviceId);
		callback.timeout(10000);
		aq.ajax(url,params,JSONObject.class,callback);
	}
	
	/**
	 * deviceId={VALUE}  userId={VALUE}
	 * @param deviceId
	 * @param callback
	 */
	public static void getDeviceDetailsWithSubDevices(AQuery aq, String userId,String deviceId,AjaxCallback<JSONObject> callback){
		// This is the same endpoint as getDeviceDetails: the expand option travels in the URL
		// query while userId and deviceId go in the posted form, and only the expand value differs
		// from getDeviceFeverDetails.
		String url="https://api.smarthome.example/smart/device/getDeviceDetails?expand=subDevicesFeverData";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", userId);
		params.put("deviceId", deviceId);
		callback.timeout(10000);
		aq.ajax(url,params,JSONObject.class,callback);
	}
	
	/**
	 * deviceId={VALUE}
	 * @param callback
	 */
	public static void getDeviceFeverDetails(AQuery aq, String deviceId,AjaxCallback<JSONObject> callback){
		// It uses expand=deviceFeverData rather than subDevicesFeverData, and the user id is the
		// session token rather than an argument.
		String url="https://api.smarthome.example/smart/device/getDeviceDetails?expand=deviceFeverData";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", AppConfig.sessionToken);
		params.put("deviceId", deviceId);
		callback.timeout(10000);
		aq.ajax(url,params,JSONObject.class,callback);
	}
	
	/**
	 * userId={VALUE}
	 * @param userId
	 * @param callback
	 */
	public static void getDeviceList(AQuery aq, String userId, AjaxCallback<JSONObject> callback){
		// The only field is userId, so the server selects the devices from that id alone.
		String url="https://api.smarthome.example/smart/device/deviceList";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", userId);
		callback.timeout(10000);
		aq.ajax(url,params,JSONObject.class,callback);
	}
	
	public static void isPairing(AQuery aq, String deviceId, AjaxCallback<JSONObject> callback){
		String url="https://api.smarthome.example/smart/user/isPairing";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", AppConfig.sessionToken);
		params.put("deviceId", deviceId);
		callback.timeout(10000);
		// This is the only method that sets a retry count on its callback, in addition to the 10 s
		// timeout.
		callback.retry(2);
		aq.ajax(url,params,JSONObject.class,callback);
	}
	
	public static void getFirmware(AQuery aq, String userId,AjaxCallback<JSONObject> callback){
		String url="https://api.smarthome.example/smart/device/firmware";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", userId);
		// appId is always AppConfig.modelCode. getFirmware and upgradeFirmware post to the same
		// URL and differ only by upgrade=Y.
		params.put("appId", AppConfig.modelCode);
		callback.timeout(10000);
		aq.ajax(url,params,JSONObject.class,callback);
	}
	
	public static void upgradeFirmware(AQuery aq, String userId,AjaxCallback<JSONObject> callback){
		String url="https://api.smarthome.example/smart/device/firmware";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", userId);
		params.put("appId", AppConfig.modelCode);
		// The upgrade=Y flag is the only difference from getFirmware, which posts the same URL and
		// fields without it.
		params.put("upgrade", "Y");
		callback.timeout(10000);
		aq.ajax(url,params,JSONObject.class,callback);
	}
	
	public static void shareDevice(AQuery aq, String userId, String deviceId, String email,AjaxCallback<JSONObject> callback){
		String url="https://api.smarthome.example/smart/share/shareDevice";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", userId);
		params.put("email", email);
		params.put("deviceId", deviceId);
		// The email and appId fields identify the recipient and the app model; the sharer is the
		// userId argument.
		params.put("appId", AppConfig.modelCode);
		callback.timeout(10000);
		aq.ajax(url,params,JSONObject.class,callback);
	}
	
	public static void getShare(AQuery aq, String userId, AjaxCallback<JSONObject> callback){
		String url="https://api.smarthome.example/smart/share/getShare";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", userId);
		callback.timeout(10000);
		aq.ajax(url,params,JSONObject.class,callback);
	}
	
	public static void setDeviceTitle(AQuery aq, String userId, String deviceId, String title, AjaxCallback<JSONObject> callback){
		String url="https://api.smarthome.example/smart/device/deviceCmd";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", userId);
		params.put("deviceId", deviceId);
		// setDeviceTitle and sendDeviceCommand share the deviceCmd endpoint: this one sends
		// cmd=TITLE with a title, and the other sends a dst field and no cmd.
		params.put("cmd", "TITLE");
		params.put("title", title);
		callback.timeout(10000);
		aq.ajax(url,params,JSONObject.class,callback);
	}
	
	public static void sendDeviceCommand(AQuery aq, String userId, String deviceId, String dst, AjaxCallback<JSONObject> callback){
		String url="https://api.smarthome.example/smart/device/deviceCmd";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", userId);
		params.put("deviceId", deviceId);
		params.put("dst", dst);
		callback.timeout(10000);
		aq.ajax(url,params,JSONObject.class,callback);
	}

	/**
	 * This is the general key/value form of commandCodeValueUpdate; setCommandValueN and
	 * setTimezone post to the same URL with a fixed key and the session token.
	 */
	public static void updateCommandValue(AQuery aq,String userId,String deviceId,String key,String value,AjaxCallback<JSONObject> callback){
		String url="https://api.smarthome.example/smart/device/commandCodeValueUpdate";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", userId);
		params.put("deviceId", deviceId);
		params.put("key", key);
		params.put("value",value);
		callback.timeout(10000);
		aq.ajax(url,params,JSONObject.class,callback);
	}	
	
	public static void setCommandValueN(AQuery aq,String deviceId, String value, AjaxCallback<JSONObject> callback){
		String url="https://api.smarthome.example/smart/device/commandCodeValueUpdate";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", AppConfig.sessionToken);
		params.put("deviceId", deviceId);
		params.put("value", value);
		// The key is fixed to "N", and the caller supplies only the value.
		params.put("key", "N");
		callback.timeout(10000);
		aq.ajax(url,params,JSONObject.class,callback);
	}
	
	public static void setTimezone(AQuery aq,String deviceId, String value, AjaxCallback<JSONObject> callback){
		String url="https://api.smarthome.example/smart/device/commandCodeValueUpdate";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", AppConfig.sessionToken);
		params.put("deviceId", deviceId);
		params.put("value", value);
		params.put("key", "timezone");
		// saveonly=1 is sent only here and in setUserDependentData.
		params.put("saveonly", "1");
		callback.timeout(10000);
		aq.ajax(url,params,JSONObject.class,callback);
	}
	
	/**
	 * No user id is sent; the raw email and password are posted along with appId taken from
	 * AppConfig.modelCode.
	 */
	public static void register(AQuery aq, String email, String password, AjaxCallback<JSONObject> callback){
		String url="https://api.smarthome.example/smart/user/regist";
		Map<String, String> params = new HashMap<String, String>();
		params.put("email", email);
		params.put("password", password);
		params.put("appId", AppConfig.modelCode);
		callback.timeout(10000);
		aq.ajax(url,params,JSONObject.class,callback);
	}

	public static void logout(AQuery aq, String userId, String appDeviceToken, AjaxCallback<JSONObject> callback){
		String url="https://api.smarthome.example/smart/user/logout";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", userId);
		// The token field carries appDeviceToken here, whereas login fills its token field from
		// the uuid argument.
		params.put("token", appDeviceToken);
		callback.timeout(10000);
		aq.ajax(url,params,JSONObject.class,callback);
	}
	
	public static void login(AQuery aq, String username, String password, String uuid, String platform, AjaxCallback<JSONObject> callback){
		String url="https://api.smarthome.example/smart/user/login";
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", username);
		params.put("appId", AppConfig.modelCode);
		params.put("password", password);
		params.put("token", uuid);
		params.put("platform", platform);
		// operation_type is put with a null value, which HashMap accepts; api_key_index comes from
		// the device2 AppConfig.deviceToken, read at call time.
		params.put("operation_type", null);
		params.put("api_key_index", AppConfig.deviceToken);
		
		callback.timeout(10000);
		aq.ajax(url,params,JSONObject.class,callback);
	}
	
	public static void resetPassword(AQuery aq, String username, AjaxCallback<JSONObject> callback){
		String url="https://api.smarthome.example/smart/user/resetpwd";
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", username);
		params.put("appId", AppConfig.modelCode);
		callback.timeout(10000);
		aq.ajax(url,params,JSONObject.class,callback);
	}
	
	public static void setDeviceStatus(AQuery aq, String userId, String deviceId, AjaxCallback<JSONObject> callback){
		String url="https://api.smarthome.example/smart/device/setDeviceStatus";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", userId);
		params.put("deviceId", deviceId);
		callback.timeout(10000);
		aq.ajax(url,params,JSONObject.class,callback);
	}
	
	/**
	 * Only deviceId is posted, with no user id field at all.
	 */
	public static void getDeviceHistory(AQuery aq, String deviceId, AjaxCallback<JSONObject> callback){
		String url="https://api.smarthome.example/smart/device/deviceHist";
		Map<String, String> params = new HashMap<String, String>();
		params.put("deviceId", deviceId);
		callback.timeout(10000);
		aq.ajax(url,params,JSONObject.class,callback);
	}
	
	public static void rejectShare(AQuery aq, String userId, String reject, AjaxCallback<JSONObject> callback){
		// rejectShare posts to the acceptShare endpoint; only the field name reject, instead of
		// accept, distinguishes it from acceptShare.
		String url="https://api.smarthome.example/smart/share/acceptShare";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", userId);
		params.put("reject", reject);
		callback.timeout(10000);
		aq.ajax(url,params,JSONObject.class,callback);
	}
	
	public static void unbindDevice(AQuery aq, String userId, String deviceId, AjaxCallback<JSONObject> callback){
		String url="https://api.smarthome.example/smart/device/deviceUnbind";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", userId);
		params.put("deviceId", deviceId);
		callback.timeout(10000);
		aq.ajax(url,params,JSONObject.class,callback);
	}
	
	public static void setUserDependentData(AQuery aq, String deviceId, String key, String value,AjaxCallback<JSONObject> callback){
		String url="https://api.smarthome.example/smart/device/set_user_dependent_data";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", AppConfig.sessionToken);
		params.put("deviceId", deviceId);
		params.put("saveonly","1");
		params.put("value", value);
		params.put("key", key);
		// The type is fixed to F_ALERT_USERS, the same type getUserDependentData requests, so
		// values saved here are the ones read back there.
		params.put("type", "F_ALERT_USERS");
		callback.timeout(10000);
		aq.ajax(url,params,JSONObject.class,callback);
	}
	
	public static void getUserDependentData(AQuery aq, String deviceId,AjaxCallback<JSONObject> callback){
        String url="https://api.smarthome.example/smart/device/get_user_dependent_data";
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", AppConfig.sessionToken);
        params.put("deviceId", deviceId);
        params.put("type", "F_ALERT_USERS");
        callback.timeout(10000);
        aq.ajax(url,params,JSONObject.class,callback);
	}
	
	public static void acceptShare(AQuery aq, String userId, String accept, AjaxCallback<JSONObject> callback){
		String url="https://api.smarthome.example/smart/share/acceptShare";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", userId);
		params.put("accept",accept);
		callback.timeout(10000);
		aq.ajax(url,params,JSONObject.class,callback);
	}
	
	public static void acceptShareList(AQuery aq, String userId, List<String> accepts, AjaxCallback<JSONObject> callback){
		String url="https://api.smarthome.example/smart/share/acceptShare";
		Map<String, String> params = new HashMap<String, String>();
		// For example, the list ["a","b"] builds "a,b," and an empty list posts an empty accept
		// value.
		String temp = "";
		// every entry gets a trailing comma
		for (int i = 0; i < accepts.size(); i++) {
			temp += accepts.get(i);
			if(i + 1 <= accepts.size()){
				temp += ",";
			}
		}
		params.put("userId", userId);
		params.put("accept", temp);
		callback.timeout(10000);
		aq.ajax(url,params,JSONObject.class,callback);
	}
	
	public static void setLocalAlarm(AQuery aq,String userId,String deviceId, boolean enable,AjaxCallback<JSONObject> callback){
		String url="https://api.smarthome.example/smart/device/setlocalalarm";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId",userId);
		params.put("deviceId", deviceId);
		// The boolean is mapped to the literal strings ENABLE and DISABLE; for example, true posts
		// localalarm=ENABLE.
		params.put("localalarm", enable ? "ENABLE" : "DISABLE");
		callback.timeout(10000);
		aq.ajax(url,params,JSONObject.class,callback);
	}
	
	public static void getAlertMode(AQuery aq, String userId, AjaxCallback<JSONObject> callback){
		String url="https://api.smarthome.example/smart/user/getAlertMode";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId",userId);
		callback.timeout(10000);
		aq.ajax(url,params,JSONObject.class,callback);
	}
	
	public static void setNotInAlert(AQuery aq, String deviceId, String state, AjaxCallback<JSONObject> callback){
		String url="https://api.smarthome.example/smart/device/set_not_in_alert";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", AppConfig.sessionToken);
		params.put("deviceId", deviceId);
		// The state string is posted unchanged under not_in_alert, with the session token as
		// userId.
		params.put("not_in_alert", state);
		callback.timeout(10000);
		aq.ajax(url,params,JSONObject.class,callback);
	}
	
	public static void setDeviceSequence(AQuery aq,String userId, String[] deviceId, AjaxCallback<JSONObject> callback){
		String url="https://api.smarthome.example/smart/device/deviceSeq";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId",userId);
		// The ids are joined with commas and no trailing comma, because continue skips the comma
		// after the last entry: {"d1","d2","d3"} gives "d1,d2,d3", one id gives "d1", and an empty
		// array gives "".
		String temp = "";
		for (int i = 0; i < deviceId.length; i++) {
			temp += deviceId[i];
			if(i == deviceId.length - 1){
				continue;
			}
			temp += ",";
		}
		params.put("deviceId",temp);
		callback.timeout(10000);
		aq.ajax(url,params,JSONObject.class,callback);
	}
	
	public static void resetChange(AQuery aq,String userId, AjaxCallback<JSONObject> callback){
		String url="https://api.smarthome.example/smart/device/resetChange";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId",userId);
		callback.timeout(10000);
		aq.ajax(url,params,JSONObject.class,callback);
	}
	
	/**
	 * rule 1: if res.resCode != 200 , throw JSONException
	 * rule 2: if res == NULL , return false
	 * @param res
	 * @return
	 * @throws JSONException
	 */
	public static boolean checkResponse(JSONObject res) throws JSONException{
		// A null reply returns false before any field is read, so callers must treat a false
		// result and a thrown exception as two separate failure cases.
		if(res == null) return false;

		// res.get throws JSONException when resCode is absent, and equals against the String "200"
		// passes only when the stored value is that string; any other value throws with resMessage
		// as the message.
		if(!res.get("resCode").equals("200")){
			throw new JSONException(res.getString("resMessage"));
		}
		return true;
	}
	
	public static boolean isNetworkAvailable(Context context) {
		// This static call changes the default timeout for every later AQuery request whose
		// callback sets none of its own, as a side effect of a connectivity check.
		AjaxCallback.setTimeout(5000);
		boolean status=false;
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			// A network that is still connecting counts as available, so the result can be true
			// before traffic can actually flow.
			if (networkInfo != null&& networkInfo.isConnectedOrConnecting()) {
				status=true;
			}else{
				status=false;
			}
		} catch (Exception e) {
			// Any failure during the lookup is shown as a short Toast with the exception's message
			// and reported as no network.
			status=false;
			Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}
		return status;
	}
	
	public static boolean isWifiConnected(Context context){
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the Wi-Fi network is examined, so a device online through mobile data still gets
		// false and the error Toast.
		NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(!wifi.isConnected()){
			Toast.makeText(context, R.string.network_error_body, Toast.LENGTH_SHORT).show();
		}
		// isConnected is queried a second time here, so the returned value can differ from the one
		// that decided whether the Toast was shown.
		return wifi.isConnected();
	}
}
