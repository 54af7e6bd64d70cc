package com.qualelor.sarcontroller;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.UserHandle;

import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.shadows.ShadowLog;

/** What the app has broadcast and logged so far, as the tests read it. */
class Seen {
    static final String DSI_UPDATE = "com.qualelor.sarcontroller.dsiupdate";

    static List<Intent> broadcasts(String action) {
        return shadowOf(PhoneHost.app()).getBroadcastIntentsForUser(UserHandle.CURRENT_OR_SELF)
                .stream().filter(intent -> action.equals(intent.getAction()))
                .collect(Collectors.toList());
    }

    static Intent lastDsiUpdate() {
        List<Intent> sent = broadcasts(DSI_UPDATE);
        // Throws IndexOutOfBoundsException if no update has been sent yet.
        return sent.get(sent.size() - 1);
    }

    static int lastDsi() {
        // Gives 0 if the update carries no DSI.
        return lastDsiUpdate().getIntExtra("EXTRA_SAR_DSI_BOTTOM", 0);
    }

    /** How many of the service's log lines so far contain the text. */
    static long logged(String text) {
        return ShadowLog.getLogsForTag("SarControllerService").stream()
                .filter(item -> item.msg.contains(text)).count();
    }
}
