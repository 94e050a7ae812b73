package com.priratia.svwentrynaviapp.calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.MainActivity;
import com.priratia.svwentrynaviapp.calendar.newbuild.ReminderActivity;
import com.priratia.svwentrynaviapp.calendar.newbuild.RepeatActivity;
import com.priratia.svwentrynaviapp.calendar.newbuild.TimeActivity;
import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.model.PoiInfo;
import com.priratia.svwentrynaviapp.model.ReminderModel;
import com.priratia.svwentrynaviapp.poisendtocar.map.GeoLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void explore() {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CalendarActivity.class);
        CalendarActivity cal = Robolectric.buildActivity(CalendarActivity.class, intent).setup().get();
        cal.findViewById(R.id.btn_button_title_next).performClick();
        ShadowActivity.IntentForResult nb = shadowOf(cal).getNextStartedActivityForResult();
        CalendarNewBuildActivity build = Robolectric.buildActivity(CalendarNewBuildActivity.class, nb.intent).setup().get();
        // place
        build.findViewById(R.id.ll_scheduling_id).performClick();
        ShadowActivity.IntentForResult s = shadowOf(build).getNextStartedActivityForResult();
        System.out.println("search: " + s.intent);
        PoiInfo poi = new PoiInfo();
        poi.setName("Tiananmen"); poi.setAddress("Dongcheng"); poi.setLocation(new GeoLocation(39.9, 116.39));
        shadowOf(build).receiveResult(s.intent, 1, new Intent().putExtra("poiData", poi));
        // time
        build.findViewById(R.id.ll_scheduling_starttime).performClick();
        s = shadowOf(build).getNextStartedActivityForResult();
        TimeActivity time = Robolectric.buildActivity(TimeActivity.class, s.intent).setup().get();
        ((DatePicker) time.findViewById(R.id.dp_time_date)).updateDate(2030, 4, 6);
        time.findViewById(R.id.btn_button_title_next).performClick();
        System.out.println("time result " + shadowOf(time).getResultCode() + " " + shadowOf(time).getResultIntent().getStringExtra("starttime"));
        shadowOf(build).receiveResult(s.intent, shadowOf(time).getResultCode(), shadowOf(time).getResultIntent());
        // reminder
        build.findViewById(R.id.ll_scheduling_remind).performClick();
        s = shadowOf(build).getNextStartedActivityForResult();
        ReminderActivity rem = Robolectric.buildActivity(ReminderActivity.class, s.intent).setup().get();
        ListView lv = rem.findViewById(R.id.lv_scheduling_new);
        System.out.println("rem children " + lv.getChildCount());
        lv.getChildAt(6).findViewById(R.id.check_schedulingm).performClick();
        rem.findViewById(R.id.btn_button_title_next).performClick();
        shadowOf(build).receiveResult(s.intent, shadowOf(rem).getResultCode(), shadowOf(rem).getResultIntent());
        // repeat
        build.findViewById(R.id.ll_scheduling_repetition).performClick();
        s = shadowOf(build).getNextStartedActivityForResult();
        RepeatActivity rep = Robolectric.buildActivity(RepeatActivity.class, s.intent).setup().get();
        lv = rep.findViewById(R.id.lv_scheduling_new);
        lv.performItemClick(lv.getChildAt(3), 3, 3);
        rep.findViewById(R.id.btn_button_title_next).performClick();
        shadowOf(build).receiveResult(s.intent, shadowOf(rep).getResultCode(), shadowOf(rep).getResultIntent());
        System.out.println("rows: " + ((TextView) build.findViewById(R.id.tv_scheduling_starttime)).getText() + " | "
                + ((TextView) build.findViewById(R.id.tv_scheduling_remind)).getText() + " | "
                + ((TextView) build.findViewById(R.id.tv_scheduling_repetition)).getText() + " | "
                + ((TextView) build.findViewById(R.id.tv_scheduling_stoprepetition)).getText());
        build.findViewById(R.id.btn_button_title_next).performClick();
        assertTrue(build.isFinishing());
        shadowOf(cal).receiveResult(nb.intent, shadowOf(build).getResultCode(), shadowOf(build).getResultIntent());
        List<ReminderModel> all = NaviDatabaseHelper.getInstance(cal).queryAllSchedules();
        System.out.println("stored " + all.size() + " " + all.get(0).getTitle() + " " + all.get(0).getRepeatNum() + " " + all.get(0).getRemindNum());
        CalendarActivity cal2 = Robolectric.buildActivity(CalendarActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView elv = cal2.findViewById(R.id.lv_scheduling);
        System.out.println("groups " + elv.getExpandableListAdapter().getGroupCount() + " vis " + elv.getVisibility() + " children " + elv.getChildCount());
        for (int i = 0; i < elv.getChildCount(); i++) {
            android.view.View v = elv.getChildAt(i);
            TextView t = v.findViewById(R.id.tv_scheduling_main_title);
            TextView c = v.findViewById(R.id.tv_scheduling_main_content_title);
            System.out.println(" row " + (t != null ? t.getText() : "") + (c != null ? c.getText() : ""));
        }
        System.out.println("am procs " + ((android.app.ActivityManager) cal2.getSystemService(android.content.Context.ACTIVITY_SERVICE)).getRunningAppProcesses());
        System.out.println("now " + java.util.Calendar.getInstance().getTime() + " sys " + System.currentTimeMillis());
    }
}
