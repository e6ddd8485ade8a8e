/*
 * Shows a popup with north, south, west and east buttons and a close button, and turns each button
 * press or directional-pad key into a unit offset passed to the Callback given at construction.
 * North and up give (0, -1), south and down give (0, 1), west and left give (-1, 0), and east and
 * right give (1, 0). Choosing a direction does not close the dialog; only the close button calls
 * dismiss.
 */
package jp.ne.tordavel.traque.com;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import jp.ne.tordavel.traque.hack.R;

public class DirectionDialog extends PopupDialog implements
        View.OnClickListener {

    public interface Callback {
        void onSelectDirection(int dx, int dy);
    }

    private Button mNorth;
    private Button mSouth;
    private Button mWest;
    private Button mEast;
    private Button mCloseButton;
    private Callback mCallback;

    /** コンストラクタ */
    public DirectionDialog(Context context, Callback callback) {
        super(context);

        // レイアウトをセット
        setContentView(R.layout.direction_dialog);

        setTitle(R.string.direction);

        mCallback = callback;

        mNorth = findViewById(R.id.north);
        mSouth = findViewById(R.id.south);
        mWest = findViewById(R.id.west);
        mEast = findViewById(R.id.east);
        mCloseButton = findViewById(R.id.close);

        mNorth.setOnClickListener(this);
        mSouth.setOnClickListener(this);
        mWest.setOnClickListener(this);
        mEast.setOnClickListener(this);
        mCloseButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        if (v == mNorth) {
            direction(0, -1);
        }

        if (v == mSouth) {
            direction(0, 1);
        }

        if (v == mWest) {
            direction(-1, 0);
        }

        if (v == mEast) {
            direction(1, 0);
        }

        if (v == mCloseButton) {
            dismiss();
        }
    }

    /**
     * The callback runs first for the four direction keys, then every key goes on to the inherited
     * handler, so other keys still get the parent's handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // 左右キーと上下キーのみ検知する
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
            direction(0, -1);
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            direction(0, 1);
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            direction(-1, 0);
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            direction(1, 0);
            break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Both touch and key input reach the callback through this one method.
     */
    private void direction(int dx, int dy) {
        mCallback.onSelectDirection(dx, dy);
    }

}
