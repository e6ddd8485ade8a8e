/*
 * Builds the end-of-game summary from the Player: level, deepest level reached, monsters defeated,
 * items picked up, score and last status. It also shows the rip image only when a cause of death
 * is set. Its one clickable view, the send button, opens a SendRecordDialog. When that dialog is
 * dismissed, this one dismisses itself, which in turn fires the dismiss listener the caller
 * supplied.
 */
package jp.ne.tordavel.traque.com;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import jp.ne.tordavel.traque.hack.R;

public class GameOverDialog extends PopupDialog implements View.OnClickListener,
        DialogInterface.OnDismissListener {

    Player mPlayer;
    GroundMap mGroundMap;
    TextView mYourLevel;
    TextView mYouReached;
    TextView mYouDefeated;
    TextView mYouPickup;
    TextView mScore;
    TextView mLastStatus;
    Button mSend;
    ImageView mRipImage;

    public GameOverDialog(Context context, DialogInterface.OnDismissListener l, Player player,
            GroundMap groundMap) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.gameover);

        setOnDismissListener(l);

        mPlayer = player;
        mGroundMap = groundMap;

        mYourLevel = findViewById(R.id.player_level);
        mYouReached = findViewById(R.id.you_reached);
        mYouDefeated = findViewById(R.id.you_defeated);
        mYouPickup = findViewById(R.id.you_pickedup);
        mScore = findViewById(R.id.score);
        mLastStatus = findViewById(R.id.last_status);
        mSend = findViewById(R.id.send_record);
        mRipImage = findViewById(R.id.rip);

        Utils.log("Player: " + player);
        Utils.log("Player level: " + player.level);
        Utils.log("Player max level: " + player.scoreMaxLevel);
        Utils.log("Player defeated: " + player.scoreDefeated);

        mYourLevel.setText(player.level + "");
        mYouReached.setText(player.scoreMaxLevel + "");
        mYouDefeated.setText(player.scoreDefeated + "");
        mYouPickup.setText(player.scorePickedUp + "");
        mScore.setText(player.getScore() + "");
        mLastStatus.setText(player.getLastStatus(context));
        mSend.setOnClickListener(this);

        if (player.causeOfDeath == null) {
            mRipImage.setVisibility(View.GONE);
        } else {
            mRipImage.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Only mSend is registered with this listener, so the clicked view is not checked; the
     * last-status text already on screen is passed on rather than recomputed.
     */
    @Override
    public void onClick(View v) {
        // 送信ダイアログ
        SendRecordDialog dialog = new SendRecordDialog(getContext(),
                mPlayer, mGroundMap, mLastStatus.getText().toString());
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    /**
     * Registered only on the SendRecordDialog, so however that dialog ends, the game-over dialog
     * also closes and the caller's listener runs.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // 画面遷移せずに終了する
        dismiss();
    }
}
