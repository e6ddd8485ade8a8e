/*
 * Shows an overview of the current level, drawn from the GroundMap at one pixel per cell and
 * enlarged eight times; any touch on the dialog closes it.
 */
package jp.ne.tordavel.traque.com;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.ImageView;

import jp.ne.tordavel.traque.hack.R;

public class MapDialog extends PopupDialog {

    private GroundMap mMap;
    private ImageView mImage;
    private Player mPlayer;

    public MapDialog(Context context, GroundMap map, Player player) {
        super(context);

        setContentView(R.layout.map);
        setTitle(context.getString(R.string.level, map.getLevel()));

        mMap = map;
        mImage = findViewById(R.id.image);
        mPlayer = player;
        updateImage();
    }

    private void updateImage() {

        // One pixel per cell, so a 40 by 30 map gives a 40 by 30 bitmap and a 320 by 240 image
        // after scaling.
        Bitmap bmp = Bitmap.createBitmap(mMap.getWidth(), mMap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        Paint blackPaint = new Paint();
        blackPaint.setColor(Color.BLACK);

        Paint treasurePaint = new Paint();
        treasurePaint.setColor(Color.YELLOW);

        Paint wallPaint = new Paint();
        wallPaint.setColor(Color.GRAY);

        Paint objectPaint = new Paint();
        objectPaint.setColor(Color.GREEN);

        Paint playerPaint = new Paint();
        playerPaint.setColor(Color.CYAN);

        canvas.drawRect(0, 0, bmp.getWidth(), bmp.getHeight(), blackPaint);

        for (int x = 0; x < bmp.getWidth(); x++) {
            // Drawing order decides a cell's colour: wall grey, then unopened treasure yellow,
            // then object green, each overwriting the last at the same pixel.
            for (int y = 0; y < bmp.getHeight(); y++) {

                // セルを取得
                GroundMap.Cell cell = mMap.getAt(x, y);

                // マップの状態を反映してゆく
                if (cell.wallType != GroundMap.WALL_NONE)
                    canvas.drawPoint(x, y, wallPaint);
                if (cell.treasureType != 0
                        && cell.treasureOpened == false) {
                    canvas.drawPoint(x, y, treasurePaint);
                }
                if (cell.objectType != GroundMap.OBJ_NONE)
                    canvas.drawPoint(x, y, objectPaint);
            }
        }

        // Drawn after the whole map so the player's cyan pixel is never covered.
        canvas.drawPoint(mPlayer.gx, mPlayer.gy, playerPaint);

        // マップを８倍の大きさにして表示
        Bitmap scaled = Bitmap.createScaledBitmap(bmp, bmp.getWidth() * 8,
                bmp.getHeight() * 8, false);

        mImage.setImageBitmap(scaled);

        // Scaling by eight makes a separate bitmap, so the unscaled source can be released once
        // the scaled copy is in the view.
        bmp.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch anywhere on the dialog closes it; returning true consumes the event.
        dismiss();
        return true;
    }
}
