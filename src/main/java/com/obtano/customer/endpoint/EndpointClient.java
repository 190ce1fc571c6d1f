/*
 * AsyncTask base whose subclasses call these endpoint methods inside doInBackground and receive
 * the map in onEndpointClientPostExecute. Each method builds its address from the domain string
 * resource plus a path resource for that call, then delegates to the client the application hands
 * out. Map-taking methods pass the caller's map straight through, so a null map turns any of them
 * into a GET.
 */
package com.obtano.customer.endpoint;

import ac.mm.android.app.ExpandApplication;

import android.content.Context;
import android.os.AsyncTask;

import com.obtano.customer.R;

import java.util.HashMap;
import java.util.Map;

/**
 * One server call per method, run on the calling thread (normally doInBackground). Each posts its
 * params to domain + the method's url string and returns the decoded JSON reply, or null when the
 * request failed. The result reaches onEndpointClientPostExecute on the UI thread.
 */
public abstract class EndpointClient extends AsyncTask<Void, Void, Map<String, Object>> {

	/**
	 * Held as a strong reference for resources and the application object, so an Activity passed
	 * in stays reachable until the task is collected.
	 */
	private Context context;

	public EndpointClient(Context context) {
		this.context = context;
	}

	public Context getContext() {
		// Lets subclasses show results or start screens from onEndpointClientPostExecute.
		return context;
	}

	public CustomerSimpleHttpClient getHttpClient() {
		// The cast needs the application to be an ExpandApplication whose default client is a
		// CustomerSimpleHttpClient; otherwise it throws ClassCastException.
		return (CustomerSimpleHttpClient) ((ExpandApplication) context.getApplicationContext()).getDefaultSimpleHttpClient();
	}

	@Override
	protected void onPostExecute(Map<String, Object> result) {
		onEndpointClientPostExecute(result);
	}

	protected abstract void onEndpointClientPostExecute(Map<String, Object> result);

	private String url(int path) {
		// The two strings are joined as they are, so one of them must supply the separating slash.
		return context.getString(R.string.domain) + context.getString(path);
	}

	// A null map makes a GET, any other map a POST.
	private Map<String, Object> fetch(int path, Map<String, String> params) {
		return getHttpClient().fetchJsonObject(url(path), params);
	}

	private Map<String, Object> fetch(int path) {
		// An empty map, not null, so calls without params are still POSTs.
		return fetch(path, new HashMap<String, String>());
	}

	public Map<String, Object> updateApp() {
		// The posted params come from the application, not from the caller.
		return fetch(R.string.update_app_url, ((ExpandApplication) context.getApplicationContext()).queryUpdateAppInfo());
	}

	public Map<String, Object> login(Map<String, String> params) {
		return fetch(R.string.login_url, params);
	}

	public Map<String, Object> logout() {
		// Logout is an empty POST to the logout path.
		return fetch(R.string.logout_url);
	}

