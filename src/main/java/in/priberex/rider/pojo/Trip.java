/*
 * Holds one past trip's id, date, fare and status as text, with plain getters and setters, and
 * turns them into a four-line label for the list.
 */
package in.priberex.rider.pojo;

/**
 * One entry of the TRIP_LIST reply; toString is the row text of the past trips list.
 */
public class Trip {

	private String trip_id;
	private String trip_date;
	private String trip_fare;
	private String trip_status;

	public String getTrip_id() {
		return trip_id;
	}
	public void setTrip_id(String trip_id) {
		this.trip_id = trip_id;
	}
	public String getTrip_date() {
		return trip_date;
	}
	public void setTrip_date(String trip_date) {
		this.trip_date = trip_date;
	}
	public String getTrip_fare() {
		return trip_fare;
	}
	public void setTrip_fare(String trip_fare) {
		this.trip_fare = trip_fare;
	}
	public String getTrip_status() {
		return trip_status;
	}
	public void setTrip_status(String trip_status) {
		this.trip_status = trip_status;
	}

	@Override
	public String toString() {
		// A fare of "250" shows as "Fare : Rs.250 /-"; a field left unset prints as "null".
		return "Trip ID : " + trip_id + "\nDate : " + trip_date + "\nFare : Rs." + trip_fare
				+ " /-\nStatus : " + trip_status;
	}
}
