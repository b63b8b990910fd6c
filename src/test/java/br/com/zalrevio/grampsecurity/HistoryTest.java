/*
 * Drives HistoryActivity through Robolectric against WebServiceStub. Complaints are first sent
 * with ComplaintBO, so the server already holds calls for the cached user; the screen is then
 * opened, and its rows are read through the adapter's getView. Changes made on the server
 * (answers, status, hiding) only appear after onRefresh. The tests tell that a reload has finished
 * by waiting for a new adapter instance. Each test needs loggedInUser to have filled the user
 * cache before send, the screen or the login checks read it.
 */
package br.com.zalrevio.grampsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.zalrevio.grampsecurity.activity.HistoryActivity;
import br.com.zalrevio.grampsecurity.activity.HistoryDetailsActivity;
import br.com.zalrevio.grampsecurity.activity.LoginActivity;
import br.com.zalrevio.grampsecurity.bo.ComplaintBO;
import br.com.zalrevio.grampsecurity.bo.UserBO;
import br.com.zalrevio.grampsecurity.cache.UserCacheController;
import br.com.zalrevio.grampsecurity.to.User;
import br.com.zalrevio.grampsecurity.util.Md5Utils;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.WebServiceStub;

/** The user's calls from `historico`, cached for the next visit, reloaded on swipe; finished calls toast and can be hidden. */
public class HistoryTest extends AppTest {

	/** Sends a complaint with the app's BO; returns its id in the stand-in. */
	private int send(String text) throws Exception {
		// send needs a cached user: with none, getUserCache gives nothing to read the seed and id
		// from.
		User u = UserCacheController.getUserCache(app);
		// The category "1" and the coordinates are fixed, because these tests only look at the
		// text and the returned id.
		new ComplaintBO().sendComplaint(app, u.getSeed(), u.getUser_id(), "1", text, "-23.55", "-46.63", null, null, null);
		List<WebServiceStub.Call> calls = stub.calls(u.getUser_id());
		// The id is taken from the last entry of the user's calls, so two sends in a row give the
		// two ids used below.
		return calls.get(calls.size() - 1).id;
	}

	/** Opens the screen; its server load runs a second after resume. */
	private static HistoryActivity open() {
		HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		// The screen delays its load by one second after resume, so the looper has to be advanced
		// by a full second for the load to start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return a;
	}

	private static ListView list(HistoryActivity a) {
		return (ListView) a.findViewById(R.id.history_activity_list_view);
	}

