package in.priberex.rider.pojo;

/**
 * One row of the locations table: the cab's position and status at a moment, kept until
 * HisotryUploadReceiver has sent it.
 */
public class CabLocation {

	private int id;
	private String driverId;
	private String cabStatus;
	private String lat;
	private String longi;
	private String dateTime;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getDriverId() {
		return driverId;
	}
	public void setDriverId(String driverId) {
		this.driverId = driverId;
	}
	public String getCabStatus() {
		return cabStatus;
	}
	public void setCabStatus(String cabStatus) {
		this.cabStatus = cabStatus;
	}
	public String getLat() {
		return lat;
	}
	public void setLat(String lat) {
		this.lat = lat;
	}
	public String getLongi() {
		return longi;
	}
	public void setLongi(String longi) {
		this.longi = longi;
	}
	public String getDateTime() {
		return dateTime;
	}
	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}
}
