/*
 * Stand-in for the stepper-indicator library's StepperIndicator, which is not served to this
 * build. A small working replacement with the members the wizard calls: it draws one circle per
 * page of a ViewPager, joined by lines, with the steps already passed filled, the current one
 * larger and filled in the highlight colour, follows the pager's page and tells its listeners
 * which step was tapped.
 */
package com.badoualy.stepperindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class StepperIndicator extends View {

    public interface OnStepClickListener {
        void onStepClicked(int step);
    }

    private static final int COLOR_DONE = Color.parseColor("#3F51B5");

    private static final int COLOR_CURRENT = Color.parseColor("#FF4081");

    private static final int COLOR_TODO = Color.parseColor("#BDBDBD");

    private final List<OnStepClickListener> onStepClickListeners = new ArrayList<>();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final float density;

    private int stepCount = 0;

    private int currentStep = 0;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            setCurrentStep(position);
        }
    };

    public StepperIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setStrokeWidth(2 * density);
    }

    /**
     * Shows one step per page of pager's adapter, or one step fewer with keepLastPage, where the
     * last page is a closing page without a step of its own, and follows the pager's page from now
     * on. The adapter must be set on pager first.
     */
    public void setViewPager(ViewPager pager, boolean keepLastPage) {
        stepCount = pager.getAdapter().getCount() - (keepLastPage ? 1 : 0);
        pager.addOnPageChangeListener(pageChangeListener);
        setCurrentStep(pager.getCurrentItem());
    }

    public void addOnStepClickListener(OnStepClickListener listener) {
        onStepClickListeners.add(listener);
    }

    private void setCurrentStep(int step) {
        currentStep = Math.max(0, Math.min(step, stepCount));
        invalidate();
    }

    private float radius() {
        return 8 * density;
    }

    private float stepCenterX(int step) {
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        return getPaddingLeft() + contentWidth * (step + 0.5f) / stepCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (stepCount <= 0) {
            return;
        }
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float r = radius();
        for (int i = 0; i < stepCount - 1; i++) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(i < currentStep ? COLOR_DONE : COLOR_TODO);
            canvas.drawLine(stepCenterX(i) + r * 1.5f, centerY, stepCenterX(i + 1) - r * 1.5f, centerY, paint);
        }
        for (int i = 0; i < stepCount; i++) {
            float x = stepCenterX(i);
            if (i < currentStep) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(COLOR_DONE);
                canvas.drawCircle(x, centerY, r, paint);
            } else if (i == currentStep) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(COLOR_CURRENT);
                canvas.drawCircle(x, centerY, r * 1.25f, paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(COLOR_TODO);
                canvas.drawCircle(x, centerY, r, paint);
            }
        }
    }

    /**
     * A tap selects the step whose slot (an equal share of the width) holds the touch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (stepCount <= 0 || onStepClickListeners.isEmpty()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
                if (contentWidth <= 0) {
                    return true;
                }
                int step = (int) ((event.getX() - getPaddingLeft()) * stepCount / contentWidth);
                if (step >= 0 && step < stepCount) {
                    for (OnStepClickListener listener : onStepClickListeners) {
                        listener.onStepClicked(step);
                    }
                }
                performClick();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
