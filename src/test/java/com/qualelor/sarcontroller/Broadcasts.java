package com.qualelor.sarcontroller;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.UserHandle;

import java.util.List;
import java.util.stream.Collectors;

/** What the app has broadcast so far, as the tests read it. */
class Broadcasts {
    static List<Intent> of(String action) {
        return shadowOf(PhoneHost.app()).getBroadcastIntentsForUser(UserHandle.CURRENT_OR_SELF)
                .stream().filter(intent -> action.equals(intent.getAction()))
                .collect(Collectors.toList());
    }

    static Intent last(String action) {
        List<Intent> sent = of(action);
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    static int lastDsi() {
        return last("com.qualelor.sarcontroller.dsiupdate").getIntExtra("EXTRA_SAR_DSI_BOTTOM", 0);
    }
}
