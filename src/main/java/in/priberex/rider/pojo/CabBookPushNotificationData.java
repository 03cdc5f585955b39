/*
 * Declares an empty class that defines no fields or methods and holds no state.
 */
package in.priberex.rider.pojo;

public class CabBookPushNotificationData {

}
