/*
 * Robolectric tests of sending a game record from the game-over dialog to a local ScoreServer.
 * gameOver builds a game and kills the player with a poison potion, openSend and send click
 * through the send dialog, and await pumps the main looper while the send finishes off the main
 * thread. The tests check the JSON the server received, which dialogs close, that the nickname is
 * remembered, and what happens when no server is running. tearDown stops the server and clears
 * SCORES, which is static and would otherwise leak between tests.
 */
package jp.ne.tordavel.traque.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import jp.ne.tordavel.traque.hack.R;
import traque.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class SendRecordTest {
    private HttpServer mServer;
    private GameActivity mGame;

    @After
    public void tearDown() {
        // The failure test never starts a server, so mServer can be null here.
        if (mServer != null) {
            mServer.stop(0);
        }
        ScoreServer.SCORES.clear();
    }

    /** Starts a new game, drinks a poison potion with little energy left: the game-over dialog. */
    private Dialog gameOver() {
        Context ctx = RuntimeEnvironment.getApplication();
        mGame = Robolectric.buildActivity(GameActivity.class,
                new Intent(ctx, GameActivity.class).putExtra("newGame", true)).setup().get();
        Player p = mGame.mPlayer;
        // Distinct values 3, 4, 5 and 6 let each JSON field be traced to the player field it came
        // from.
        p.level = 3;
        p.scoreMaxLevel = 4;
        p.scoreDefeated = 5;
        p.scorePickedUp = 6;
        // 10 energy is less than the poison takes, so using it through a TREASURE_INSTANCE
        // selection ends the game at once.
        p.energy = 10;
        Selection poison = new Selection();
        poison.category = Selection.Category.TREASURE_INSTANCE;
        poison.treasure = new Treasure(Treasure.TreasureType.POISON_POTION);
        p.treasures.add(poison.treasure);
        mGame.use(poison);
        Dialog over = ShadowDialog.getLatestDialog();
        assertTrue(over instanceof GameOverDialog && over.isShowing());
        return over;
    }

    private static Dialog openSend(Dialog over) {
        over.findViewById(R.id.send_record).performClick();
        Dialog send = ShadowDialog.getLatestDialog();
        assertTrue(send instanceof SendRecordDialog && send.isShowing());
        return send;
    }

    /** Types the name, presses Send and returns the progress dialog. */
    private static Dialog send(Dialog send, String name) {
        ((EditText) send.findViewById(R.id.nickname)).setText(name);
        send.findViewById(R.id.send_button).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times with 50 ms sleeps, about 10 seconds, because the send runs off the
        // main thread and posts its result back to the looper. A final idle runs anything posted
        // after the last check.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void sendPostsRecordClosesDialogsAndOpensTitle() throws Exception {
        mServer = ScoreServer.start(ScoreServer.PORT);
        Dialog over = gameOver();
        String lastStatus = ((TextView) over.findViewById(R.id.last_status)).getText().toString();
        Dialog sendDialog = openSend(over);
        Dialog progress = send(sendDialog, "Alice");
        // The send dialog closes only after a successful send, which ends the wait.
        await(() -> !sendDialog.isShowing());

        assertEquals(1, ScoreServer.SCORES.size());
        JsonObject json = JsonParser.parseString(ScoreServer.SCORES.get(0)).getAsJsonObject();
        assertEquals("Alice", json.get("playerName").getAsString());
        assertEquals(mGame.mPlayer.getScore(), json.get("score").getAsInt());
        assertEquals(3, json.get("playerLevel").getAsInt());
        assertEquals(4, json.get("dungeonLevel").getAsInt());
        assertEquals(6, json.get("itemsPickedUp").getAsInt());
        assertEquals(5, json.get("monstersDefeated").getAsInt());
        assertFalse(lastStatus.isEmpty());
        assertEquals(lastStatus, json.get("lastStatus").getAsString());
        // The record carries appVersion 1.0 and the same last status text shown in the game-over
        // dialog.
        assertEquals("1.0", json.get("appVersion").getAsString());

        assertFalse(progress.isShowing());
        assertFalse(over.isShowing());
        assertEquals(TitleActivity.class.getName(),
                shadowOf(mGame).getNextStartedActivity().getComponent().getClassName());
        assertTrue(mGame.isFinishing());
    }

    @Test
    public void nicknameSentLastIsPrefilledNextTime() throws Exception {
        mServer = ScoreServer.start(ScoreServer.PORT);
        Dialog first = openSend(gameOver());
        send(first, "Bob");
        await(() -> !first.isShowing());

        // A second game's send dialog opens with the nickname sent last, Bob.
        Dialog next = openSend(gameOver());
        assertEquals("Bob", ((EditText) next.findViewById(R.id.nickname)).getText().toString());
    }

    @Test
    public void failedSendClosesProgressAndKeepsSendDialogOpen() throws Exception {
        // No server is started, so the send fails. The progress dialog closes, the send and
        // game-over dialogs stay open, nothing is stored and the activity does not finish.
        Dialog over = gameOver();
        Dialog sendDialog = openSend(over);
        Dialog progress = send(sendDialog, "Carol");
        await(() -> !progress.isShowing());

        assertTrue(sendDialog.isShowing());
        assertTrue(over.isShowing());
        assertTrue(ScoreServer.SCORES.isEmpty());
        assertFalse(mGame.isFinishing());
    }
}
