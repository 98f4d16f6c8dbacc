package com.welvavex.outdoors.gpsapp.util;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.util.MathUtil;

/**.
  * Class ActivityFactors to store the values used in Calculation.
  * The ActivityFactors stores the calorie Per distance , Speed Threshold,
  * GPS Out Threshold and Distance Threshold for the different activities.
  */

public class ActivityFactors
{
	/**.
	 * The default calorie factor for Running.
	 */
	public static final int CAL_RUNNING_FACTOR 	= 9302;
	
	/**.
	 * The default calorie factor for Road Biking.
	 */
	public static final int CAL_RD_BIKING_FACTOR 	= 3480;
	
	/**.
	 * The default calorie factor for Mountain Biking.
	 */
	public static final int CAL_MT_BIKING_FACTOR	= 4200;

	/**.
	 * The default calorie factor for Walking.
	 */
	public static final int CAL_WALKING_FACTOR 	= 6837;

	/**.
	 * The default calorie factor for Ski-ing.
	 */
	public static final int CAL_SKIING_FACTOR	= 0;
	
	public static final long CALORIE_DIVISOR	= 100000000000L;
	
	// Speed Threshold for each activity
	public static final int SPEED_THRESHOLD_RUNNING 	= 1333;
	public static final int SPEED_THRESHOLD_RD_BIKING 	= 1333;
	public static final int SPEED_THRESHOLD_MT_BIKING	= 300;
	public static final int SPEED_THRESHOLD_WALKING 	= 300;
	public static final int SPEED_THRESHOLD_SKIING		= 500;

	public static final int GPS_OUT_THRESHOLD 			= 15;
	public static final int DISTANCE_THRESHOLD 			= 3;
	
	
	/**.
	 * <b> Description: </b> 
	 * This function returns the calorie per distance for a particular activity type,
	 * scaled by the configured weight.
	 * @param activityTypeId The activity type for which to obtain the calorie per distance.
	 * @return The long calorie per distance.
	 */
	public static long getCaloriePerDistance(int activityTypeId)
	{
		// An activity id not listed below leaves the factor at 0, so the method returns 0. Skiing
		// also returns 0 because its factor is 0.
		long caloriePerDistance = 0;
		switch(activityTypeId)
		{
		case 8:
			caloriePerDistance = ActivityFactors.CAL_RUNNING_FACTOR;
			break;
		case 7:
			caloriePerDistance = ActivityFactors.CAL_RD_BIKING_FACTOR;
			break;
		case 4:
			caloriePerDistance = ActivityFactors.CAL_MT_BIKING_FACTOR;
			break;
		case 29:
			caloriePerDistance = ActivityFactors.CAL_WALKING_FACTOR;
			break;
		case 15:
			caloriePerDistance = ActivityFactors.CAL_SKIING_FACTOR;
			break;
		}//end of switch
		// The compound assignment multiplies in double and truncates back to long. For 70 kg
		// (154.32 lb), running gives 9302 * 5 * 154.32 = 7177423.2, stored as 7177423.
		caloriePerDistance*= 5.0*getWeightFromConfig();
		return caloriePerDistance; 
	}//end of getCaloriePerDistance
	
	private static double getWeightFromConfig() {
		// The configured weight is read as kilograms on every call. A non-numeric value throws
		// NumberFormatException and a null one throws NullPointerException.
		double weightInKgs = Double.parseDouble(ConfigurationManager.weight.get());
		// Converted to pounds and rounded to two places, so 70 kg gives 154.32.
		double weightInLbs = weightInKgs*2.20462250709533691406;
		return MathUtil.round(weightInLbs,2);
	}

	
	
	/**.
	 * <b> Description: </b> 
	 * This function returns the Speed Threshold for an activity type 
	 * (This metric, in kilometers per hour, is the highest speed that it's likely you 
	 * will move while sitting or pausing during this activity.  It will be used to help
	 * distinguish between when you are moving and when you are at rest for calculating
	 * records such as Moving Time.
	 * @param activityTypeId The activity type whose Speed Threshold is to be found.
	 * @return The speed threshold for the  activity type.  
	 */
	public static double getRestSpeedThreshold(int activityTypeId)
	{
		double speedThreshold = 0;
		switch(activityTypeId)
		{
		case 8:
			speedThreshold = ActivityFactors.SPEED_THRESHOLD_RUNNING;
			break;
		case 7:
			speedThreshold = ActivityFactors.SPEED_THRESHOLD_RD_BIKING;
			break;
		case 4:
			speedThreshold = ActivityFactors.SPEED_THRESHOLD_MT_BIKING;
			break;
		case 29:
			speedThreshold = ActivityFactors.SPEED_THRESHOLD_WALKING;
			break;
		case 15:
			speedThreshold = ActivityFactors.SPEED_THRESHOLD_SKIING;
			break;
		}//end of switch
		// Thresholds are stored in thousandths of a metre per second. Dividing by 1000 gives m/s
		// and 3.6 converts that to km/h, so 1333 gives about 4.8 km/h and 300 gives 1.08 km/h.
		// Unlisted ids give 0.
		return (speedThreshold/1000.0)*3.6; 
	}//end of getRestSpeedThreshold
}
