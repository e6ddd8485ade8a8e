/*
 * Draws a left-aligned bar filled with mColor, whose width is the view width times mCurrentValue
 * divided by mGaugeMax; a 200-pixel view with current 30 and gauge maximum 100 fills 60 pixels.
 */
package jp.ne.tordavel.traque.com;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class GaugeView extends View {
    int mMaxValue;
    int mGaugeMax;
    int mCurrentValue;
    int mColor = Color.GREEN;

    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        Paint p = new Paint();
        p.setColor(mColor);
        p.setStyle(Paint.Style.FILL);

        RectF rect = new RectF(0, 0, (float) width * mCurrentValue / mGaugeMax, height);
        canvas.drawRect(rect, p);
    }

    public void setColor(int color) {
        mColor = color;
    }

    /**
     * Both setters call invalidate so the bar is redrawn; setValues is the one that sets the
     * divisor used in draw.
     */
    public void setValues(int gaugeMax, int maxValue, int currentValue) {
        this.mGaugeMax = gaugeMax;
        this.mMaxValue = maxValue;
        this.mCurrentValue = currentValue;
        invalidate();
    }

    public void setValue(int currentValue) {
        this.mCurrentValue = currentValue;
        invalidate();
    }
}
