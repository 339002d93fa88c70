/*
 * Lets the user pick a delivery day and a half-hour time slot, then returns the choice to the
 * caller as a "StartDate" extra. onCreate reads the order setup from the "myJson" JSON extra,
 * limits the calendar by the minimum and maximum order days, and turns the delivery rule
 * definitions into one flag per weekday. Each date change first runs updateDayAvailability, which
 * calls configureTimeRange to set the slider's half-hour bounds min and max, and then runs
 * applyTodayTimeSlot. For the current day, applyTodayTimeSlot moves the slider past the minimum
 * order period, so it must run second because it reads those bounds. The proceed button turns the
 * slider position back into a time string.
 */
package com.torremex.www.kasih.ordering;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;

import com.torremex.www.kasih.R;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.Colors;
import com.torremex.www.kasih.utils.AppUtils;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeActivity extends AppCompatActivity implements OnMonthChangedListener, OnDateSelectedListener {
    private Toolbar toolbar;
    private ImageView basket;
    private com.balysv.materialmenu.MaterialMenuDrawable materialMenu;
    private MaterialCalendarView mcv;
    private static final DateFormat FORMATTER = SimpleDateFormat.getDateInstance();
    /**
     * Number of half hours per slider tick; at 1, each tick is one half hour. configureTimeRange
     * divides the slot count by it, and the listeners multiply the progress by it.
     */
    int step = 1;
    /**
     * Half-hour indexes since midnight of the selected day's last and first slots, set by
     * configureTimeRange. The slider's progress is always an offset from min.
     */
    int max = 0;
    int min = 0;
    /**
     * Earliest half-hour index the user may pick today, set by applyTodayTimeSlot. While isToday
     * is true, the slider listener snaps back to it.
     */
    int progerssTime = 0;
    boolean isToday = true;
    private TextView StartText, EndText, SelectedText, timeToSkip;
    private Button proceedButton;

    private SeekBar seekBar;
    private RelativeLayout NotAvailableLayout;
    int hour;
    private OrderSetupItems setupModel;
    /**
     * One delivery flag per weekday, set in onCreate from definitions whose dayId follows
     * Calendar.DAY_OF_WEEK numbering: 1 for Sunday through 7 for Saturday.
     */
    private boolean Saturday, Sunday, Monday, Tuesday, Wednesday, Thursday, Friday;
    /**
     * Opening hour and minute of the configured day exactly as written in its rule, before min
     * applies its half-hour rounding.
     */
    private int minHouresMaqlobaREQ, minMinutesMaqlobaREQ;
    private LinearLayout TimeLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later step reads setupModel, so it is parsed before any view or calendar is
        // configured.
        setupModel = new Gson().fromJson(getIntent().getStringExtra("myJson"), OrderSetupItems.class);

        // initViews calls setContentView, so it must run before setListeners and before anything
        // that touches a view.
        initViews();
        setListeners();
        mcv.setOnDateChangedListener(this);
        mcv.setOnMonthChangedListener(this);


        mcv.setDynamicHeightEnabled(true);

        // The first selectable date is today plus the minimum day offset; with an offset of 2 on
        // the 10th, the calendar starts on the 12th.
        Calendar instance = Calendar.getInstance();
        instance.add(Calendar.DAY_OF_MONTH, setupModel.getDeliveryRuleModel().getMinimumDayToOrder());

        final Date firstDate = instance.getTime();

        Calendar instance1 = Calendar.getInstance();
        // The last selectable date adds the maximum days on top of the minimum: minimum 2 and
        // maximum 5 on the 10th give the 17th.
        instance1.add(Calendar.DAY_OF_MONTH, setupModel.getDeliveryRuleModel().getMinimumDayToOrder()+setupModel.getDeliveryRuleModel().getMaximumDayToOrder());

        final Date secondDate = instance1.getTime();

        MaterialCalendarView.StateBuilder stateBuilder = mcv.state().edit();
        stateBuilder.setFirstDayOfWeek(Calendar.FRIDAY);
        stateBuilder.setMinimumDate(firstDate);
        stateBuilder.setMaximumDate(secondDate);
        stateBuilder.setCalendarDisplayMode(com.prolificinteractive.materialcalendarview.CalendarMode.MONTHS);
        stateBuilder.commit();

        // The first selectable date is preselected and then handled explicitly below, just as if
        // the user had picked it.
        mcv.setSelected(true);
        mcv.setSelectedDate(firstDate);


        Calendar now = Calendar.getInstance();
        now.setTime(firstDate);

        // Only definitions with getCanDeliver true set a flag. Days with no definition, or with a
        // dayId outside 1 to 7, stay false, and a day listed twice is enabled if any of its
        // entries allows delivery.
        if (setupModel!=null && setupModel.getDeliveryRuleModel().getDeliveryRuleDefinitionsModel()!=null){

            for (int i = 0 ; i<setupModel.getDeliveryRuleModel().getDeliveryRuleDefinitionsModel().size() ; i++){
                if (setupModel.getDeliveryRuleModel().getDeliveryRuleDefinitionsModel().get(i).getDayId()==1&&
                        setupModel.getDeliveryRuleModel().getDeliveryRuleDefinitionsModel().get(i).getCanDeliver()){
                    Sunday = true;
                }else if (setupModel.getDeliveryRuleModel().getDeliveryRuleDefinitionsModel().get(i).getDayId()==2&&
                        setupModel.getDeliveryRuleModel().getDeliveryRuleDefinitionsModel().get(i).getCanDeliver()){
                    Monday = true;
                }else if (setupModel.getDeliveryRuleModel().getDeliveryRuleDefinitionsModel().get(i).getDayId()==3&&
                        setupModel.getDeliveryRuleModel().getDeliveryRuleDefinitionsModel().get(i).getCanDeliver()){
                    Tuesday = true;
                }else if (setupModel.getDeliveryRuleModel().getDeliveryRuleDefinitionsModel().get(i).getDayId()==4&&
                        setupModel.getDeliveryRuleModel().getDeliveryRuleDefinitionsModel().get(i).getCanDeliver()){
                    Wednesday = true;
                }else if (setupModel.getDeliveryRuleModel().getDeliveryRuleDefinitionsModel().get(i).getDayId()==5&&
                        setupModel.getDeliveryRuleModel().getDeliveryRuleDefinitionsModel().get(i).getCanDeliver()){
                    Thursday = true;
                }else if (setupModel.getDeliveryRuleModel().getDeliveryRuleDefinitionsModel().get(i).getDayId()==6&&
                        setupModel.getDeliveryRuleModel().getDeliveryRuleDefinitionsModel().get(i).getCanDeliver()){
                    Friday = true;
                }else if (setupModel.getDeliveryRuleModel().getDeliveryRuleDefinitionsModel().get(i).getDayId()==7&&
                        setupModel.getDeliveryRuleModel().getDeliveryRuleDefinitionsModel().get(i).getCanDeliver()){
                    Saturday = true;
                }
            }
        }

        // Must come before applyTodayTimeSlot, because it sets min, max and the opening time that
        // the slot calculation compares against.
        updateDayAvailability(now.get(Calendar.DAY_OF_WEEK));

        // Passes the first date's day of month. applyTodayTimeSlot treats it as today only when
        // the selection is also today's date, which at this point happens only with a minimum day
        // offset of 0.
        applyTodayTimeSlot(now.get(Calendar.DAY_OF_MONTH));


    }

    // For today, moves the slider to the earliest slot that respects the minimum order period.
    private boolean applyTodayTimeSlot(int today){
        // The day-of-month test alone would also match the same day number in another month, so
        // the full selected date is compared as well.
        if (Calendar.getInstance().get(Calendar.DATE)==today && CalendarDay.today().equals(mcv.getSelectedDate())){
            isToday = true;
            Calendar c = Calendar.getInstance();
            hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            // Before opening time, the start goes after the opening hour: (opening hour + 1) * 2,
            // plus one slot if the opening minute is over 0 and another if it is over 30. An
            // opening of 09:15 gives 20 + 1 = 21, which is 10:30.
            if (hour < minHouresMaqlobaREQ){
                progerssTime = minHouresMaqlobaREQ;
                progerssTime++;
                progerssTime = progerssTime * 2;
                if (minMinutesMaqlobaREQ > 0){
                    progerssTime++;
                }
                if (minMinutesMaqlobaREQ > 30){
                    progerssTime++;
                }
                // Never earlier than now plus the minimum order period, counted as after opening below.
                int periodTime = (hour + setupModel.getMinimumPeriodToOrder() / 60) * 2 + 1 + (minute >= 30 ? 1 : 0);
                // At 08:40 with a 180-minute period and a 09:00 opening: periodTime = (8 + 3) * 2
                // + 1 + 1 = 24 (12:00). That beats the opening-based 20, so 24 is used.
                if (progerssTime < periodTime){
                    progerssTime = periodTime;
                }
            }else {
                // When already open, the start is now plus the whole hours of the period, rounded
                // up to the next half-hour slot. At 14:40 with 60 minutes: (14 + 1) * 2 + 1 + 1 =
                // 32, which is 16:00. Minutes of the period beyond whole hours are dropped by the
                // integer division.
                progerssTime = hour + setupModel.getMinimumPeriodToOrder() / 60;
                progerssTime = progerssTime * 2;
                progerssTime = progerssTime + 1;
                if (minute >= 30){
                    progerssTime++;
                }
            }
            // A start past the closing slot leaves no time today, so the day is shown as
            // unavailable; the proceed button then refuses to continue.
            if (progerssTime > max){
                TimeLayout.setVisibility(View.GONE);
                NotAvailableLayout.setVisibility(View.VISIBLE);
            }else{
                // Progress is an offset from min. setProgress also runs the slider listener, which
                // redraws the label when the position changes.
                seekBar.setProgress(progerssTime-min);
            }

            timeToSkip.setVisibility(View.VISIBLE);
            // The hint shows the period in whole hours, so 90 minutes shows as 1.
            timeToSkip.setText(getResources().getString(R.string.NearestTime_st, setupModel.getMinimumPeriodToOrder()/60));
            return true;
        }else{
            // Any other date starts at the first slot and has no lower limit.
            isToday = false;
            seekBar.setProgress(0);
            timeToSkip.setVisibility(View.GONE);
            return false;
        }
    }

    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        try{
            // The Calendar's locale comes from the cached language code. DAY_OF_WEEK still numbers
            // 1 for Sunday through 7 for Saturday, which matches the weekday flags.
            Calendar calendar = Calendar.getInstance(new Locale(AppState.cachedPhone));
            date.copyTo(calendar);
            updateDayAvailability(calendar.get(Calendar.DAY_OF_WEEK));
            applyTodayTimeSlot(date.getDay());
        }catch (NullPointerException e){

        }

    }

    /**
     * Shows the slider and loads that day's hours when the day's flag is set; otherwise it shows
     * the not-available panel. Values outside 1 to 7 change nothing. While the panel is shown,
     * min, max and the opening time keep the values of the last available day that was configured.
     */
    private void updateDayAvailability(int dayOfWeek){
        if (dayOfWeek==7){
            if (Saturday){
                TimeLayout.setVisibility(View.VISIBLE);
                NotAvailableLayout.setVisibility(View.GONE);
                configureTimeRange(7);
            }else {
                TimeLayout.setVisibility(View.GONE);
                NotAvailableLayout.setVisibility(View.VISIBLE);
            }

        }

        if (dayOfWeek==1){
            if (Sunday){
                TimeLayout.setVisibility(View.VISIBLE);
                NotAvailableLayout.setVisibility(View.GONE);
                configureTimeRange(1);
            }else {
                TimeLayout.setVisibility(View.GONE);
                NotAvailableLayout.setVisibility(View.VISIBLE);
            }

        }

        if (dayOfWeek==2){
            if (Monday){
                TimeLayout.setVisibility(View.VISIBLE);
                NotAvailableLayout.setVisibility(View.GONE);
                configureTimeRange(2);
            }else {
                TimeLayout.setVisibility(View.GONE);
                NotAvailableLayout.setVisibility(View.VISIBLE);
            }

        }
        if (dayOfWeek==3){
            if (Tuesday){
                TimeLayout.setVisibility(View.VISIBLE);
                NotAvailableLayout.setVisibility(View.GONE);
                configureTimeRange(3);
            }else {
                TimeLayout.setVisibility(View.GONE);
                NotAvailableLayout.setVisibility(View.VISIBLE);
            }

        }
        if (dayOfWeek==4){
            if (Wednesday){
                TimeLayout.setVisibility(View.VISIBLE);
                NotAvailableLayout.setVisibility(View.GONE);
                configureTimeRange(4);
            }else {
                TimeLayout.setVisibility(View.GONE);
                NotAvailableLayout.setVisibility(View.VISIBLE);
            }
        }
        if (dayOfWeek==5){
            if (Thursday){
                TimeLayout.setVisibility(View.VISIBLE);
                NotAvailableLayout.setVisibility(View.GONE);
                configureTimeRange(5);
            }else {
                TimeLayout.setVisibility(View.GONE);
                NotAvailableLayout.setVisibility(View.VISIBLE);
            }
        }
        if (dayOfWeek==6){
            if (Friday){
                TimeLayout.setVisibility(View.VISIBLE);
                NotAvailableLayout.setVisibility(View.GONE);
                configureTimeRange(6);
            }else {
                TimeLayout.setVisibility(View.GONE);
                NotAvailableLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {

    }

    // Slider positions are half-hour steps: min and max are in half hours since midnight.
    private void configureTimeRange(int dayOfWeek){
        // If no definition has this dayId, index stays 0 and the first definition's hours are
        // used.
        int index = 0;
        for (int i = 0 ; i < setupModel.getDeliveryRuleModel().getDeliveryRuleDefinitionsModel().size() ; i++){
            if (setupModel.getDeliveryRuleModel().getDeliveryRuleDefinitionsModel().get(i).getDayId()==dayOfWeek){
                index = i;
                break;
            }
        }

        // Times are read by position as "HH:MM" with two-digit fields; anything after the fifth
        // character, such as seconds, is dropped.
        String timeArrayStart = setupModel.getDeliveryRuleModel().getDeliveryRuleDefinitionsModel().get(index).getDeliveryFromTime();
        int startMinute = Integer.parseInt(timeArrayStart.substring(3,5));
        timeArrayStart = timeArrayStart.substring(0,5);

        String timeArrayEnd = setupModel.getDeliveryRuleModel().getDeliveryRuleDefinitionsModel().get(index).getDeliveryToTime();
        int endMinute = Integer.parseInt(timeArrayEnd.substring(3,5));
        timeArrayEnd = timeArrayEnd.substring(0,5);

        min = Integer.parseInt(timeArrayStart.substring(0,2));
        minHouresMaqlobaREQ = Integer.parseInt(timeArrayStart.substring(0,2));
        minMinutesMaqlobaREQ = Integer.parseInt(timeArrayStart.substring(3,5));
        max = Integer.parseInt(timeArrayEnd.substring(0,2));
        // A start minute of 30 or more moves the first slot to the next full hour. 09:30 gives 10,
        // then 20 after doubling (10:00), while 09:15 gives slot 18 (09:00).
        if (startMinute >= 30){
            min++;
        }

        // An end hour earlier than the start hour is treated as running to midnight: max becomes
        // 24 and the label shows 23:59. The end minute was already parsed from the original
        // string, so it can still add a slot below.
        if (max <min){
            max = 24;
            timeArrayEnd = "23:59";
        }

        // Reset for each configured day; applyTodayTimeSlot overwrites it whenever the selected
        // date is today.
        progerssTime = setupModel.getMinimumPeriodToOrder() / 60;

        // Hours become half-hour slots here: 08:00 to 22:30 gives min 16 and max 45, so the slider
        // has 29 steps.
        min = min * 2;
        max = max * 2;
        if (endMinute>=30){
            max++;
        }

        // Hours from 12 up are shown on a 12-hour clock, 12 as 12 and 13 as 1. Arabic gets localized
        // digits and its own suffix.
        if(Integer.parseInt(timeArrayStart.substring(0,2))>=12){
            if(AppState.cachedPhone.equals("ar"))
                StartText.setText(AppUtils.localizeDigits((Integer.parseInt(timeArrayStart.substring(0,2))+11)%12+1+timeArrayStart.substring(2,5))+"م");
            else
                StartText.setText((Integer.parseInt(timeArrayStart.substring(0,2))+11)%12+1+timeArrayStart.substring(2,5)+ " PM");
        }else{
            if(AppState.cachedPhone.equals("ar"))
                StartText.setText(AppUtils.localizeDigits(timeArrayStart.substring(0,5))+"ص");
            else
                StartText.setText(timeArrayStart.substring(0,5)+ " AM");
        }
        // The end label is split at 12 the same way, so 23:59 reads as 11:59 PM and 12:30 as 12:30
        // PM.
        if(Integer.parseInt(timeArrayEnd.substring(0,2))<12){
            if(AppState.cachedPhone.equals("ar"))
                EndText.setText(AppUtils.localizeDigits(timeArrayEnd.substring(0,5))+"ص");
            else
                EndText.setText(timeArrayEnd.substring(0,5)+ " AM");
        }else
        if(AppState.cachedPhone.equals("ar"))
            EndText.setText(AppUtils.localizeDigits((Integer.parseInt(timeArrayEnd.substring(0,2))+11)%12+1+timeArrayEnd.substring(2,5))+"م");
        else
            EndText.setText((Integer.parseInt(timeArrayEnd.substring(0,2))+11)%12+1+timeArrayEnd.substring(2,5)+ " PM");

        // Progress therefore runs from 0 at min to max - min at max.
        seekBar.setMax((max-min) / step);

    }

    /**
     * Inflates the layout, binds the views that every other method uses, and turns the toolbar
     * icon into a back arrow.
     */
    private void initViews() {
        setContentView(R.layout.activity_date_time);
        toolbar = findViewById(R.id.toolbar);
        basket = findViewById(R.id.basket);
        mcv = findViewById(R.id.calendarView);
        StartText = findViewById(R.id.StartText);
        EndText = findViewById(R.id.EndText);
        SelectedText = findViewById(R.id.SelectedText);
        seekBar = findViewById(R.id.seekBar);
        timeToSkip = findViewById(R.id.timeToSkip);
        proceedButton = findViewById(R.id.proceedButton);
        NotAvailableLayout = findViewById(R.id.NotAvailableLayout);
        TimeLayout = findViewById(R.id.TimeLayout);

        materialMenu = new com.balysv.materialmenu.MaterialMenuDrawable(this, Colors.primaryBlue, com.balysv.materialmenu.MaterialMenuDrawable.Stroke.THIN);
        materialMenu.setIconState(com.balysv.materialmenu.MaterialMenuDrawable.IconState.ARROW);

        // Only "ar" and "en" change the arrow's direction; any other code, or null, leaves the
        // drawable's default.
        if (AppState.cachedPhone != null) {
            if (AppState.cachedPhone.equals("ar")) {
                materialMenu.setRTLEnabled(true);
            } else if (AppState.cachedPhone.equals("en")) {
                materialMenu.setRTLEnabled(false);
            }
        }

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(materialMenu);

        getSupportActionBar().setTitle(getResources().getString(R.string.SelectDateTime_st));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back cancels, so the caller receives RESULT_CANCELED and no StartDate.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        basket.setVisibility(View.GONE);

    }

    private void setListeners() {
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Half-hour index since midnight of the chosen slot; min 16 with progress 3 gives
                // 19, which is 09:30.
                int SeekBarValue = min + (seekBar.getProgress()*step);

                // An unavailable day, or a today with no slot left, returns nothing and keeps the
                // screen open.
                if (NotAvailableLayout.getVisibility()==View.VISIBLE){
                    AppUtils.showMessage(DateTimeActivity.this,getResources().getString(R.string.SelectDateTime_st));
                }else {
                    Intent returnIntent = new Intent();

                    CalendarDay selected = mcv.getSelectedDate();

                    // Builds "HH:MM" from the index: 19 gives "09:30" and 27 gives "13:30".
                    boolean needsLeadingZero = SeekBarValue/2 <10 ;
                    String testTimeString = SeekBarValue%2 ==0? SeekBarValue/2+":00":SeekBarValue/2+":30";
                    if (needsLeadingZero) testTimeString = "0"+testTimeString;

                    // Slot 48 would read 24:00, so the last minute of the day is sent instead.
                    if (testTimeString.equals("24:00")){
                        testTimeString = "23:59";
                    }

                    int boxDay = selected.getDay();
                    String boxDayString;
                    // Only the day is zero-padded, so 5 becomes "05"; the month, getMonth() + 1,
                    // is written with as many digits as it has.
                    if (boxDay < 10){
                        boxDayString = "0"+boxDay;
                    }else {
                        boxDayString = boxDay+"";
                    }

                    // The result has the form year-month-ddTHH:MM and is sent under "StartDate"
                    // with RESULT_OK.
                    String dateStart = selected.getYear()+"-"+(selected.getMonth()+1)+"-"+boxDayString+"T"+testTimeString;
                    returnIntent.putExtra("StartDate", dateStart);
                    setResult(RESULT_OK,returnIntent);
                    finish();
                }

            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same half-hour index as the proceed button; values of 24 and up are noon or
                // later.
                int SeekBarValue = min + (progress*step);
                if (SeekBarValue >=24 ){
                    // From here the value counts half hours since noon. The hour (v / 2 + 11) % 12
                    // + 1 maps 0 to 12, so index 24 shows 12:00 PM, 25 shows 12:30 PM and 26 shows
                    // 1:00 PM.
                    SeekBarValue = SeekBarValue-24;
                    if(SeekBarValue%2==0){
                        if (AppState.cachedPhone.equals("ar")) {
                            // Index 48 (midnight) shows as 11:59, matching the 23:59 that the
                            // proceed button sends.
                            if (SeekBarValue == 24){
                                SelectedText.setText(AppUtils.localizeDigits("11:59م"));
                            }else {
                                SelectedText.setText(AppUtils.localizeDigits((SeekBarValue/2+11)%12+1 + ":00"+ "م"));
                            }
                        }else {
                            if (SeekBarValue == 24){
                                SelectedText.setText("11:59"+ " PM");
                            }else {
                                SelectedText.setText((SeekBarValue/2+11)%12+1+":00"+ " PM");
                            }

                        }

                    }else{
                        if (AppState.cachedPhone.equals("ar")) {
                            SelectedText.setText(AppUtils.localizeDigits((SeekBarValue/2+11)%12+1+":30"+ "م"));
                        }else {
                            SelectedText.setText((SeekBarValue/2+11)%12+1+":30"+ " PM");
                        }

                    }
                }else{
                    // Morning times get no leading zero and no 12-hour mapping: 19 shows 9:30 AM
                    // and 0 shows 0:00 AM.
                    if(SeekBarValue%2==0){
                        if (AppState.cachedPhone.equals("ar")) {
                            SelectedText.setText(AppUtils.localizeDigits(SeekBarValue/2+":00"+ "ص"));
                        }else {
                            SelectedText.setText(SeekBarValue/2+":00"+ " AM");
                        }

                    }else{
                        if (AppState.cachedPhone.equals("ar")) {
                            SelectedText.setText(AppUtils.localizeDigits(SeekBarValue/2+":30"+ "ص"));
                        }else {
                            SelectedText.setText(SeekBarValue/2+":30"+ " AM");
                        }

                    }
                }
                // Today, slots earlier than the nearest allowed time cannot be picked.
                if(isToday){
                    // Snapping back calls this listener again at the allowed position; there the
                    // check passes and the label is redrawn.
                    if((progress+min) < (progerssTime)){
                        seekBar.setProgress(progerssTime-min);

                    }
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }
}
