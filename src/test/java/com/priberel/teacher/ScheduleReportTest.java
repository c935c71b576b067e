/*
 * Tests the schedule and work-report screens under Robolectric, using one AppRunner and the
 * back-end store that AppRunner.servers exposes. Schedule entries are written straight into the
 * store with entry(), and the tests then check which entries the day, week and month lists show.
 * The view-tree helpers collect texts, find views by type and text, pick more-menu entries by
 * their "text" key, confirm date pickers and tap calendar cells. The report test runs through
 * writing, querying and statistics as one user, then praising and commenting as a second user, and
 * finally checks what the first user sees.
 */
package com.priberel.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.priberel.teacher.ui.LoginActivity;
import com.priberel.teacher.ui.schedule.AddScheduleActivity;
import com.priberel.teacher.ui.schedule.CalendarAdapter;
import com.priberel.teacher.ui.schedule.ScheduleActivity;
import com.priberel.teacher.ui.schedule.ScheduleAdapter;
import com.priberel.teacher.ui.schedule.testschedule.widget.CollapseCalendarView;
import com.priberel.teacher.ui.schedule.testschedule.widget.DayView;
import com.priberel.teacher.ui.workReport.MyReport;
import com.priberel.teacher.ui.workReport.ReportDetail;
import com.priberel.teacher.ui.workReport.ReportIteam;
import com.priberel.teacher.ui.workReport.ReportQuery;
import com.priberel.teacher.ui.workReport.ReportSend;
import com.priberel.teacher.ui.workReport.ReportStatistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.server.Store;

