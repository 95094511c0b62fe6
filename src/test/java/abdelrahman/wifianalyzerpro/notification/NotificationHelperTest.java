package abdelrahman.wifianalyzerpro.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    @Test
    public void pushNotificationShowsWithAnImmutableIntentUnderItsRequestCode() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo target = new ActivityInfo();
        target.packageName = app.getPackageName();
        target.name = Activity.class.getName();
        shadowOf(app.getPackageManager()).addOrUpdateActivity(target);

        NotificationHelper helper = NotificationHelper.getInstance(app);
        helper.createChannel("push", "Push", "Messages");
        helper.showNotification(Activity.class, "push", "Title", "Body", "Long body", 0, false, 7, 42);

        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7);
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("push", n.getChannelId());
        assertTrue(n.contentIntent.isImmutable());
        assertEquals(42, shadowOf(n.contentIntent).getRequestCode());
    }
}
