/*
 * Walks the start, sign-up and login paths through activities started by host. Outcomes are read
 * from toasts, the next started activity, prefs and the last line of an outbox file. next advances
 * the main looper in 100 ms steps and calls host.runServices each round, until some activity has
 * been started, which host.startNext then creates. After 200 rounds with nothing started, next
 * returns null and the instanceof check fails. close runs after each test so no state carries into
 * the next one.
 */
package com.quabemex.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.os.Looper;
import android.widget.EditText;

import com.quabemex.traffic.me.action.MeActivity;
import com.quabemex.traffic.mall.action.MallActivity;
import com.quabemex.traffic.util.General;
import com.quabemex.traffic.util.LoginDialog;
import com.quabemex.traffic.util.MySharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private final Host host = new Host();
	private final MySharedPreferences sp = new MySharedPreferences(host.app);

	@After
	public void close() {
		host.close();
	}

	/** Lets time pass (the splash waits 3 s) until the app starts another activity. */
	private Activity next() throws Exception {
		// 200 rounds of 100 ms of looper time cover 20 s, well past the 3 s splash.
		for (int i = 0; i < 200; i++) {
			host.runServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (shadowOf(host.app).peekNextStartedActivity() != null) return host.startNext();
			// The real sleep lets work on other threads run between rounds.
			Thread.sleep(20);
		}
		return null;
	}

	private static String lastOutboxLine() throws Exception {
		// The tests compare only the last line, which must end with the number and the code.
		List<String> lines = Files.readAllLines(new File("stubs/state/outbox.txt").toPath(), StandardCharsets.UTF_8);
		return lines.get(lines.size() - 1);
	}


	@Test
	public void startGoesToWelcomeForNewUserAndToMainForRegisteredOne() throws Exception {
		host.start(StartActivity.class);
		assertTrue(next() instanceof WelcomeActivity);

		host.logIn("18600000001");
		host.start(StartActivity.class);
		assertTrue(next() instanceof MainActivity);
	}

	@Test
	public void startOfflineStaysWithItsToast() throws Exception {
		host.offline();
		host.start(StartActivity.class);
		// Five seconds of looper time is past the splash's 3 s wait. Had the offline check let the
		// app continue, an activity would have started by now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("请先连接网络.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host.app).peekNextStartedActivity());
	}

	@Test
	public void welcomeChecksTheNumberThenSendsTheCode() throws Exception {
		WelcomeActivity welcome = host.start(WelcomeActivity.class);
		EditText mobile = (EditText) welcome.findViewById(R.id.mobile);
		// Each pair is an input and the toast it must produce: an empty number, a short number,
		// and a number the screen refuses.
		String[][] cases = { { "", "请输入手机号!" }, { "1860000", "请输入11位手机号!" }, { "13800000001", "请输入联通的手机号" } };
		for (String[] c : cases) {
			mobile.setText(c[0]);
			welcome.findViewById(R.id.getCodeBtn).performClick();
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
		mobile.setText("18600000001");
		welcome.findViewById(R.id.getCodeBtn).performClick();
		assertTrue(next() instanceof VarifyAct);
		// The code sent out must match the one kept in prefs, which VarifyAct later compares
		// against.
		assertTrue(lastOutboxLine().endsWith("18600000001 " + sp.getPassCode()));
		assertEquals("18600000001", sp.getMobile());
	}

	@Test
	public void varifyRegistersWithTheRightCodeOnly() throws Exception {
		sp.setMobile("18600000001");
		sp.setPassCode("1234");
		sp.setValid(System.currentTimeMillis());
		VarifyAct varify = host.start(VarifyAct.class);
		EditText code = (EditText) varify.findViewById(R.id.code);
		code.setText("9999");
		// A wrong code must give the error toast.
		varify.findViewById(R.id.commit).performClick();
		assertEquals("动态验证码不正确.", ShadowToast.getTextOfLatestToast());

		code.setText("1234");
		varify.findViewById(R.id.commit).performClick();
		assertTrue(next() instanceof MainActivity);
		assertTrue(sp.getAlreadyValid());
		// A non-empty user id is also what PushService needs before it polls.
		assertTrue(sp.getUserID().length() > 0);
	}

	/** Opens the Me tab's login dialog, asks for a code and logs in with the code given. */
	private void logInByDialog(String mobile, boolean codeBySms) throws Exception {
		MainActivity main = host.start(MainActivity.class);
		main.findViewById(R.id.tabMe).performClick();
		final LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.login_dialog_phoneEdit)).setText(mobile);
		dialog.findViewById(R.id.login_dialog_sendBtn).performClick();
		// The code reaches prefs only after the send step finishes, so the test waits for it.
		host.waitFor(() -> sp.getPassCode().length() > 0);
		// Only the SMS path is checked against the outbox.
		if (codeBySms) assertTrue(lastOutboxLine().endsWith(mobile + " " + sp.getPassCode()));

		((EditText) dialog.findViewById(R.id.login_dialog_codeEdit)).setText(sp.getPassCode());
		dialog.findViewById(R.id.login_dialog_button).performClick();
		host.waitFor(() -> sp.getLogin());
		assertEquals(mobile, sp.getMobile());
		assertTrue(sp.getUserID().length() > 0 && sp.getAlreadyValid());
		// After a successful login, the next started activity must be MainActivity.
		assertTrue(host.startNext() instanceof MainActivity);
	}

	@Test
	public void loginDialogInGuangdongSendsItsOwnCodeBySms() throws Exception {
		logInByDialog("18600000001", true);
	}

	@Test
	public void loginDialogElsewhereUsesTheServersCode() throws Exception {
		logInByDialog("13100000002", false);
	}

	@Test
	public void loginDialogSaysSoWhenTheCodeCannotBeAskedFor() throws Exception {
		MainActivity main = host.start(MainActivity.class);
		main.findViewById(R.id.tabMe).performClick();
		final LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.login_dialog_phoneEdit)).setText("13100000002");
		// Switched on only after the screen and dialog are open, so only the code request fails.
		Host.connectionsFail(true);
		dialog.findViewById(R.id.login_dialog_sendBtn).performClick();
		host.waitFor(() -> Host.text(dialog.getWindow().getDecorView(), R.id.login_dialog_error).equals("获取动态密码失败，请重新获取"));
		// A failed request must leave no code in prefs.
		assertEquals("", sp.getPassCode());
	}

	@Test
	public void deviceInfoIsReadWithoutThePhonePermission() throws Exception {
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		// brand is static and is cleared first. The assertion then proves the constructor filled
		// it in again without the phone permission.
		General.brand = "";
		new General(host.app);
		assertEquals(Build.BRAND, General.brand);
	}

	@Test
	public void mainSwitchesTabsAndMeAsksAnUnregisteredUserToLogIn() throws Exception {
		MainActivity main = host.start(MainActivity.class);
		main.findViewById(R.id.tabMartket).performClick();
		// Tabs host their screens in the LocalActivityManager, whose current child shows which tab
		// is open.
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof MallActivity);
		main.findViewById(R.id.tabMe).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
		// For an unregistered user, the Me tab opens the login dialog and leaves the market tab in
		// place.
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof MallActivity);

		host.logIn("18600000001");
		main.findViewById(R.id.tabMe).performClick();
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof MeActivity);
	}
}
