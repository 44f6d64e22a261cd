package com.draremex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draremex.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dispatch.DispatchState;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private StandIn standIn;
    private DispatchState st;
    private MenuActivity menu;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        st = standIn.state;
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private void startApp() {
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        standIn.runService();
        standIn.until("the login", () -> standIn.gv.getButton() != null);
    }

    /** The next started screen of this class (others started meanwhile are passed over). */
    private Intent started(Class<?> cls) {
        Intent[] found = new Intent[1];
        standIn.until(cls.getSimpleName(), () -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                    return true;
                }
            return false;
        });
        return found[0];
    }

    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void aDispatchersMessageRingsOpensTheDialogAndIsAnswered() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        startApp();
        int id = st.sendMessage(StandIn.LOGIN, "Call the office 0501234567");
        Intent intent = started(NewMessageActivity.class);
        assertEquals(NewMessageActivity.NEW_MESSAGE, intent.getIntExtra(NewMessageActivity.MESSAGE_FLAG, -1));
        assertTrue(players.stream().anyMatch(p -> p.getSourceResId() == R.raw.message));

        NewMessageActivity dialog = Robolectric.buildActivity(NewMessageActivity.class, intent).setup().get();
        assertEquals("Call the office 0501234567", ((TextView) dialog.findViewById(R.id.textMessage)).getText().toString());
        ((EditText) dialog.findViewById(R.id.editAnswer)).setText("On my way");
        dialog.findViewById(R.id.button1).performClick();
        standIn.until("the answer", () -> !st.inbox(StandIn.LOGIN).isEmpty());
        assertEquals(String.valueOf(id), st.inbox(StandIn.LOGIN).get(0)[1]);
        assertEquals("On my way", st.inbox(StandIn.LOGIN).get(0)[2]);
    }

    @Test
    public void theHistoryListsMessagesSendsOneAndIsWipedByClear() throws Exception {
        startApp();
        st.sendMessage(StandIn.LOGIN, "First");
        started(NewMessageActivity.class);
        menu.findViewById(R.id.btn_menu_messages).performClick();
        MessageActivity history = Robolectric.buildActivity(MessageActivity.class, started(MessageActivity.class)).setup().get();
        ListView list = history.findViewById(R.id.listMessage);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("First", text(list, 0, R.id.text2));

        history.findViewById(R.id.btn_send_message).performClick();
        assertEquals("Message is empty!!!", ShadowToast.getTextOfLatestToast());
        ((EditText) history.findViewById(R.id.EditMessage)).setText("Stuck in traffic");
        history.findViewById(R.id.btn_send_message).performClick();
        standIn.until("the message", () -> !st.inbox(StandIn.LOGIN).isEmpty());
        assertEquals("0", st.inbox(StandIn.LOGIN).get(0)[1]);
        assertEquals("Stuck in traffic", st.inbox(StandIn.LOGIN).get(0)[2]);

        // "#clear" is a command: it wipes the history and opens no message.
        st.sendMessage(StandIn.LOGIN, "#clear");
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), standIn.gv.getF_message());
        standIn.until("the history wiped", () -> file.length() == 0);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        menu.findViewById(R.id.btn_menu_messages).performClick();
        history = Robolectric.buildActivity(MessageActivity.class, started(MessageActivity.class)).setup().get();
        assertEquals(0, ((ListView) history.findViewById(R.id.listMessage)).getAdapter().getCount());
    }
}
