package com.welvavex.allsport.mainpage;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.allsport.AllSportView;
import com.welvavex.allsportle.R;
import com.welvavex.mobile.android.dialogs.ForwardGeocodingDialog;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.gpsapp.android.AndroidWeatherManager;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;
import com.welvavex.outdoors.gpsapp.weather.CurrentWeather;
import com.welvavex.outdoors.gpsapp.weather.WeatherForecast;

import java.text.DateFormat;
import java.util.Vector;

/**
 * View for displaying weather conditions and forecast.
 *
 */
public class ForecastView extends AllSportView {

	/** static Dialog IDs. */
    protected static final int FORWARD_GEO_DIALOG = 1000;

    /** weather condition mapping. */
    private static String[] conditionMap=null;
    /** shortened days of the week. */
    private static String[] days=null;
	/** Mycast ad. */
	private ImageView myCastAd;
	
	/**
	 * Inflate from XML.
	 * @param context the application context
	 * @param attrs the attributes
	 */
	public ForecastView(Context context, AttributeSet attrs) {
		super( context, attrs );
	}

	/**
	 * Create from code.
	 * @param context the application context
	 */
	public ForecastView( Context context ) {
		super( context );
	}

    /**
     * Both arrays are static: they load on the first inflate and are then shared by every instance
     * and never reloaded.
     */
    private void setupData(final Context context) {
        
        // load weather conversion map
        if(conditionMap == null) {
            conditionMap = context.getResources().getStringArray(R.array.weather_condition);
        }
        
        // load shortened days of the week
        if(days == null) {
            days = context.getResources().getStringArray(R.array.short_day_of_the_week);
        }        
    }    
    
    /**
     * Updates the current weather conditions.
     */
    public void updateCurrentData(CurrentWeather  currentWeather) {
        updateConditions(currentWeather);
    }

	protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Must run before any update, because the condition and forecast updates index
        // conditionMap and days.
        setupData(getContext());
        setupViews();
    }

	private void setupViews() {
        Button changeLocationBtn = (Button)findViewById(R.id.change_location);
        changeLocationBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				ForecastView.this.showDialog(FORWARD_GEO_DIALOG);
			}
		});
        
		ImageView myCastAd = (ImageView)findViewById(R.id.MyCastAd);
		myCastAd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.mycast_url)));
				getBaseActivity().startActivity(browserIntent);
			}
		});
	}
	
    /**
     * Only FORWARD_GEO_DIALOG builds a dialog; any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	switch(id) {
    	case FORWARD_GEO_DIALOG:
    		dialog = new ForwardGeocodingDialog(getBaseActivity(), R.style.DefaultDialogTheme);
    		break;
    	default:
    		dialog = null;
    	}
    	return dialog;
    	
    }

    /**
     * Set a generic conditions screen entry.
     * @param entryId layout id of conditions entry
     * @param labelRID label string id
     * @param value value String
     */
    private void setEntry(final int entryId, final int labelRID, final String value) {
    	// entryId must name a LinearLayout that holds label_view and value_view TextViews.
    	LinearLayout entry = (LinearLayout)findViewById(entryId);
    	((TextView)entry.findViewById(R.id.label_view)).setText(labelRID);
    	((TextView)entry.findViewById(R.id.value_view)).setText(value);
    }
	
    /**
     * Update the UI with new weather condition info.
     */
    private void updateConditions(final CurrentWeather currentWeather) {

    	// With null, the section keeps its previous values and visibility.
    	if(currentWeather != null) {
    		
            findViewById(R.id.condition_entries_layout).setVisibility(View.VISIBLE);

            // A condition ID of -1 shows the unknown text; any other ID indexes conditionMap
            // directly, so it must be within the weather_condition array. Humidity is shown
            // through Double.toString, so 65 shows as "65.0 %".
            AndroidWeatherManager weatherManager = getAllSportApplication().getWeatherManager();
    		
            // set top condition text
    		if(currentWeather.getConditionID() == -1){
    			((TextView) findViewById(R.id.currentConditionText))
    			.setText(R.string.unknown_condition);
    		} else {
	    		((TextView) findViewById(R.id.currentConditionText))
	    			.setText(conditionMap[currentWeather.getConditionID()]);
            }
                        
            // set last updated date
            ((TextView) findViewById(R.id.lastUpdatedText)).setText(
            		DateFormat.getTimeInstance().format(weatherManager.getLastUpdated()));

            // Build the table of current condition info

            // heat index
            setEntry(R.id.entry_1, R.string.heat_index, 
            		weatherManager.localizedTemperatureString(currentWeather.getHeatIndex()));
            
            // humidity
            setEntry(R.id.entry_2, R.string.humidity, Double.toString(
            		currentWeather.getHumidity()) + " %");

            // wind chill
    		setEntry(R.id.entry_3, R.string.wind_chill, 
    				weatherManager.localizedTemperatureString(currentWeather.getWindChill()));
        
            // wind speed
            setEntry(R.id.entry_4, R.string.wind_speed, 
            		(currentWeather.getWindDirection() == null ? "" :currentWeather.getWindDirection())
    				+ "  " + new UnitFormatter().getSpeedValue(currentWeather.getWindSpeed()));

            // dew point
    		setEntry(R.id.entry_5, R.string.dew_point, 
    				weatherManager.localizedTemperatureString(currentWeather.getDewPoint()));
        }
    }

    /**
     * Updates a forecast row with the indicated forecast. 
     * @param entry The UI entry.
     * @param forecast The new forecast
     */
    private void updateForecastEntry(AndroidWeatherManager weatherManager, final LinearLayout entry, 
    		final WeatherForecast forecast) {
    	((TextView) entry.findViewById(R.id.dayText)).setText(days[forecast.getDayOfWeekID()]);
    	((ImageView) entry.findViewById(R.id.dayImgView)).setImageLevel(forecast.getConditionID());
    	((TextView) entry.findViewById(R.id.dayHighText)).setText(
    			weatherManager.localizedTemperatureString(forecast.getHigh()));
    	((TextView) entry.findViewById(R.id.dayLowText)).setText(
	    		weatherManager.localizedTemperatureString(forecast.getLow()));
    }

    /**
     * Updates the forecast screen with provided new forecast data.
     * @param entries The new forecast data.
     */
    public void updateForecastData(Vector entries) {
        // The layout is made visible even when the size check below fails; in that case the rows
        // keep whatever they showed before.
        findViewById(R.id.forecast_entries_layout).setVisibility(View.VISIBLE);

    	AndroidWeatherManager weatherManager = getAllSportApplication().getWeatherManager();

    	// initialize as an array of layout ids
    	int[] dayLayoutIds={R.id.day_1, R.id.day_2, R.id.day_3, R.id.day_4, R.id.day_5};
    	// Exactly five entries are needed, mapped in order to day_1..day_5; any other size,
    	// including empty, is only logged. entries must not be null.
    	if( entries.size() == dayLayoutIds.length ) {
    		LinearLayout forecastLayout = (LinearLayout) findViewById(R.id.forecast_entries_layout);
    		for(int i=0; i<dayLayoutIds.length; i++) {
    			LinearLayout entry = (LinearLayout)forecastLayout.findViewById(dayLayoutIds[i]);        	
    			WeatherForecast forecast = (WeatherForecast)entries.get(i);
    			// The day-of-week ID indexes days, and the condition ID becomes the image level of
    			// the day icon.
    			updateForecastEntry(weatherManager, entry, forecast);
    		}
    	} else {
    		Debug.debugWrite("updateForecastData got invalid data entries.size=" +
    				entries.size());
    	}
        
    }
}
