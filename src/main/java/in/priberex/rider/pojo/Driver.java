/*
 * Holds one driver's account, contact and cab details as plain get/set properties, mostly strings,
 * with an int verification flag. The only logic is on cab_type, where both the setter and the
 * getter strip curly braces from the stored value.
 */
package in.priberex.rider.pojo;

public class Driver{

	private  String did;
    private  String ID;
    private  String driver_login;
    private  String account_status;
    private  String driver_email;
    private  String driver_registered;
    private  String vendor_id;
    private  String driver_photo;
    private  String contact_no;
    private  String cab_mode;
    private  String driver_alloted_cabs;
    /**
     * Unlike the String fields, which start as null, this int starts at 0 until it is set.
     */
    private int     driver_verification;
    private  String selected_cab;
    private  String can_deliver_parcel;

    
	 
    private String cab_type;
    public String getID() {
		return ID;
	}
	public void setID(String iD) {
		ID = iD;
	}
	public String getDriver_login() {
		return driver_login;
	}
	public void setDriver_login(String driver_login) {
		this.driver_login = driver_login;
	}
	public int getDriver_verification() {
		return driver_verification;
	}
	public void setDriver_verification(int driver_verification) {
		this.driver_verification = driver_verification;
	}
	public String getAccount_status() {
		return account_status;
	}
	public void setAccount_status(String account_status) {
		this.account_status = account_status;
	}
	public String getDriver_email() {
		return driver_email;
	}
	public void setDriver_email(String driver_email) {
		this.driver_email = driver_email;
	}
	public String getDriver_registered() {
		return driver_registered;
	}
	public void setDriver_registered(String driver_registered) {
		this.driver_registered = driver_registered;
	}
		
	public String getVendor_id() {
		return vendor_id;
	}
	public void setVendor_id(String vendor_id) {
		this.vendor_id = vendor_id;
	}
	public String getDriver_photo() {
		return driver_photo;
	}
	public void setDriver_photo(String driver_photo) {
		this.driver_photo = driver_photo;
	}
	public String getDriver_alloted_cabs() {
		return driver_alloted_cabs;
	}
	public void setDriver_alloted_cabs(String driver_alloted_cabs) {
		this.driver_alloted_cabs = driver_alloted_cabs;
	}
	public String getContact_no() {
		return contact_no;
	}
	public void setContact_no(String contact_no) {
		this.contact_no = contact_no;
	}
	public String getCab_mode() {
		return cab_mode;
	}
	public void setCab_mode(String cab_mode) {
		this.cab_mode = cab_mode;

	}
	/**
	 * Strips every { and } and writes the result back into the field, so a stored "{Sedan}" reads
	 * as "Sedan" and later reads find nothing left to strip; a null field is returned as null.
	 */
	public String getCab_type() {
		if(cab_type!=null){
		cab_type=cab_type.replace("{", "").replace("}", "");
		}
		
		return cab_type;
	}
	/**
	 * Requires a non-null argument, since replace is called on it directly; braces are removed on
	 * the way in, so "{Mini},{Auto}" is stored as "Mini,Auto".
	 */
	public void setCab_type(String cab_type) {
		this.cab_type = cab_type.replace("{", "").replace("}", "");
	}
	public String getSelected_cab() {
		return selected_cab;
	}
	public void setSelected_cab(String selected_cab) {
		this.selected_cab = selected_cab;
	}
	public String getCan_deliver_parcel() {
		return can_deliver_parcel;
	}
	public void setCan_deliver_parcel(String can_deliver_parcel) {
		this.can_deliver_parcel = can_deliver_parcel;
	}
	/**
	 * did and ID are separate fields with separate accessors; setting one leaves the other
	 * unchanged.
	 */
	public String getDid() {
		return did;
	}
	public void setDid(String did) {
		this.did = did;
	}
	
	
}
