/*
 * Draws the game and reads gestures for the GameActivity that hosts this view, which it reaches
 * through its context. Sizing sets the shared cell size and drawing calls drawGround. A single tap
 * becomes a cell offset from the player's center cell, passed to tap, and a long press opens the
 * direction dialog.
 */
package jp.ne.tordavel.traque.com;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the floor around the player and turns taps into moves: a tap on a cell, a long press
 * for the direction dialog.
 */
public class GameView extends View {
    private final GestureDetector mGestureDetector;

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int size = GameActivity.mCellSize;
                // The origin matches drawGround's left and top. Example: width 1080, size 120 and
                // a tap at x 300 give (300 - 480) / 120 = -1.5, which floor makes -2, two cells
                // left; a plain cast would give -1.
                int dx = (int) Math.floor((e.getX() - (getWidth() / 2 - size / 2)) / size);
                int dy = (int) Math.floor((e.getY() - (getHeight() / 2 - size / 2)) / size);
                getGame().tap(dx, dy);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                getGame().openDirections();
            }
        });
        // Every tap counts, however quickly it follows the last one.
        mGestureDetector.setOnDoubleTapListener(null);
    }

    private GameActivity getGame() {
        // The view only works inside a GameActivity, since its context is cast to one.
        return (GameActivity) getContext();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Nine cells span the width when mPortrait is set and the height otherwise.
        GameActivity.mCellSize = (getGame().mPortrait ? w : h) / 9;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        getGame().drawGround(canvas, getWidth(), getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }
}
