/*
 * A form that shows and reads back a position in one of four formats picked with a spinner. Index
 * 0 shows degrees only with decimals, 1 shows degrees and decimal minutes, 2 shows degrees,
 * minutes and seconds, and 3 swaps in a UTM layout with zone, easting and northing. updatePosition
 * fills the fields through GeodeticUtil.formatGeodeticCoordinate, and getPosition parses them
 * back, using the datum from configuration for UTM. The views, spinner and key listeners are set
 * up in onFinishInflate, and the listeners are applied again on each refresh so each field accepts
 * only the characters its format allows.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.Datum;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.geodetic.UTMCoordinate;

public class PositionEntryView extends LinearLayout {

	/**
	 * Holds the spinner index; the values 0 to 3 are as described above.
	 */
	private int positionFormat = 0;

	private GeodeticCoordinate position;

	private EditText gridZoneTextEdit;

	private EditText eastingTextEdit;

	private EditText northingTextEdit;

	/**
	 * Read once in the constructor, so a later change to the configured datum does not reach an
	 * existing view.
	 */
	private Datum datum;

	/**
	 * Both listeners are created in fetchViews and stay null until inflation finishes.
	 */
	private NumberKeyListener floatListener;

	private NumberKeyListener intListener;

	public PositionEntryView(final Context context) {
		super(context);
		datum = Datum.fromName(ConfigurationManager.datum.get());
	}

	public PositionEntryView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		datum = Datum.fromName(ConfigurationManager.datum.get());
	}

	// Updates the displayed position
	public void updatePosition(GeodeticCoordinate position) {
		this.position = position;
		updateViews();
	}

	private void updateViews() {
		// A null position leaves the field contents as they are.
		if (position != null) {
			if (positionFormat == 3) {
				findViewById(R.id.layoutUTM).setVisibility(View.VISIBLE);
				findViewById(R.id.layoutDMS).setVisibility(View.GONE);
				updateUTMViews();
			} else {
				findViewById(R.id.layoutDMS).setVisibility(View.VISIBLE);
				findViewById(R.id.layoutUTM).setVisibility(View.GONE);
				updateViews(0);
				updateViews(1);
			}
		}
		// The listeners are applied again even when position is null, so a format change updates
		// which keys each field accepts before any position is set.
		setupViewListeners(false, floatListener, intListener);
		setupViewListeners(true, floatListener, intListener);

	}

	public GeodeticCoordinate getPosition() {
		if (positionFormat == 3) {
			return fetchUTMCoordinate();
		}
		// Latitude comes first and longitude second.
		return new GeodeticCoordinate(getValue(false), getValue(true));
	}

	@Override
	protected void onFinishInflate() {
		fetchViews();
	}

	// Get the value of the latitude or longitude value.
	public double getValue(boolean isLong) {
		int hem = 1; // +1 = N or E, -1 = S or W
		double minutes = 0;
		double seconds = 0;

		View layout = findViewById(isLong ? R.id.longitude_entry
				: R.id.latitude_entry);

		ToggleButton dirButton = (ToggleButton) layout
				.findViewById(R.id.direction_button);
		// An unchecked toggle means south or west.
		if (!dirButton.isChecked())
			hem = -1;

		EditText degTextEdit = (EditText) layout.findViewById(R.id.deg);
		EditText minTextEdit = (EditText) layout.findViewById(R.id.min);
		EditText secTextEdit = (EditText) layout.findViewById(R.id.sec);

		double degrees = Double.parseDouble(degTextEdit.getText().toString());

		// Under format 0 the minutes and seconds stay 0, so hidden fields are ignored.
		switch (positionFormat) {
		case 1:
			minutes = Double.parseDouble(minTextEdit.getText().toString());
			break;
		case 2:
			minutes = Double.parseDouble(minTextEdit.getText().toString());
			seconds = Double.parseDouble(secTextEdit.getText().toString());
		}

		return hem * (minutes / 60 + degrees + seconds / 60 / 60);
	}

	private GeodeticCoordinate fetchUTMCoordinate() {

		// The UTM fields are passed as raw strings, with the zone last, and converted to a
		// geodetic coordinate with the configured datum.
		UTMCoordinate utmCoords = new UTMCoordinate(eastingTextEdit.getText()
				.toString(), northingTextEdit.getText().toString(),
				gridZoneTextEdit.getText().toString());
		return GeodeticUtil.UTMToGeodetic(utmCoords, datum);

	}

	private void fetchViews() {
		gridZoneTextEdit = (EditText) findViewById(R.id.grid);
		eastingTextEdit = (EditText) findViewById(R.id.east);
		northingTextEdit = (EditText) findViewById(R.id.north);

		Spinner spinner = (Spinner) findViewById(R.id.format_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this.getContext(), R.array.locationFormats,
				R.layout.item_spinner);
		adapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// Picking the index that is already active does nothing, which avoids refreshing
				// the fields for no change.
				if (positionFormat != pos) {
					positionFormat = pos;
					updateViews();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		// positionFormat starts at 0, so a configured format other than 0 passes the listener's
		// check and triggers a refresh.
		spinner.setSelection((int) ConfigurationManager.locationFormat.get());

		// Accepts a decimal point for fields that may hold fractions. intListener below accepts
		// digits only.
		floatListener = new NumberKeyListener() {

			@Override
			public int getInputType() {
				return InputType.TYPE_CLASS_NUMBER;
			}

			@Override
			protected char[] getAcceptedChars() {
				return new char[] { '0', '1', '2', '3', '4', '5', '6', '7',
						'8', '9', '.' };
			}

		};

		intListener = new NumberKeyListener() {

			@Override
			public int getInputType() {
				return InputType.TYPE_CLASS_NUMBER;
			}

			@Override
			protected char[] getAcceptedChars() {
				return new char[] { '0', '1', '2', '3', '4', '5', '6', '7',
						'8', '9' };
			}

		};

		setupViewListeners(false, floatListener, intListener);
		setupViewListeners(true, floatListener, intListener);

	}

	private void setupViewListeners(boolean isLong,
			NumberKeyListener floatListener, NumberKeyListener intListener) {
		View layout = findViewById(isLong ? R.id.longitude_entry
				: R.id.latitude_entry);

		ToggleButton dirButton = (ToggleButton) layout
				.findViewById(R.id.direction_button);
		// The toggle reads N or E when checked and S or W when unchecked, matching the sign rule
		// in getValue.
		dirButton.setTextOn(getContext().getString(
				isLong ? R.string.dir_east : R.string.dir_north));
		dirButton.setTextOff(getContext().getString(
				isLong ? R.string.dir_west : R.string.dir_south));
		EditText degTextEdit = (EditText) layout.findViewById(R.id.deg);
		// Degrees take decimals only in format 0 and minutes only in format 1, while seconds
		// always do. In format 2, degrees and minutes are whole numbers and seconds may be
		// fractional.
		if (positionFormat == 0) {
			degTextEdit.setKeyListener(floatListener);
		} else {
			degTextEdit.setKeyListener(intListener);
		}

		EditText minTextEdit = (EditText) layout.findViewById(R.id.min);
		if (positionFormat == 1) {
			minTextEdit.setKeyListener(floatListener);
		} else {
			minTextEdit.setKeyListener(intListener);
		}

		EditText secTextEdit = (EditText) layout.findViewById(R.id.sec);
		secTextEdit.setKeyListener(floatListener);
	}

	/**
	 * lonLat is 0 for latitude and 1 for longitude. It also picks the row of the formatted
	 * strings, where index 0 holds the hemisphere letter, 1 degrees, 2 minutes and 3 seconds.
	 */
	private void updateViews(int lonLat) {
		boolean isLong;
		if (lonLat == 1) {
			isLong = true;
		} else {
			isLong = false;
		}
		View layout = findViewById(isLong ? R.id.longitude_entry
				: R.id.latitude_entry);
		String[][] posStrings = GeodeticUtil.formatGeodeticCoordinate(position,
				positionFormat, datum);

		ToggleButton dirButton = (ToggleButton) layout
				.findViewById(R.id.direction_button);
		dirButton.setChecked(posStrings[lonLat][0].equals(isLong ? "E" : "N"));

		EditText degTextEdit = (EditText) layout.findViewById(R.id.deg);

		EditText minTextEdit = (EditText) layout.findViewById(R.id.min);
		EditText secTextEdit = (EditText) layout.findViewById(R.id.sec);

		// Both fields are made visible first, so switching from format 0 to format 2 shows them
		// again before each format hides what it does not use.
		minTextEdit.setVisibility(View.VISIBLE);
		secTextEdit.setVisibility(View.VISIBLE);

		degTextEdit.setText(posStrings[lonLat][1]);
		switch (positionFormat) {
		case 0:
			minTextEdit.setVisibility(View.GONE);
			secTextEdit.setVisibility(View.GONE);
			break;
		case 1:
			minTextEdit.setText(posStrings[lonLat][2]);
			secTextEdit.setVisibility(View.GONE);
			break;
		case 2:
			minTextEdit.setText(posStrings[lonLat][2]);
			secTextEdit.setText(posStrings[lonLat][3]);
			break;
		}
		setupViewListeners(false, floatListener, intListener);
		setupViewListeners(true, floatListener, intListener);
	}

	private void updateUTMViews() {
		String[][] posStrings = GeodeticUtil.formatGeodeticCoordinate(position,
				positionFormat, datum);
		// For UTM only row 0 is used: index 2 holds the zone, 1 the easting and 0 the northing.
		gridZoneTextEdit.setText(posStrings[0][2]);
		eastingTextEdit.setText(posStrings[0][1]);
		northingTextEdit.setText(posStrings[0][0]);
	}

}
