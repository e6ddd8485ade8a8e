/*
 * Title screen with new game, load, ranking and debug buttons. onCreate wires the buttons and
 * shows the version in the window title, hiding the debug button in builds that are not
 * debuggable. onResume checks for a save file to decide whether loading is offered. Each game
 * button opens the portrait or landscape game screen, chosen from the current orientation, with a
 * newGame extra, a debugGame extra or no extra, then closes the title screen.
 */
package jp.ne.tordavel.traque.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;

import jp.ne.tordavel.traque.hack.R;

public class TitleActivity extends Activity implements View.OnClickListener {
  private Button mNewGame;
  private Button mLoadGame;
  private Button mRanking;
  private Button mDebugGame;
  /**
   * Set in onResume from whether the save file exists; the new-game button reads it to decide
   * whether to ask before starting over.
   */
  private boolean mStateExists;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.title_view);

    mNewGame = findViewById(R.id.new_game);
    mLoadGame = findViewById(R.id.load_game);
    mRanking = findViewById(R.id.ranking);
    mDebugGame = findViewById(R.id.debug_game);

    PackageInfo packageInfo = null;
    try {
      packageInfo =
          getPackageManager().getPackageInfo(getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    // The DEBUG suffix appears only on debuggable builds.
    setTitle("TraqueHack " +
        packageInfo.versionName +
        (Utils.debuggable(this) ? " DEBUG" : ""));

    mNewGame.setOnClickListener(this);
    mLoadGame.setOnClickListener(this);
    mRanking.setOnClickListener(this);
    mDebugGame.setOnClickListener(this);

    if (! Utils.debuggable(this)) {
      mDebugGame.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Re-checked on every resume, not just at creation.
    final File file = new File(getFilesDir(), "save_0.dat");
    mStateExists = file.exists();
    if (! mStateExists) {
      // Only ever disables the button here; when the file exists, the button keeps its current
      // state.
      mLoadGame.setEnabled(false);
    }
  }

  @Override
  public void onClick(View v) {
    if (v == mNewGame) {
      // With a save present, starting over asks for confirmation first; choosing no leaves the
      // title screen open.
      if (mStateExists) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm);
        builder.setMessage(R.string.sure_to_new);
        builder.setPositiveButton(R.string.yes,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(
                    TitleActivity.this, getGameActivityClass());
                intent.putExtra("newGame", true);
                startActivity(intent);
                // Finishing means Back from the game screen does not return to this title screen.
                finish();
              }
            });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
      } else {
        Intent intent = new Intent(
            TitleActivity.this, getGameActivityClass());
        intent.putExtra("newGame", true);
        startActivity(intent);
        finish();
      }
    }
    if (v == mLoadGame) {
      loadGame();
    }
    if (v == mDebugGame) {
      Intent intent = new Intent(
          TitleActivity.this, getGameActivityClass());
      intent.putExtra("debugGame", true);
      startActivity(intent);
      finish();
    }
    // Opens the ranking page in whatever app handles web links, without finishing this screen.
    if (v == mRanking) {
      final Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      intent.setData(Uri.parse("https://ranking-server.example/traque/ranking"));
      this.startActivity(intent);
    }
  }

  private void loadGame() {
    // Launches with no extra, unlike the new-game and debug paths.
    Intent intent = new Intent(
        TitleActivity.this, getGameActivityClass());
    startActivity(intent);
    finish();
  }

  private Class<?> getGameActivityClass() {
    // Landscape gets GameLandscapeActivity; portrait and any other orientation get GameActivity.
    return getResources().getConfiguration().orientation ==
        Configuration.ORIENTATION_LANDSCAPE ?
            GameLandscapeActivity.class :
            GameActivity.class;
  }
  
  /**
   * Reads the images XML resource to its end and discards every event, only to fail loudly if it
   * cannot be parsed; the original cause is not kept.
   */
  public void test() {
    XmlResourceParser parser = getResources().getXml(R.xml.images);
    try {
      int type = parser.getEventType();
      while (type != XmlPullParser.END_DOCUMENT) {
        type = parser.next();
      }
    } catch (Exception e) {
      throw new RuntimeException("program file is broken");
    } finally {
      parser.close();
    }
  }
}
