/*
 * Carries one trip's invoice (fare parts, total, duration, toll, start and end locations and
 * times, and distance) together with push-notification fields, as a Serializable bean. Every
 * value, amounts included, is held as a String and stored exactly as given, with no parsing,
 * rounding or validation, so nulls and non-numeric text pass through.
 */
package in.priberex.rider.pojo;

import java.io.Serializable;

public class Invoice implements Serializable{

	/**
	 * Fixed version id; keeping it at 1L lets serialized instances load after compatible changes
	 * to the class, while changing it makes older serialized instances fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	private String TRIP_ID;
	private String INVOICE_ID;
	
	/**
	 * Fare components and the total are independent strings; nothing here derives TOTAL_AMT from
	 * the basic, time, distance, discount or toll amounts, so TOTAL_AMT holds whatever was last
	 * set, even if it does not match them.
	 */
	private  String BASIC_RATE;
	private  String TIME_BASED_AMT;
	private  String KM_BASED_AMT;
	private  String DISCOUNT_AMT;
	private  String TOTAL_AMT;
	private  String DURATION;
	private  String TOLL_FARE;
	private  String START_LOC;
	private  String END_LOC;
	private  String START_TIME;
	private  String END_TIME;
	private  String DISTANCE;
	// push notification
		private String notification_id;
		private String alert;
		private String TRANSACTION_TYPE;

	public String getTRIP_ID() {
		return TRIP_ID;
	}
	/**
	 * Setter parameters differ from the fields only in the case of their first letter, so the
	 * assignment reaches the field without needing this.
	 */
	public void setTRIP_ID(String tRIP_ID) {
		TRIP_ID = tRIP_ID;
	}
	public String getINVOICE_ID() {
		return INVOICE_ID;
	}
	public void setINVOICE_ID(String iNVOICE_ID) {
		INVOICE_ID = iNVOICE_ID;
	}
	public String getBASIC_RATE() {
		return BASIC_RATE;
	}
	public void setBASIC_RATE(String bASIC_RATE) {
		BASIC_RATE = bASIC_RATE;
	}
	public String getTIME_BASED_AMT() {
		return TIME_BASED_AMT;
	}
	public void setTIME_BASED_AMT(String tIME_BASED_AMT) {
		TIME_BASED_AMT = tIME_BASED_AMT;
	}
	public String getKM_BASED_AMT() {
		return KM_BASED_AMT;
	}
	public void setKM_BASED_AMT(String kM_BASED_AMT) {
		KM_BASED_AMT = kM_BASED_AMT;
	}
	public String getDISCOUNT_AMT() {
		return DISCOUNT_AMT;
	}
	public void setDISCOUNT_AMT(String dISCOUNT_AMT) {
		DISCOUNT_AMT = dISCOUNT_AMT;
	}
	public String getTOTAL_AMT() {
		return TOTAL_AMT;
	}
	public void setTOTAL_AMT(String tOTAL_AMT) {
		TOTAL_AMT = tOTAL_AMT;
	}
	public String getTOLL_FARE() {
		return TOLL_FARE;
	}
	public void setTOLL_FARE(String tOLL_FARE) {
		TOLL_FARE = tOLL_FARE;
	}
	public String getDURATION() {
		return DURATION;
	}
	public void setDURATION(String dURATION) {
		DURATION = dURATION;
	}
	public String getSTART_LOC() {
		return START_LOC;
	}
	public void setSTART_LOC(String sTART_LOC) {
		START_LOC = sTART_LOC;
	}
	public String getEND_LOC() {
		return END_LOC;
	}
	public void setEND_LOC(String eND_LOC) {
		END_LOC = eND_LOC;
	}
	public String getSTART_TIME() {
		return START_TIME;
	}
	public void setSTART_TIME(String sTART_TIME) {
		START_TIME = sTART_TIME;
	}
	public String getEND_TIME() {
		return END_TIME;
	}
	public void setEND_TIME(String eND_TIME) {
		END_TIME = eND_TIME;
	}
	public String getDISTANCE() {
		return DISTANCE;
	}
	public void setDISTANCE(String dISTANCE) {
		DISTANCE = dISTANCE;
	}
	public String getNotification_id() {
		return notification_id;
	}
	public void setNotification_id(String notification_id) {
		this.notification_id = notification_id;
	}
	public String getAlert() {
		return alert;
	}
	public void setAlert(String alert) {
		this.alert = alert;
	}
	public String getTRANSACTION_TYPE() {
		return TRANSACTION_TYPE;
	}
	public void setTRANSACTION_TYPE(String tRANSACTION_TYPE) {
		TRANSACTION_TYPE = tRANSACTION_TYPE;
	}
	
	


	

}