	/**
	 * The captcha image, read by GET, as {captcha: byte[]}; null when nothing came back.
	 */
	public Map<String, Object> getCaptcha() {
		// Null params make this a GET, and the raw bytes bypass JSON decoding.
		byte[] captcha = getHttpClient().fetchBytes(url(R.string.get_captcha_url), null);
		if (captcha == null) {
			return null;
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("captcha", captcha);
		return result;
	}

	public Map<String, Object> regist(Map<String, String> params) {
		return fetch(R.string.regist_url, params);
	}

	public Map<String, Object> retrievePassword(Map<String, String> params) {
		return fetch(R.string.retrieve_passord_url, params);
	}

	/**
	 * The path to post to is the map's "url" value; it is taken out of the posted params.
	 */
	public Map<String, Object> getSmsVerifyCode(Map<String, String> params) {
		// remove changes the caller's map, so a map reused for a second call needs its url put
		// back first.
		String path = params.remove("url");
		// The path comes from the map rather than from a resource, but it is still prefixed with
		// the domain.
		return getHttpClient().fetchJsonObject(context.getString(R.string.domain) + path, params);
	}

	public Map<String, Object> getUser() {
		return fetch(R.string.get_user_url);
	}

	public Map<String, Object> sendActiveEmail(Map<String, String> params) {
		return fetch(R.string.send_active_email_url, params);
	}

	public Map<String, Object> getBalance() {
		return fetch(R.string.get_balance_url);
	}

	public Map<String, Object> viewOrderDetail(Map<String, String> params) {
		// DistributorActivity passes null here when it has no order number, which makes this a
		// GET.
		return fetch(R.string.view_order_detail_url, params);
	}

	public Map<String, Object> editPassenger(Map<String, String> params) {
		return fetch(R.string.edit_passenger_url, params);
	}

	public Map<String, Object> rateDriver(Map<String, String> params) {
		return fetch(R.string.rate_driver_url, params);
	}

	public Map<String, Object> verifyMemberCard(Map<String, String> params) {
		return fetch(R.string.verify_member_card_url, params);
	}

	public Map<String, Object> listCustomerCard() {
		return fetch(R.string.list_customer_card_url);
	}

	public Map<String, Object> getMyCoupons(Map<String, String> params) {
		return fetch(R.string.get_my_coupons_url, params);
	}

	public Map<String, Object> modifyMobileNo(Map<String, String> params) {
		return fetch(R.string.modify_mobile_url, params);
	}

	public Map<String, Object> getEnableCoupons(Map<String, String> params) {
		return fetch(R.string.get_enable_coupons_url, params);
	}

	public Map<String, Object> selectPayType(Map<String, String> params) {
		return fetch(R.string.select_pay_type_url, params);
	}

	public Map<String, Object> getUnsubscribePrompt(Map<String, String> params) {
		return fetch(R.string.get_unsubscribe_prompt_url, params);
	}

	public Map<String, Object> unsubscribe(Map<String, String> params) {
		return fetch(R.string.unsubscribe_url, params);
	}

	public Map<String, Object> calcPrice(Map<String, String> params) {
		return fetch(R.string.calc_price_url, params);
	}

	public Map<String, Object> listCarGrade(Map<String, String> params) {
		return fetch(R.string.list_car_grade_url, params);
	}

	public Map<String, Object> requestOrder(Map<String, String> params) {
		// The caller's map is posted unchanged; nothing is added here.
		return fetch(R.string.request_order_url, params);
	}

	/**
	 * GET of the (absolute) directions address with the caller's query string.
	 */
	public Map<String, Object> requestDirections(String query) {
		// Not prefixed with the domain; the query is appended after "?" unchanged, so it must
		// already be URL-encoded.
		return getHttpClient().fetchJsonObject(context.getString(R.string.google_directions_url) + "?" + query, null);
	}

	public Map<String, Object> getCarGrades(Map<String, String> params) {
		return fetch(R.string.get_car_grade_list_url, params);
	}

	public Map<String, Object> getOrderProducts(Map<String, String> params) {
		return fetch(R.string.get_order_product_list_url, params);
	}

	public Map<String, Object> queryFlightNo(Map<String, String> params) {
		return fetch(R.string.query_flight_no_url, params);
	}

	public Map<String, Object> getEnabledRange() {
		return fetch(R.string.get_enabled_range_url);
	}

	public Map<String, Object> getHistoryAddress(Map<String, String> params) {
		return fetch(R.string.get_history_address_url, params);
	}

	public Map<String, Object> getRentStatus() {
		// The no-argument form posts an empty map; the overload below posts the caller's params,
		// such as an orderNo.
		return fetch(R.string.get_rent_status_url);
	}

	public Map<String, Object> getRentStatus(Map<String, String> params) {
		return fetch(R.string.get_rent_status_url, params);
	}

	public Map<String, Object> listOrders(Map<String, String> params) {
		return fetch(R.string.list_orders_url, params);
	}

	public Map<String, Object> updateUser(Map<String, String> params) {
		return fetch(R.string.update_user_url, params);
	}

	public Map<String, Object> modifyPassword(Map<String, String> params) {
		return fetch(R.string.modify_password_url, params);
	}

	public Map<String, Object> getInviteNo() {
		return fetch(R.string.get_invite_no_url);
	}

	public Map<String, Object> inviteSuccess(Map<String, String> params) {
		return fetch(R.string.invite_success_url, params);
	}

	public Map<String, Object> getAllCoupons(Map<String, String> params) {
		return fetch(R.string.get_all_coupons_url, params);
	}

	public Map<String, Object> getCoupons(Map<String, String> params) {
		return fetch(R.string.get_coupons_url, params);
	}

	public Map<String, Object> exchangeCoupons(Map<String, String> params) {
		return fetch(R.string.exchange_coupons_url, params);
	}

	public Map<String, Object> transferCoupon(Map<String, String> params) {
		return fetch(R.string.transfer_coupon_url, params);
	}

	public Map<String, Object> getPointsLog(Map<String, String> params) {
		return fetch(R.string.get_points_log_url, params);
	}

	public Map<String, Object> getAllCampaign(Map<String, String> params) {
		return fetch(R.string.get_all_campaign_url, params);
	}

	public Map<String, Object> getAroundCars(Map<String, String> params) {
		return fetch(R.string.get_around_cars_url, params);
	}

	public Map<String, Object> selectLeaseCar(Map<String, String> params) {
		return fetch(R.string.select_lease_car_url, params);
	}

	public Map<String, Object> requestLeaseCar(Map<String, String> params) {
		return fetch(R.string.request_lease_car_url, params);
	}
}
