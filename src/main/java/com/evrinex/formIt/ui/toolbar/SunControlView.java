/*
 * Builds the sun settings panel of a toolbar from a layout and keeps its date, time and shadow
 * controls in step with the sun data held by FormItCore. Each control reads its starting value
 * from the active sun data, writes user changes as runnables queued on the FireflyEventQueuer, and
 * sends display updates that follow native calls back through the activity's runOnUiThread. A
 * release of either slider and each confirmed dialog also queue nativeOnLigthSettingsChangesEnded
 * after the value change. The shadows switch enables or disables all four date and time controls,
 * and the solar analysis button forwards its clicks to an optional listener.
 */
package com.evrinex.formIt.ui.toolbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TimePicker;

import com.evrinex.formIt.R;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.core.nativeStructs.Entitlement;
import com.evrinex.formIt.core.nativeStructs.SimpleDateData;
import com.evrinex.formIt.core.nativeStructs.SunRiseAndSet;
import com.evrinex.formIt.core.nativeStructs.SunSaveData;
import com.evrinex.formIt.util.FireflyEventQueuer;
import com.evrinex.formIt.util.Logger;
import com.evrinex.formIt.util.Time;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class SunControlView extends LinearLayout {

	/**
	 * These four controls are enabled and disabled together by setControlsEnabled, following the
	 * shadows switch.
	 */
	private final Button dateButton;
	private final SeekBar daysSlider;
	private final Button timeButton;
	private final SeekBar timeSlider;
	
	/**
	 * May be null; the solar analysis click is then ignored.
	 */
	private ISunControllerViewClickListener viewClickListener;

	private final Button solarProButton;
	private CompoundButton shadowsSwitch;

	/**
	 *	Provides functionality for a UI to display the current date and time as well as sun light settings to the user,
	 *	and let the user adjust the displayed settings, thus changing the sun's position in the scene.
	 *
	 *	@param context The activity context for creation of the control.
	 *	@param queuer The FireflyEventQueuer on which event functionality will be queued on.
	 *	@param threadDispatcher The threadDispatcher that will be used to run operations on the UI thread.
	 */
	public SunControlView(final Context context, final FireflyEventQueuer queuer, final Activity threadDispatcher) {
		super(context);
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// With attachToRoot true the inflater returns this view itself, so the findViewById calls
		// below search the inflated children.
		View v = LayoutInflater.from(context).inflate(R.layout.toolbar_suncontrol, this, true);
				
		shadowsSwitch = (CompoundButton)v.findViewById(R.id.toolbar_suncontrol_shadowstoggle);
		
		dateButton = (Button) v.findViewById(R.id.toolbar_suncontrol_date);
		daysSlider = (SeekBar) v.findViewById(R.id.toolbar_suncontrol_dayslider);
		// The date and time setups read the active sun data from FormItCore at construction, so
		// the controls open on the native values.
		setupDateComponents(context, dateButton, daysSlider, queuer, threadDispatcher);

		timeButton = (Button) v.findViewById(R.id.toolbar_suncontrol_time);
		timeSlider = (SeekBar) v.findViewById(R.id.toolbar_suncontrol_timeslider);
		setupTimeComponents(context, timeButton, timeSlider, queuer, threadDispatcher);

		solarProButton = (Button) v.findViewById(R.id.solaranalysis_btn);
		
		solarProButton.setOnClickListener(new OnClickListener() {
			
			@Override
            public void onClick(View clickedView) {
				if( viewClickListener != null ) {
					viewClickListener.onSolarViewClick(clickedView);
				}	
            }
		});
		
		// Sets the solar button icon once here; call updateUI again when the subscription state
		// may have changed.
		updateUI();
	
		// Comes after the date and time setup because setControlsEnabled writes to all four
		// control fields, which must already be assigned.
		setupShadowsSwitch(shadowsSwitch, queuer);
	}
	
	/**
	 * Masks the size bits of screenLayout, so large and extra-large screens count as tablets and
	 * small or normal ones do not.
	 */
	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 *	Provides functionality to handle a switch to turn shadows on/off.
	 */
	protected void setupShadowsSwitch(final CompoundButton shadowsSwitch,final FireflyEventQueuer queuer) {
		final boolean initialState = FormItCore.inst().nativeGetShadowsActive();
		// The state is applied before the listener is attached, so restoring it does not queue a
		// write back to native code.
		shadowsSwitch.setChecked(initialState);
		setControlsEnabled(initialState);

		shadowsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	final boolean isChecked) {
				// The controls change at once on the UI thread, while the native shadow flag is
				// set later from the event queue.
				setControlsEnabled(isChecked);				
				queuer.queueEvent(new Runnable() {
					@Override public void run() {
						FormItCore.inst().nativeSetShadowsActive(isChecked);
					}});
			}
		});
	}

	/**
	 *	Enables/disables the the individual date/time controls in this view based on the <code>isEnabled</code> variable.
	 */
	private void setControlsEnabled(boolean isEnabled) {
		dateButton.setEnabled(isEnabled);
		daysSlider.setEnabled(isEnabled);
		timeButton.setEnabled(isEnabled);
		timeSlider.setEnabled(isEnabled);
	}

	/**
	 *	Provides functionality to handle a button/slider combination to adjust the date of day of the year in use.
	 */
	protected void setupDateComponents(final Context context, final Button dateButton, final SeekBar daysSlider,final FireflyEventQueuer queuer,final Activity threadDispatcher) {
		SunSaveData sundata = FormItCore.inst().nativeGetActiveSunSaveData();
		// Native months are 1-based and Time.formatDate is given a 0-based month, as with
		// DatePicker, so a stored month of 3 is passed as 2.
		dateButton.setText(Time.formatDate(sundata.mSunLocationYear, sundata.mSunLocationMonth - 1, sundata.mSunLocationDay));
		
		dateButton.setOnClickListener(new OnClickListener() { // Date button clicked
			@Override
			public void onClick(View v) {
				// Read again on each click so the dialog opens on the date last set, including
				// changes from the slider.
				SunSaveData sundata = FormItCore.inst().nativeGetActiveSunSaveData();
				final int year = sundata.mSunLocationYear;
				final int month = sundata.mSunLocationMonth - 1;
				final int day = sundata.mSunLocationDay;
							
				LayoutInflater inflater = LayoutInflater.from(context);
				
				View view = inflater.inflate(R.layout.dialog_date_picker, null);
				final DatePicker datePicker = (DatePicker)view.findViewById(R.id.date_picker); 
								
				// Hide the year and calendar parts of the picker through its private fields
				try {
					// getDeclaredFields only lists fields of the picker's own runtime class; if no
					// field has one of these names, nothing is hidden and the full picker is
					// shown.
					Field[] f     =   datePicker.getClass().getDeclaredFields();
					
					for (Field field : f)
				    {
					    if (field.getName().equals("mYearSpinnerInput") || field.getName().equals("mYearSpinner")
					    	|| field.getName().equals("mCalendarView"))
					    {
					    	field.setAccessible(true);
					    	Object yearPicker = new Object();
					    	yearPicker = (View)field.get(datePicker);
					    	((View)yearPicker).setVisibility(View.GONE);
					    }
				    }
				} 
				catch (SecurityException e) {
					// A reflection failure is only logged, and the dialog still opens with
					// whatever parts could not be hidden.
					Log.d("ERROR", e.getMessage()); 
				} catch (IllegalArgumentException e) {
					Log.d("ERROR", e.getMessage()); 
				} catch (IllegalAccessException e) {
					Log.d("ERROR", e.getMessage()); 
				}
				
			
				// Each of the four shortcut buttons asks native code for its event in the year the
				// picker currently shows, then moves the picker there, turning the 1-based native
				// month into the picker's 0-based month.
				Button marchEqButton = (Button)view.findViewById(R.id.march_equinox);
				marchEqButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int year = datePicker.getYear();
						SimpleDateData data = FormItCore.inst().nativeGetMarchEquinox(year);
						datePicker.init(year, data.mMonth - 1, data.mDay, null);
					}
				});
				
				Button septEqButton = (Button)view.findViewById(R.id.sept_equinox);
				septEqButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int year = datePicker.getYear();
						SimpleDateData data = FormItCore.inst().nativeGetSeptemberEquinox(year);
						datePicker.init(year, data.mMonth - 1, data.mDay, null);	
					}
				});
				
				Button juneSolstButton = (Button)view.findViewById(R.id.june_solstice);
				juneSolstButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int year = datePicker.getYear();
						SimpleDateData data = FormItCore.inst().nativeGetJuneSolstice(year);
						datePicker.init(year, data.mMonth - 1, data.mDay, null);	
					}
				});
				
				Button decSolstButton = (Button)view.findViewById(R.id.dec_solstice);
				decSolstButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int year = datePicker.getYear();
						SimpleDateData data = FormItCore.inst().nativeGetDecemberSolstice(year);
						datePicker.init(year, data.mMonth - 1, data.mDay, null);
					}
				});
				
				
				AlertDialog.Builder b = new AlertDialog.Builder(context);
				b.setView(view);
							
				// Passing a null listener means the picker reports no changes; the date is only
				// read back when Set is pressed.
				datePicker.init(year, month, day, null);
		
				b.setPositiveButton(R.string.label_set, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {			
						
								
						// DatePicker months are 0-based, so a picked June gives 5 here and 6 as
						// setMonth for native code.
						final int year = datePicker.getYear();
						final int month = datePicker.getMonth();
						final int day = datePicker.getDayOfMonth();

						String str = Time.formatDate(year, month, day).toString();
						// The button text changes at once, before the queued native call has run.
						dateButton.setText(str);						
						Logger.debug(String.format("%s <- %d/%d/%d", str, year, month + 1, day));
						final int setYear = year;
						final int setMonth = month + 1;
						final int setDay = day;
						queuer.queueEvent(new Runnable() {
							@Override public void run() {
								// The date is set and the change is marked ended in one runnable,
								// so both happen in order on the queue.
								FormItCore.inst().nativeSetDate(setYear, setMonth, setDay, true);
								FormItCore.inst().nativeOnLigthSettingsChangesEnded();
								threadDispatcher.runOnUiThread(new Runnable() {
								
									@Override
									public void run(){
									int progress = Time.dayNumber(setYear, setMonth - 1, setDay) - 1;
									// Moving the slider fires its change listener, which queues
									// one more nativeSetDate for the same day of the active year
									// and sets the button text from it.
									daysSlider.setProgress(progress);
								}
							});	
								
						}});
					}
				});
				// A null listener lets Cancel just close the dialog with nothing changed.
				b.setNegativeButton(R.string.cancel, null);
				b.setTitle(R.string.title_date_settings);
				
				b.show();
			}
		});

		// Days slider
		daysSlider.setMax(365);
		// Progress is the day number minus one, and it is set before the listener is attached, so
		// no date is queued during setup.
		daysSlider.setProgress(Time.dayNumber(sundata.mSunLocationYear, sundata.mSunLocationMonth - 1, sundata.mSunLocationDay) - 1);
		daysSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, final int addDay, boolean fromUser) {
				queuer.queueEvent(new Runnable() {
					@Override public void run() {
						SunSaveData sundata = FormItCore.inst().nativeGetActiveSunSaveData();
						// The year comes from the active sun data, so the slider moves only within
						// the current year. In a 365-day year, progress 365 stays on 31 December.
						final GregorianCalendar cal = new GregorianCalendar(sundata.mSunLocationYear, 0, 1);					
						// Example: in a non-leap year the maximum day is 365, so the offset is
						// capped at 364; progress 59 gives 1 March and progress 365 gives 31
						// December.
						cal.add(Calendar.DAY_OF_YEAR, Math.min(addDay, cal.getActualMaximum(Calendar.DAY_OF_YEAR) - 1));
						int day = cal.get(Calendar.DAY_OF_MONTH);
						// Calendar months are 0-based, so one is added for native code.
						int month = cal.get(Calendar.MONTH) + 1;
						int year = cal.get(Calendar.YEAR);
						FormItCore.inst().nativeSetDate(year, month, day, true);
						// The calendar is only formatted after the native date is set, and the
						// text goes to the button through runOnUiThread.
						threadDispatcher.runOnUiThread(new Runnable() {
							
							@Override
							public void run(){
							DateFormat df = new DateFormat();
							Logger.debug(df.format(Time.dateFormat, cal).toString());
							dateButton.setText(df.format(Time.dateFormat, cal).toString());
						}
					});						
				}});
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {	}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The end of the change is reported once, on release, rather than on every
				// progress step.
				queuer.queueEvent(new Runnable() {
					@Override public void run() {
						FormItCore.inst().nativeOnLigthSettingsChangesEnded();
					}});
			}
			});
	}
	
	/**
	 * Maps a time linearly onto 0..timeSteps across tMin..tMax; with tMin 6, tMax 18 and 1440
	 * steps, time 12 gives progress 720.
	 */
	private double timeDoubleToProgress(double time, int timeSteps, double tMin, double tMax) {
		double range = tMax - tMin;
		return timeSteps * (time - tMin) / range;
	}
	
	/**
	 * Inverse of timeDoubleToProgress: with the same values, progress 720 gives (12 * 720 + 1440 *
	 * 6) / 1440 = 12.
	 */
	private double progressToTimeDouble(double progress, int timeSteps, double tMin, double tMax) {
		double range = tMax - tMin;
		return (range * progress + timeSteps * tMin) / timeSteps;
	}
	
	/**
	 *	Provide functionality to handle a button/slider combination to adjust the time of day in use.
	 */
	protected void setupTimeComponents(final Context context, final Button timeButton, final SeekBar timeSlider,
			final FireflyEventQueuer queuer, final Activity threadDispatcher) {
		// Sunrise and sunset are read once here, so every listener below keeps this window for the
		// life of the view.
		final SunRiseAndSet srs = FormItCore.inst().nativeGetSunRiseAndSet();
		final SunSaveData sundata = FormItCore.inst().nativeGetActiveSunSaveData();
		
		// Sunset may fall before sunrise when it wraps past midnight
		double tMax = srs.mSunSet;
		double tMin = srs.mSunRise;
		if (tMax < tMin) {
			// Example: sunrise 20 and sunset 4 give tMax 28 and a range of 8, keeping the window
			// continuous across midnight.
			tMax += 24.0;
		}
		double range = tMax - tMin;

		timeButton.setText(Time.formatHourMinutesAMPM(sundata));
		timeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final SunSaveData sundata = FormItCore.inst().nativeGetActiveSunSaveData();
				Time t = Time.fromDoubleTime(sundata.mSunLocationTime);
				
				LayoutInflater inflater = LayoutInflater.from(context);
				View view = inflater.inflate(R.layout.dialog_time_picker, null);
				final AlertDialog.Builder b = new AlertDialog.Builder(context);				
				b.setView(view);
				
				final TimePicker timePicker = (TimePicker)view.findViewById(R.id.timePicker);
				timePicker.setIs24HourView(true);
				timePicker.setCurrentHour(t.hour);
				timePicker.setCurrentMinute(t.minutes);
				
				final Switch dstSwitch = (Switch)view.findViewById(R.id.dst_switch);
				// Only the value 1 turns the switch on; any other value leaves it off.
				dstSwitch.setChecked(sundata.mDSTEnabled == 1 ? true : false);
				
				b.setPositiveButton(R.string.label_set, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {				
						final int hourOfDay = timePicker.getCurrentHour();
						final int minute = timePicker.getCurrentMinute();
						
						// The picked time is clamped into the sunrise to sunset window, so the
						// slider position computed below stays within 0..1440.
						final double setTime = Time.toDoubleTimeClamped(hourOfDay, minute, tMin, tMin + range);
						// Uses the same sunrise/sunset mapping as the slider listener, so progress
						// 0 is sunrise and 1440 is sunset. The slider's own queued time comes
						// first, so the exact time queued next is the one that stays.
						int seekpos = (int)timeDoubleToProgress(setTime, 1440, tMin, tMin + range);
						timeSlider.setProgress(seekpos);
						
						queuer.queueEvent(new Runnable() {
							@Override public void run() {
								FormItCore.inst().nativeSetTime(setTime, false);
								FormItCore.inst().nativeSetDST(dstSwitch.isChecked(), true);
								FormItCore.inst().nativeOnLigthSettingsChangesEnded();
								
							}});
						
						// Set after setProgress, whose listener wrote the rounded slider time, so
						// the button ends on the exact picked time.
						timeButton.setText(Time.formatHourMinutesAMPM(setTime));
						
					}
				});
				
				b.setNegativeButton(R.string.cancel, null);
				
				b.setTitle(R.string.title_time_settings);
				b.show();
				
			}
		});

		// Time slider
		timeSlider.setMax(1440);
		// The cast truncates toward zero, and the progress is set before the listener is attached,
		// so no time is queued at startup.
		timeSlider.setProgress((int)timeDoubleToProgress(sundata.mSunLocationTime, 1440, tMin, tMin + range));
		timeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Runs for user drags and for setProgress calls from the time dialog alike.
				final double setTime = progressToTimeDouble(progress, 1440, tMin, tMin + range);
					
					queuer.queueEvent(new Runnable() {
						@Override public void run() {
							FormItCore.inst().nativeSetTime(setTime, true);
						}});
					
				// The text is updated on the UI thread right away, without waiting for the queued
				// native call.
				timeButton.setText(Time.formatHourMinutesAMPM(setTime));
			}

		
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// As with the days slider, the end of the change is reported only when the drag is
				// released.
				queuer.queueEvent(new Runnable() {
					@Override public void run() {
						FormItCore.inst().nativeOnLigthSettingsChangesEnded();
					}});
			}
		});
	};
	
	/**
	 *	Gets the <code>ISunControllerViewClickListener</code> for this view.
	 */
	public ISunControllerViewClickListener getViewClickListener() {
		return viewClickListener;
	}

	/**
	 *	Sets the <code>ISunControllerViewClickListener</code> for this view, notified when the solar analysis button is clicked.
	 */
	public void setViewClickListener(ISunControllerViewClickListener viewClickListener) {
		// Passing null stops solar button clicks from being forwarded.
		this.viewClickListener = viewClickListener;
	}
	
	/**
	 *	Updates the solar analysis button icon depending on whether the user has a FormIt Pro subscription.
	 */
	public void updateUI() {
		// Picks the pro or non-pro icon for the solar analysis button each time it is called.
		if(solarProButton != null) {
			if(Entitlement.userHasFormItProSubscription()) {
				solarProButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.solaranalysis_pro_btn_selector,0, 0, 0);
			}
			else {
				solarProButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.solaranalysis_nonpro_btn_selector,0, 0, 0);
			}
		}
	}
}
