/*
 * Holds one trip request's passenger, pickup, destination and parcel-delivery details, built from
 * an Android Bundle whose string entries the constructor copies into fields. Coordinates arrive as
 * strings and are parsed into doubles, which getPassanger_src and getPassanger_dest turn back into
 * Maps LatLng points on each call. Parcel fields such as trip type, payer and receiver are not
 * read from the bundle and stay null until their setters are called.
 */
package in.priberex.rider.pojo;

import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class PassengerData implements Serializable{
	
	private static final long serialVersionUID = 1L;
	private String passenger_name;
	private String passenger_phone;
	private String passenger_ratings;
	private String pick_point;
	private String ETA_time;
	private String ETA_distance;
	/**
	 * Default to empty strings; trip_id is then overwritten by the constructor, which can leave it
	 * null, while the two task ids keep "" when their keys are missing.
	 */
	private String trip_id = "";
    private String pickup_task_id = "";
    private String drop_task_id = "";
	
	//TRIP TYPE,PAY BY,POD REQUIRED,PICKUP ADDRESS,RECEIVER NAME,
	//RECEIVER PHONS,PARCEL FARE,DELIVER TO
	private String trip_type;
	private String pay_by;
	private String pod_req;
	private String pickup_add;
	private String delivery_add;
	private String receiver_name;
	private String receiver_phone;
	private String parcel_fare;
	/**
	 * Not set by the constructor; null until setDest_point is called.
	 */
	private String dest_point;
	/**
	 * Pickup coordinates; together with dest_lat and dest_lng they are the only fields parsed from
	 * text.
	 */
	private double lat;
	private double lng;
	private double dest_lat;
	private double dest_lng;
	
		private String transaction_type;

	/**
	 * The bundle must be non-null and must hold lat, lng, dest_lat and dest_lng as numeric
	 * strings: Bundle.getString returns null for a missing key, and Double.parseDouble then throws
	 * NullPointerException, or NumberFormatException for text such as "abc". Other string keys may
	 * be absent and simply leave their fields null.
	 */
	public PassengerData(Bundle bundle) {

		super();
		setPassenger_name(bundle.getString("passenger_name"));
		setTrip_id(bundle.getString("trip_id"));
		setPassenger_phone(bundle.getString("passenger_phone"));
		setPassenger_ratings(bundle.getString("passenger_ratings"));
		setPick_point(bundle.getString("pick_point"));
		setETA_time(bundle.getString("ETA_time"));
		// A value such as "12.9716" parses to 12.9716, and " 77.59 " with surrounding spaces also
		// parses, since parseDouble trims leading and trailing whitespace.
		setLat(Double.parseDouble(bundle.getString("lat")));
		setLng(Double.parseDouble(bundle.getString("lng")));
		setETA_distance(bundle.getString("ETA_distance"));
		setDest_lat(Double.parseDouble(bundle.getString("dest_lat")));
		setDest_lng(Double.parseDouble(bundle.getString("dest_lng")));
		setTransaction_type(bundle.getString("transaction_type"));
		// The containsKey guards keep the "" default when a key is absent; a key present with a
		// null value still stores null.
		if(bundle.containsKey("pickup_task_id")) {
            pickup_task_id = bundle.getString("pickup_task_id");
		}

		if(bundle.containsKey("drop_task_id")) {
            drop_task_id = bundle.getString("drop_task_id");
		}
	}
	public String getPassenger_name() {
		return passenger_name;
	}
	public void setPassenger_name(String passenger_name) {
		this.passenger_name = passenger_name;
	}
	public String getTrip_id() {
		return trip_id;
	}
	public void setTrip_id(String trip_id) {
		this.trip_id = trip_id;
	}
	public String getPickup_task_id() {
		return pickup_task_id;
	}
	public void setPickup_task_id(String pickup_task_id) {
		this.pickup_task_id = pickup_task_id;
	}
	public String getDrop_task_id() {
		return drop_task_id;
	}
	public void setDrop_task_id(String drop_task_id) {
		this.drop_task_id = drop_task_id;
	}
	public String getPassenger_phone() {
		return passenger_phone;
	}
	public void setPassenger_phone(String passenger_phone) {
		this.passenger_phone = passenger_phone;
	}
	public String getPick_point() {
		return pick_point;
	}
	public void setPick_point(String pick_point) {
		this.pick_point = pick_point;
	}
	public String getETA_time() {
		return ETA_time;
	}
	public void setETA_time(String eTA_time) {
		ETA_time = eTA_time;
	}
	public double getLat() {
		return lat;
	}
	public void setLat(double lat) {
		this.lat = lat;
	}
	public double getLng() {
		return lng;
	}
	public void setLng(double lng) {
		this.lng = lng;
	}
	public String getPassenger_ratings() {
		return passenger_ratings;
	}
	public void setPassenger_ratings(String passenger_ratings) {
		this.passenger_ratings = passenger_ratings;
	}
	public String getETA_distance() {
		return ETA_distance;
	}
	public void setETA_distance(String eTA_distance) {
		ETA_distance = eTA_distance;
	}
	public double getDest_lat() {
		return dest_lat;
	}
	public void setDest_lat(double dest_lat) {
		this.dest_lat = dest_lat;
	}
	public double getDest_lng() {
		return dest_lng;
	}
	public void setDest_lng(double dest_lng) {
		this.dest_lng = dest_lng;
	}
	
	/**
	 * Builds a new LatLng from the stored destination doubles on every call, so later setDest_lat
	 * or setDest_lng calls show up in the next result.
	 */
	public LatLng getPassanger_dest(){
		return new LatLng(getDest_lat(), getDest_lng());
	}
	
	public LatLng getPassanger_src(){
		return new LatLng(getLat(), getLng());
	}
	public String getTrip_type() {
		return trip_type;
	}
	public void setTrip_type(String trip_type) {
		this.trip_type = trip_type;
	}
	public String getPay_by() {
		return pay_by;
	}
	public void setPay_by(String pay_by) {
		this.pay_by = pay_by;
	}
	public String getPod_req() {
		return pod_req;
	}
	public void setPod_req(String pod_req) {
		this.pod_req = pod_req;
	}
	public String getPickup_add() {
		return pickup_add;
	}
	public void setPickup_add(String pickup_add) {
		this.pickup_add = pickup_add;
	}
	public String getDelivery_add() {
		return delivery_add;
	}
	public void setDelivery_add(String delivery_add) {
		this.delivery_add = delivery_add;
	}
	public String getReceiver_name() {
		return receiver_name;
	}
	public void setReceiver_name(String receiver_name) {
		this.receiver_name = receiver_name;
	}
	public String getReceiver_phone() {
		return receiver_phone;
	}
	public void setReceiver_phone(String receiver_phone) {
		this.receiver_phone = receiver_phone;
	}
	public String getParcel_fare() {
		return parcel_fare;
	}
	public void setParcel_fare(String parcel_fare) {
		this.parcel_fare = parcel_fare;
	}
	public String getDest_point() {
		return dest_point;
	}
	public void setDest_point(String dest_point) {
		this.dest_point = dest_point;
	}
	public String getTransaction_type() {
		return transaction_type;
	}
	public void setTransaction_type(String transaction_type) {
		this.transaction_type = transaction_type;
	}

	
}
