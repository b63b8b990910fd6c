/*
 * Tests the password reset request screen, opened through the Login screen's link. The open helper
 * checks that the link targets ForgotPasswordActivity and keeps the lifecycle controller. Blank
 * and malformed e-mails are refused locally with toasts and no dialog. A registered e-mail gets
 * the success dialog, whose button closes the screen, while an unknown e-mail gets a dialog that
 * leaves the screen open. The last test runs AsyncTasks on a real thread pool and destroys the
 * screen before the answer arrives, so no result dialog appears.
 */
package br.com.zalrevio.grampsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.content.Intent;
import android.widget.EditText;

import br.com.zalrevio.grampsecurity.activity.ForgotPasswordActivity;
import br.com.zalrevio.grampsecurity.activity.LoginActivity;

import org.junit.Test;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** `solicitarRedefinicao` from the Login screen's link; the screen closes only on success. */
public class ForgotPasswordTest extends AppTest {

	/**
	 * Kept so a test can drive the screen's pause, stop and destroy.
	 */
	private ActivityController<ForgotPasswordActivity> screen;
	private ForgotPasswordActivity activity;

	private void send(String email) {
		((EditText) activity.findViewById(R.id.forgot_password_activity_edit_text_email)).setText(email);
		activity.findViewById(R.id.forgot_password_activity_button_send).performClick();
	}

	private void open() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_activity_text_view_forgot_password).performClick();
		Intent intent = nextStarted(login);
		// The link must start the reset screen; the test then builds it from that same intent.
		assertEquals(ForgotPasswordActivity.class.getName(), intent.getComponent().getClassName());
		screen = Robolectric.buildActivity(ForgotPasswordActivity.class, intent).setup();
		activity = screen.get();
	}

	@Test
	public void requestIsSentAndTheScreenCloses() throws Exception {
		// Registering first lets the server recognise the e-mail.
		String email = loggedInUser();
		open();
		send(email);
		assertEquals("Solicitação enviada", awaitDialogTitle());
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refusalsKeepTheScreen() {
		open();
		// Spaces alone count as an empty e-mail.
		send("   ");
		assertEquals(app.getString(R.string.empty_email), ShadowToast.getTextOfLatestToast());
		send("ninguem.exemplo.com.br");
		assertEquals(app.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
		// Both refusals happen locally, before any dialog or request.
		assertNull(ShadowDialog.getLatestDialog());

		// A well-formed but unregistered e-mail reaches the server, and its refusal leaves the
		// screen open.
		send("ninguem@exemplo.com.br");
		assertEquals("E-mail não encontrado", awaitDialogTitle());
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void screenGoneBeforeTheAnswerShowsNoDialog() throws Exception {
		CountDownLatch answered = new CountDownLatch(1);
		// Tasks run on the real pool, and the latch opens once a task's run has returned, which
		// lets the test wait for the answer without the main looper.
		ShadowPausedAsyncTask.overrideExecutor(task -> AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
			task.run();
			answered.countDown();
		}));
		String email = loggedInUser();
		open();
		send(email);
		// the device turns while the request runs
		screen.pause().stop().destroy();
		assertTrue(answered.await(30, TimeUnit.SECONDS));
		// Runs whatever the finished request posted to the main thread, after the screen has been
		// destroyed.
		idle();
		// Whatever dialog came last is not showing, so no result dialog was shown over the
		// destroyed screen.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