/** The schedule (job 25) and work reports (job 26), opened as the app center opens them. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleReportTest {

	/**
	 * Both fields stay null until the first logIn. After that, a non-null main tells logIn to log
	 * out before logging the next user in.
	 */
	private AppRunner run;
	private Activity main;

	private void logIn(String user) throws Exception {
		if (main == null) {
			// The app is started only once; later calls reuse the same runner and go through
			// logout instead.
			run = new AppRunner();
			main = run.logIn(run.startApp(), "demo", user, "123456");
		} else {
			MeansApplication.getInstance().logout(true, "");
			// the app may open the login screen more than once; the user logs in on the last one
			Activity login = null;
			// The first wait is 3 s and each later one is 1 s, and the loop ends when no further
			// activity starts. This takes every screen the logout opened, not just the first one.
			for (Activity a = run.next(3000); a != null; a = run.next(1000))
				if (a instanceof LoginActivity)
					login = a;
			main = run.logIn(login, "demo", user, "123456");
			// a login screen of the logout that came late is in front of the main screen: the user logs in there
			if (main instanceof LoginActivity)
				main = run.logIn(main, "demo", user, "123456");
		}
	}

	/** Runs what the screens post for later (their first loads wait 250 or 500 ms), with the app's threads. */
	private void later(long ms) throws Exception {
		// idleFor moves the main looper's clock forward so posted delayed loads run. The 300 ms
		// idle then lets their background threads reply.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
		run.idle(300);
	}

	private boolean shows(Activity a, String text) throws Exception {
		// Polls for up to 5 s and returns false instead of throwing, so callers choose between
		// assertTrue and assertFalse.
		return run.waitFor(() -> AppRunner.texts(a).contains(text), 5000);
	}

	/**
	 * Walks the tree depth first and puts each TextView's text on its own line. The tests use it
	 * on single list rows, where AppRunner.texts would cover the whole screen.
	 */
	private static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	private static List<View> find(View v, Class<?> type, String text, List<View> found) {
		// A null text matches any view of the type. When a text is given, the type must be a kind
		// of TextView, because the match casts to it.
		if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text)))
			found.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				find(((ViewGroup) v).getChildAt(i), type, text, found);
		return found;
	}

	/** Picks the entry of the screen's more menu (a popup of several entries). */
	private static void menu(Activity a, String text) {
		a.findViewById(R.id.btn_more).performClick();
		// The popup opened by the button click is the latest popup on the application shadow, so
		// this must run right after the click.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView().findViewById(R.id.list_moremenu);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("text"))) {
				list.performItemClick(null, i, i);
				return;
			}
		throw new AssertionError(text + " not in the menu");
	}

	/** Confirms the date picker dialog that is open with the day. */
	private static void pickDate(LocalDate day) {
		DatePickerDialog dialog = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		// DatePicker counts months from zero and LocalDate from one, so month value 3 is passed as
		// 2.
		dialog.getDatePicker().updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the positive button, so the screen's date fields are updated
		// before the caller reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the day of the month shown in ScheduleActivity's calendar grid (laid out by the next frame). */
	private void tapDay(ScheduleActivity s, int day) throws Exception {
		// Gives the grid a frame to lay out, so its child views exist.
		later(100);
		// The flipper's first child is used as the month grid.
		GridView grid = (GridView) ((ViewFlipper) s.findViewById(R.id.flipper)).getChildAt(0);
		for (int p = 0; p < grid.getCount(); p++) {
			CalendarAdapter.DayNumber d = s.calV.getDateByClickItem(p);
			// The grid also shows days of the months before and after. Checking the shown month
			// stops, for example, a trailing 15th of the next month from matching.
			if (d.getMonth() == s.calV.getShowMonth() && d.getDay() == day) {
				// Child indexes count from the first visible position. A cell that is off screen
				// is built from the adapter, so the click still has a view.
				View cell = grid.getChildAt(p - grid.getFirstVisiblePosition());
				if (cell == null)
					cell = grid.getAdapter().getView(p, null, grid);
				grid.performItemClick(cell, p, p);
				return;
			}
		}
		throw new AssertionError("no day " + day);
	}

	/** An all-day entry of the user's own for the day, stored as the add screen stores it. */
	private static void entry(String sessionId, LocalDate day, String content) {
		// The entry uses the arguments the add screen would send: all-day, from 00:00 to 23:59 of
		// the day, with lookAuth 0 and remindType "no".
		Map<String, Object> ret = AppRunner.servers.store.call(Store.reply("app", "minva", "service", "schedule/add", "sessionId", sessionId,
				"allDay", 1, "beginTime", day + " 00:00", "endTime", day + " 23:59", "content", content, "lookAuth", 0, "remindType", "no"));
		// A code of 0 means the store accepted the entry. Store.num turns the reply's number into
		// a long for the comparison.
		assertEquals(0L, Store.num(ret.get("code")));
	}

	/** zhangsan adds an all-day entry for the 15th of this month; the day list of the 15th shows it, that of the 16th does not. */
	@Test
	public void entryAddedForADayIsListedOnThatDayAndNotOnTheNext() throws Exception {
		// The nanoTime suffix makes the content unique, so entries left in the store by earlier
		// tests cannot satisfy the checks.
		String content = "教研活动" + System.nanoTime();
		// Every month has a 15th and a 16th, so the test works on any day it runs.
		LocalDate day = LocalDate.now().withDayOfMonth(15);
		logIn("zhangsan");
		ScheduleActivity schedule = run.launch(ScheduleActivity.class, new Intent(AppRunner.app(), ScheduleActivity.class));
		// 600 ms covers the screens' first loads, which are delayed by 250 or 500 ms.
		later(600);
		schedule.findViewById(R.id.rl_add_schedule).performClick();
		AddScheduleActivity add = (AddScheduleActivity) run.next(2000);
		((CompoundButton) add.findViewById(R.id.switch_notify)).setChecked(true);
		run.idle(200);
		add.findViewById(R.id.rl_set_begin_time).performClick();
		pickDate(day);
		run.idle(200);
		// Picking only the begin date fills both fields: the end time follows to 23:59 of the same
		// day.
		assertEquals(day + " 00:00", ((TextView) add.findViewById(R.id.tv_show_begin_time)).getText().toString());
		assertEquals(day + " 23:59", ((TextView) add.findViewById(R.id.tv_show_end_time)).getText().toString());
		((EditText) add.findViewById(R.id.et_text)).setText(content);
		add.findViewById(R.id.btn_more).performClick();
		// The add screen's btn_more saves the entry, and the screen closes once the save is done;
		// waiting for that keeps the day list from being read too early.
		assertTrue(run.waitFor(add::isFinishing, 5000));

		// Tapping a cell selects the day; btn_showday then switches to that day's list.
		tapDay(schedule, 15);
		run.idle(500);
		schedule.findViewById(R.id.btn_showday).performClick();
		assertTrue(shows(schedule, content));
		// Goes back to the month calendar, because the day cells are only in the month grid.
		schedule.findViewById(R.id.btn_showmonth).performClick();
		run.idle(500);
		tapDay(schedule, 16);
		run.idle(500);
		schedule.findViewById(R.id.btn_showday).performClick();
		run.idle(1000);
		assertFalse(AppRunner.texts(schedule).contains(content));
		// An empty day shows the notice view in place of entries.
		assertEquals(View.VISIBLE, schedule.findViewById(R.id.text_notice).getVisibility());
	}

	/** The month list runs from the 1st to the last day of the month; the week list of a Sunday from the Monday before it. */
	@Test
	public void monthListsItsFirstToLastDayAndWeekRunsMondayToSunday() throws Exception {
		String tag = "-" + System.nanoTime();
		LocalDate first = LocalDate.now().withDayOfMonth(1);
		LocalDate last = first.with(TemporalAdjusters.lastDayOfMonth());
		// This is the first Sunday on or after the 1st, so its Monday can fall in the previous
		// month. For example, if the 1st is a Wednesday, the Sunday is the 5th and the Monday is
		// two days before the 1st.
		LocalDate sunday = first.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));
		logIn("zhangsan");
		String me = MeansApplication.getInstance().getSessionId();
		entry(me, first, "月初" + tag);
		entry(me, last, "月末" + tag);
		// One day outside each end of the month shows whether the month list leaves out
		// neighbouring months.
		entry(me, first.minusDays(1), "上月末" + tag);
		entry(me, last.plusDays(1), "下月初" + tag);
		// The Monday of that week and the Monday after it test both ends of the week list.
		entry(me, sunday.minusDays(6), "周一" + tag);
		entry(me, sunday.plusDays(1), "下周一" + tag);
		ScheduleActivity schedule = run.launch(ScheduleActivity.class, new Intent(AppRunner.app(), ScheduleActivity.class));
		later(600);
		// Waits for the first entry to appear, then checks the others against one snapshot of the
		// screen's texts.
		assertTrue(shows(schedule, "月初" + tag));
		String month = AppRunner.texts(schedule);
		assertTrue(month.contains("月末" + tag));
		assertFalse(month.contains("上月末" + tag));
		assertFalse(month.contains("下月初" + tag));

		tapDay(schedule, sunday.getDayOfMonth());
		run.idle(500);
		schedule.findViewById(R.id.btn_showweek).performClick();
		assertTrue(shows(schedule, "周一" + tag));
		String week = AppRunner.texts(schedule);
		// The week list includes the 1st, which lies between that Monday and Sunday, so the week
		// list crosses the month boundary when needed.
		assertTrue(week.contains("月初" + tag));
		// The week ends on Sunday, so the next Monday is not listed.
		assertFalse(week.contains("下周一" + tag));
	}

	/**
	 * The test variant of the schedule screen (started by its manifest entry) lists the day picked in its calendar, from
	 * today on: days before today cannot be picked.
	 */
	@Test
	public void calendarOfTheMainScheduleScreenPicksTheDayToList() throws Exception {
		String tag = "-" + System.nanoTime();
		LocalDate tomorrow = LocalDate.now().plusDays(1);
		logIn("lisi");
		String me = MeansApplication.getInstance().getSessionId();
		entry(me, tomorrow, "明天" + tag);
		entry(me, tomorrow.plusDays(1), "后天" + tag);
		Intent start = new Intent().setClassName(AppRunner.app(), "com.priberel.teacher.ui.schedule.testschedule.MainScheduleActivity");
		// Checks that the class is declared in the manifest before loading it by name. A screen
		// not declared there could not be started in the app.
		assertTrue(AppRunner.app().getPackageManager().resolveActivity(start, 0) != null);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(start.getComponent().getClassName());
		// setup() runs create, start and resume, so the calendar is built before it is searched.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, start).setup();
		Activity screen = controller.get();
		CollapseCalendarView calendar = (CollapseCalendarView) screen.findViewById(R.id.calendar);
		// On the 1st, yesterday belongs to the previous month, so the disabled-day check is
		// skipped.
		if (LocalDate.now().getDayOfMonth() > 1) {
			View yesterday = find(calendar, DayView.class, String.valueOf(LocalDate.now().minusDays(1).getDayOfMonth()), new ArrayList<View>()).get(0);
			assertFalse(yesterday.isEnabled());
		}
		// If tomorrow is in the next month, the ">" view moves the calendar forward first;
		// otherwise tomorrow's cell would not be found.
		if (tomorrow.getMonthValue() != LocalDate.now().getMonthValue())
			find(calendar, TextView.class, ">", new ArrayList<View>()).get(0).performClick();
		find(calendar, DayView.class, String.valueOf(tomorrow.getDayOfMonth()), new ArrayList<View>()).get(0).performClick();
		run.idle(500);
		// The month label shows the month number followed by 月.
		assertEquals(tomorrow.getMonthValue() + "月", ((TextView) screen.findViewById(R.id.tv_show_month)).getText().toString());
		screen.findViewById(R.id.btn_showday).performClick();
		assertTrue(shows(screen, "明天" + tag));
		assertFalse(AppRunner.texts(screen).contains("后天" + tag));

		// leaving the screen leaves neither its date receiver nor its lists' download receivers registered
		controller.pause().stop().destroy();
		assertTrue(shadowOf(AppRunner.app()).getRegisteredReceivers().stream()
				.noneMatch(w -> w.intentFilter.hasAction("sendDate") || w.broadcastReceiver instanceof ScheduleAdapter.Receiver));
	}

	/**
	 * zhangsan writes this week's report; a query over the week's dates finds it, the week's statistics count it, and lisi
	 * praises and comments on it, which zhangsan then sees.
	 */
	@Test
	public void reportIsWrittenFoundCountedPraisedAndCommented() throws Exception {
		String content = "本周完成了秋季运动会的筹备" + System.nanoTime();
		// with(MONDAY) gives the Monday of the current ISO week, which is today or earlier, never
		// next week's Monday.
		LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
		LocalDate sunday = monday.plusDays(6);
		logIn("zhangsan");
		MyReport reports = run.launch(MyReport.class, new Intent(AppRunner.app(), MyReport.class));
		menu(reports, "填写周报");
		ReportSend send = (ReportSend) run.next(2000);
		// A new weekly report covers its week from Monday to Sunday, shown with 至 between the two
		// dates.
		assertEquals(monday + " 至 " + sunday, ((TextView) send.findViewById(R.id.tv_date)).getText().toString());
		((EditText) send.findViewById(R.id.et_content)).setText(content);
		// On the send screen, btn_more submits the report; finishing the screen marks the end of
		// the send.
		send.findViewById(R.id.btn_more).performClick();
		assertTrue(run.waitFor(send::isFinishing, 5000));

		menu(reports, "汇报查询");
		ReportQuery query = (ReportQuery) run.next(2000);
		query.findViewById(R.id.rl_date).performClick();
		pickDate(monday);
		query.findViewById(R.id.rl_end_date).performClick();
		pickDate(sunday);
		query.findViewById(R.id.rl_type).performClick();
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		// The third item of the type dialog is the weekly type, as the label check confirms.
		shadowOf(types).clickOnItem(2);
		assertEquals("周报", ((TextView) query.findViewById(R.id.tv_type)).getText().toString());
		query.findViewById(R.id.bt_query).performClick();
		ReportDetail found = (ReportDetail) run.next(2000);
		assertTrue(shows(found, content));

		menu(reports, "汇报统计");
		ReportStatistics statistics = (ReportStatistics) run.next(2000);
		statistics.findViewById(R.id.tb_week).performClick();
		// The statistics label uses the ISO week-based year. For example, a Monday at the end of
		// December can be in week 1 of the following year, and this way the label still matches.
		String week = monday.get(IsoFields.WEEK_BASED_YEAR) + "年" + monday.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) + "周";
		assertTrue(shows(statistics, week));
		ListView rows = (ListView) statistics.findViewById(R.id.lv_workcircle);
		// Only rows built as visible children are searched, and every row with the label is
		// clicked.
		for (int i = 0; i < rows.getChildCount(); i++)
			if (texts(rows.getChildAt(i)).contains(week))
				rows.performItemClick(rows.getChildAt(i), i, i);
		ReportDetail ofWeek = (ReportDetail) run.next(2000);
		assertTrue(shows(ofWeek, content));

		// The report is looked up in the store by its unique content to get the id that the item
		// screen expects as an int extra.
		Map<String, Object> report = AppRunner.servers.store.find("reports", "content", content);
		logIn("lisi");
		ReportIteam item = run.launch(ReportIteam.class, new Intent(AppRunner.app(), ReportIteam.class).putExtra("msgId", (int) Store.num(report.get("id"))));
		assertTrue(shows(item, content));
		// After the praise, the praising user's display name appears on the item.
		item.findViewById(R.id.good).performClick();
		assertTrue(shows(item, "李老师"));
		item.findViewById(R.id.comments).performClick();
		View bar = item.findViewById(R.id.kv_bar);
		((EditText) find(bar, EditText.class, null, new ArrayList<View>()).get(0)).setText("辛苦了，筹备很周到");
		find(bar, TextView.class, "发送", new ArrayList<View>()).get(0).performClick();
		// The comment is counted as a row in the store and not by screen text, which might change
		// before the send finishes.
		assertTrue(run.waitFor(() -> AppRunner.servers.store.findAll("report_discusses", "report_id", report.get("id")).size() == 1, 5000));

		logIn("zhangsan");
		reports = run.launch(MyReport.class, new Intent(AppRunner.app(), MyReport.class));
		// When the author opens the list again, it shows the comment and the name of the user who
		// praised the report.
		assertTrue(shows(reports, "辛苦了，筹备很周到"));
		assertTrue(AppRunner.texts(reports).contains("李老师"));
	}

	/** A month's report covers its 1st to its last day. */
	@Test
	public void monthlyReportCoversTheFirstToTheLastDayOfTheMonth() throws Exception {
		logIn("zhangsan");
		// The "month" mode extra switches the send screen to monthly reports.
		ReportSend send = run.launch(ReportSend.class, new Intent(AppRunner.app(), ReportSend.class).putExtra("mode", "month"));
		LocalDate first = LocalDate.now().withDayOfMonth(1);
		assertEquals(first + " 至 " + first.with(TemporalAdjusters.lastDayOfMonth()),
				((TextView) send.findViewById(R.id.tv_date)).getText().toString());
	}
}
