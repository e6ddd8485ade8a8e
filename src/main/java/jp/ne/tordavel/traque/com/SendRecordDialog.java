/*
 * Dialog that asks for a nickname and uploads the player's score to the backend. The constructor
 * prefills the nickname saved last time. A button click saves the name, shows a progress dialog
 * and runs a background task that copies the Player fields, the last status text and the app
 * version into a TraqueScore, then sends it through TraqueService. Afterwards the progress dialog
 * closes, and after a send without an I/O error this dialog closes too.
 */
package jp.ne.tordavel.traque.com;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.appspot.moaiapps_moaione.traque.model.TraqueScore;

import java.io.IOException;
import java.io.InputStream;

import jp.ne.tordavel.traque.hack.R;

public class SendRecordDialog extends Dialog implements View.OnClickListener,
    SimpleHttpRequest.Listener {

  private Button mButton;
  private EditText mPlayerName;
  private Player mPlayer;
  private GroundMap mGroundMap;
  private ProgressDialog mProgressDialog;
  private String mLastStatus;

  private static class Result {
    public int records;
    public int rank;
  }

  public SendRecordDialog(Context context, Player player, GroundMap groundMap,
      String lastStatus) {
    super(context);
    setTitle(R.string.send_record);
    mPlayer = player;
    mGroundMap = groundMap;

    setContentView(R.layout.send_record);
    mButton = findViewById(R.id.send_button);
    mButton.setOnClickListener(this);

    mPlayerName = findViewById(R.id.nickname);
    // The name saved by the previous upload, or null on first use, which leaves the field empty.
    final String playerName = Utils.loadString(context, "playerName", null);
    mPlayerName.setText(playerName);
    mLastStatus = lastStatus;
  }

  @Override
  public void onClick(View v) {
    mProgressDialog = ProgressDialog.show(this.getContext(),
        this.getContext().getString(R.string.send),
        this.getContext().getString(R.string.processing));
    // Read on the UI thread before the task starts, since views must not be touched from
    // doInBackground.
    final String playerName = mPlayerName.getText().toString();
    Utils.saveString(getContext(), "playerName", playerName);
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        final TraqueScore score = new TraqueScore();
        try {
          score.setPlayerName(playerName);
          score.setScore(mPlayer.getScore());
          score.setPlayerLevel(mPlayer.level);
          score.setDungeonLevel(mPlayer.scoreMaxLevel);
          score.setItemsPickedUp(mPlayer.scorePickedUp);
          score.setMonstersDefeated(mPlayer.scoreDefeated);
          score.setLastStatus(mLastStatus);
          try {
            PackageInfo packageInfo =
                getContext().getPackageManager().getPackageInfo(Utils.PACKAGE,
                    0);
            score.setAppVersion(packageInfo.versionName);
          } catch (PackageManager.NameNotFoundException e) {
            // Turns the checked lookup failure into an unchecked one that ends the background
            // task.
            throw new RuntimeException(e);
          }

          final TraqueService service = new TraqueService(getContext());
          service.sendScore(score);
        } catch (IOException e) {
          e.printStackTrace();
          // Marks the task cancelled, so onCancelled runs instead of onPostExecute and the record
          // dialog stays open for another try.
          this.cancel(false);
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        mProgressDialog.dismiss();
        // Reached only when no I/O error occurred, so this dialog closes only then.
        SendRecordDialog.this.dismiss();
      }

      @Override
      protected void onCancelled() {
        mProgressDialog.dismiss();
      }
    }.execute();
  }

  @Override
  public void onSimpleRequestFail() {
    Toast.makeText(getContext(), "Failed", Toast.LENGTH_LONG).show();
    mProgressDialog.dismiss();
  }

  @Override
  public void onSimpleRequestFinish(InputStream is) {
    mProgressDialog.dismiss();
    dismiss();
  }
}
