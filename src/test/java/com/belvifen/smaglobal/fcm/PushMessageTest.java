/*
 * Tests push messages inside Robolectric. receive() hands a RemoteMessage straight to the app's
 * messaging service and returns the single notification it posts. tap() fires that notification's
 * PendingIntent, runs the router service it starts and returns the screen that service launches.
 * Tests then feed that intent to IntroActivity or to already running tabs and read the message
 * back from the alert they show. A preference decides whether anything is posted, and the last
 * test drives the log-in and sign-up screens against the stub server to check which push token
 * they send.
 */
package com.belvifen.smaglobal.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TabsActivity;
import com.belvifen.smaglobal.TestSupport;
import com.belvifen.smaglobal.intro.IntroActivity;
import com.belvifen.smaglobal.settings.EmailAuthActivity;
import com.belvifen.smaglobal.settings.LoginActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    /**
     * Mixes Korean text with & and %, so the EUC-KR URL encoding in dataMessage has characters to
     * escape; the assertions compare the shown text with this constant, so the service has to
     * decode it back exactly.
     */
    private static final String KOREAN = "투표가 시작되었습니다 & 50% bonus";
    /**
     * Both routes must put exactly this flag set on the screen intent; the check is equals, so any
     * extra flag fails too.
     */
    private static final int TASK_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP;

    private Application app;
    private NotificationManager notifications;
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestSupport.servers();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void dataAndNotificationMessagesAreShownOnChannelCh1() throws Exception {
        // A data message carries only msg and type, so the title is expected to be the app name
        // and the text the decoded msg.
        Notification shown = receive(dataMessage(KOREAN));
        assertEquals("ch1", shown.getChannelId());
        assertNotNull(notifications.getNotificationChannel("ch1"));
        assertEquals(app.getString(R.string.app_name), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(KOREAN, shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Cleared so that receive(), which requires exactly one notification, does not count the
        // first one again.
        notifications.cancelAll();
        // A notification-style message with no data map must also post its body as the
        // notification text.
        Notification fromNotification = receive(new RemoteMessage.Builder("/topics/subAndroidEn")
                .setNotification(new RemoteMessage.Notification("title", "Round two is open")).build());
        assertEquals("Round two is open", fromNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The system delivers messages and token refreshes to the services the manifest registers.
        assertEquals(MyFirebaseMessagingService.class.getName(), serviceFor("com.google.firebase.MESSAGING_EVENT"));
        assertEquals(MyFirebaseInstanceIDService.class.getName(), serviceFor("com.google.firebase.INSTANCE_ID_EVENT"));
    }

    @Test
    public void noNotificationWhenThePushAlarmIsOff() throws Exception {
        // With EnableAlarm false, the same data message that posts a notification in the test
        // above must leave the list empty.
        TestSupport.prefs().edit()
                .putBoolean("com.belvifen.smaglobal.EnableAlarm", false).commit();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(dataMessage(KOREAN));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    @Config(qualifiers = "ko")
    public void tapWithTheAppClosedOpensTheIntroWhichSubscribesAndPassesTheMessageToTheTabs() throws Exception {
        // The ko qualifier gives the Korean locale, which is why the intro is expected to
        // subscribe to subAndroidKo below.
        Intent started = tap(receive(dataMessage(KOREAN)));
        assertEquals(IntroActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(TASK_FLAGS, started.getFlags());

        // openTabs runs the intro with this intent through to the tabs, so the topic subscription
        // and the alert come from the real launch path.
        TestSupport.openTabs(started);
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("subAndroidKo"));
        assertEquals(KOREAN, alertMessage());
    }

    @Test
    public void tapWithTheTabsUpShowsTheMessageOnThem() throws Exception {
        ActivityController<TabsActivity> tabs = TestSupport.openTabs(new Intent(app, IntroActivity.class));
        // A running task with TabsActivity on top makes the router service see the tabs as already
        // showing, so it targets TabsActivity instead of the intro.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, TabsActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        Intent started = tap(receive(dataMessage("Results are out")));
        assertEquals(TabsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(TASK_FLAGS, started.getFlags());
        // Delivers the intent to the live tabs, as a SINGLE_TOP launch would, which is how the
        // alert appears without a new activity.
        tabs.newIntent(started);
        assertEquals("Results are out", alertMessage());
    }

    @Test
    public void loginAndSignUpSendThePushTokenAsRegIdOrEmptyWithoutOne() throws Exception {
        // Logs in with the stub server's alice account; its stored RegID must then equal the
        // current instance token.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edtEmail)).setText("alice@example.com");
        ((EditText) login.findViewById(R.id.edtPassword)).setText("123456");
        login.findViewById(R.id.btnLoginEmail).performClick();
        TestSupport.waitFor(login::isFinishing);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), api.getUser("ALICE001").getString("RegID"));

        // With the instance made unavailable, getToken gives no token, so sign-up must send the
        // literal Empty; the finally block restores it even when an assertion fails.
        FirebaseInstanceId.getInstance().setUnavailable(true);
        try {
            EmailAuthActivity signUp = Robolectric.buildActivity(EmailAuthActivity.class).setup().get();
            String mail = "dave@example.com";
            ((EditText) signUp.findViewById(R.id.edtEmail)).setText(mail);
            signUp.findViewById(R.id.btnEmailAuthRequest).performClick();
            // Sign-up runs in steps: request a code, read it back from the stub server, confirm
            // it, then set the password twice and sign up.
            TestSupport.waitFor(() -> api.lastCodeSentTo(mail) != null);
            ((EditText) signUp.findViewById(R.id.edtAuthCode)).setText(api.lastCodeSentTo(mail));
            signUp.findViewById(R.id.btnEmailAuthConfirm).performClick();
            // The confirm button turning disabled is the signal that the code was accepted and the
            // password step can start.
            TestSupport.waitFor(() -> !signUp.findViewById(R.id.btnEmailAuthConfirm).isEnabled());
            ((EditText) signUp.findViewById(R.id.edtPassword)).setText("135790");
            ((EditText) signUp.findViewById(R.id.edtPasswordConfirm)).setText("135790");
            signUp.findViewById(R.id.btnSignUp).performClick();
            TestSupport.waitFor(signUp::isFinishing);
            // The new user's code is found through the token the app stored on success.
            String token = TestSupport.prefs().getString("com.belvifen.smaglobal.AccessToken", "");
            assertEquals("Empty", api.getUser(api.getUserCodeOfToken(token)).getString("RegID"));
        } finally {
            FirebaseInstanceId.getInstance().setUnavailable(false);
        }
    }

    /**
     * Percent-encodes msg in EUC-KR, as the service expects to receive it; the topic and type are
     * fixed.
     */
    private static RemoteMessage dataMessage(String msg) throws Exception {
        return new RemoteMessage.Builder("/topics/subAndroidKo").addData("msg", URLEncoder.encode(msg, "EUC-KR"))
                .addData("type", "1").build();
    }

    /** Delivers the message to the app's service and answers the one notification it posted. */
    private Notification receive(RemoteMessage message) {
        // A fresh service is built for each call, and only onMessageReceived runs, so none of
        // Firebase's own delivery path takes part.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message);
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    /** Taps the notification: its PendingIntent starts the router service, which starts a screen. */
    private Intent tap(Notification notification) throws Exception {
        while (shadowOf(app).getNextStartedActivity() != null) ;
        PendingIntent content = notification.contentIntent;
        // Sending the content intent only records a service start in the shadow; the service then
        // has to be built and started by hand.
        content.send();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RunAfterSelectedNotiService.class.getName(), service.getComponent().getClassName());
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1, which is where the
        // router chooses and starts the screen.
        Robolectric.buildService(RunAfterSelectedNotiService.class, service).create().startCommand(0, 1);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    /**
     * Resolves the action against this package's manifest only; get(0) throws if no service is
     * registered for it.
     */
    private String serviceFor(String action) {
        return app.getPackageManager().queryIntentServices(new Intent(action).setPackage(app.getPackageName()), 0)
                .get(0).serviceInfo.name;
    }

    private static String alertMessage() {
        // The latest dialog must still be showing; its text is the message the screen took from
        // the intent extras.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return TestSupport.dialogText(dialog);
    }
}