	private static View row(HistoryActivity a, int position) {
		// Passing no convertView builds a new row each time, so the row shows the adapter's
		// current data rather than a recycled view.
		return list(a).getAdapter().getView(position, null, list(a));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsReloadsAndHidesFinishedCalls() throws Exception {
		loggedInUser();
		int open = send("Buraco na rua");
		int done = send("Poste apagado");
		HistoryActivity a = open();
		// The list has no adapter until the server's answer has been applied.
		await(() -> list(a).getAdapter() != null);
		assertEquals(2, list(a).getCount());
		View first = row(a, 0);
		assertEquals("Buraco na rua", text(first, R.id.history_list_item_text_view_message));
		// Only the shape dd/MM/yyyy HH:mm is checked, because the sending time changes from run to
		// run.
		assertTrue(text(first, R.id.history_list_item_text_view_date).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
		assertEquals("Em aberto", text(first, R.id.history_list_item_text_view_status));
		assertEquals("0", text(first, R.id.history_list_item_text_view_all_messages));

		// the staff answer one call twice and finish the other; a swipe reloads
		stub.answer(open, "Equipe a caminho");
		stub.answer(open, "Chegamos ao local");
		// Status "5" is the code that the assertions below expect the screen to show as done.
		stub.setStatus(done, "5");
		// Keeping the old adapter lets the wait below tell the reload apart, because the refresh
		// installs a new adapter.
		ListAdapter before = list(a).getAdapter();
		a.onRefresh();
		await(() -> list(a).getAdapter() != before);
		assertEquals("2 + 2", text(row(a, 0), R.id.history_list_item_text_view_all_messages));
		View finished = row(a, 1);
		assertEquals(a.getString(R.string.done), text(finished, R.id.history_list_item_text_view_status));
		// Finished rows hide their messages area, so they show no answer count.
		assertEquals(View.GONE, finished.findViewById(R.id.history_list_item_linear_layout_messages).getVisibility());

		// a finished call only toasts; an open one opens its details
		list(a).performItemClick(finished, 1, 1);
		assertEquals(a.getString(R.string.called_finish), ShadowToast.getTextOfLatestToast());
		// A null next intent means the click started no screen, so the toast is the only reaction.
		assertNull(nextStarted(a));
		list(a).performItemClick(row(a, 0), 0, 0);
		Intent details = nextStarted(a);
		assertEquals(HistoryDetailsActivity.class.getName(), details.getComponent().getClassName());
		// The id goes in under HISTORY_ID_KEY; the default 0 would not match a real call id.
		assertEquals(open, details.getIntExtra(HistoryDetailsActivity.HISTORY_ID_KEY, 0));

		// the finished call's delete mark, confirmed, hides it
		View delete = finished.findViewById(R.id.history_list_item_image_view_x);
		assertEquals(View.VISIBLE, delete.getVisibility());
		// Clicking the delete mark opens a confirmation dialog; the removal is only sent once the
		// positive button is pressed.
		delete.performClick();
		assertEquals(a.getString(R.string.remove_done_title), dialogTitle());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Hiding the call goes to the server off the main thread, and the second dialog's title
		// marks its end.
		await(() -> "Chamado removido".equals(dialogTitle()));
		// Index 1 is the finished call, which stays on the server with its hidden flag set.
		assertTrue(stub.calls(UserCacheController.getUserCache(app).getUser_id()).get(1).hidden);
		assertEquals(1, list(a).getCount());

		// the next visit shows the cached list at once, before the server answers
		HistoryActivity again = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		assertEquals(1, list(again).getCount());
		assertEquals("Buraco na rua", text(row(again, 0), R.id.history_list_item_text_view_message));
	}

	@Test
	public void emptyHistoryEndedSessionAndNoConnection() throws Exception {
		String email = loggedInUser();
		HistoryActivity a = open();
		// With no calls, the empty-history text is shown and the swipe layout is removed.
		await(() -> a.findViewById(R.id.history_activity_text_view_no_called).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, a.findViewById(R.id.history_activity_swipe_refresh).getVisibility());

		// a login elsewhere ends this session: number 8 logs out
		new UserBO().login(app, email, Md5Utils.passwordMd5("Senha123"));
		a.onRefresh();
		await(() -> "Sessão encerrada".equals(dialogTitle()));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
		// Confirming the dialog clears the user cache as well as opening the login screen.
		assertNull(UserCacheController.getUserCache(app));

		// The cache was cleared above, so a user is logged in again before opening the screen
		// offline.
		loggedInUser();
		// Once the server is stopped, the screen's load cannot connect and shows the no-connection
		// dialog.
		stub.stop();
		stub = null;
		HistoryActivity offline = open();
		await(() -> offline.getString(R.string.without_connection_server).equals(dialogTitle()));
	}

	@Test
	public void leftWithinASecondLoadsNothing() throws Exception {
		loggedInUser();
		AtomicInteger loads = new AtomicInteger();
		// Every task handed to AsyncTask is only counted and never run, so the counter is the
		// number of loads started.
		ShadowPausedAsyncTask.overrideExecutor(task -> loads.incrementAndGet());
		ActivityController<HistoryActivity> screen = Robolectric.buildActivity(HistoryActivity.class).setup();
		// The screen is finished and torn down before the one-second delay has passed.
		screen.get().finish();
		screen.pause().stop().destroy();
		// Two seconds is past the delay, so a load still left scheduled would have been counted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(0, loads.get());
	}
}
