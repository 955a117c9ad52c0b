/*
 * Draws a horizontal ruler that the user drags to pick an integer value, with a fixed arrow bitmap
 * marking the centre. Touch events go to a HorizontalWheelScroller, whose callback reports pixel
 * deltas. applyScrollDelta turns each whole unitSize of travel into one step of value and keeps
 * the remainder in scrollOffset, which drawTicks uses to shift the ticks. When scrolling finishes
 * or is justified, settleOutOfRange first pulls an out-of-range value back, and then the sub-unit
 * offset is cleared. A HorizontalScrollListener hears the start, each value change and the end.
 */
package com.ixmenia.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixmenia.snake.R;

public class RulerWheel extends View {
  /**
   * onSizeChanged sets the three tick lengths as fractions of the content height. They stay 0
   * until the view has a size, and onDraw treats that as the signal to draw nothing.
   */
  private int midTickLength;
  private int minorTickLength;
  private int majorTickLength;

  private int textSize = 36;

  /**
   * Pixels between adjacent ticks; each tick is one unit of value.
   */
  private int unitSize;

  /**
   * The tick value under the centre arrow. During a drag it can move past minValue or maxValue,
   * but getValue and listener calls report it clamped.
   */
  private int value;
  private int minValue;
  private int maxValue;

  /**
   * Either 2 or 5, chosen by the rulerStepMode attribute. It decides which ticks are major and how
   * labels are numbered.
   */
  private int tickStep = 5;

  private boolean showLabels;

  private Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  private Bitmap arrowBitmap;
  private int majorColor;
  private int midColor;
  private int minorColor;
  /**
   * The width of the text "0", used as the distance from the bottom of the content area to each
   * label's baseline.
   */
  private float zeroTextWidth;

  public RulerWheel(Context context) {
    this(context, null);
  }

  public RulerWheel(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public RulerWheel(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    // scrollCallback is a field initializer, and Java runs those right after super() returns, so
    // it is already set when handed to the scroller here.
    scroller = new HorizontalWheelScroller(context, scrollCallback);

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RulerWheel);

    int arrowRes = a.getResourceId(R.styleable.RulerWheel_rulerArrow, R.mipmap.ruler_mid_arraw);
    arrowBitmap = BitmapFactory.decodeResource(getResources(), arrowRes);

    tickPaint.setStrokeWidth(a.getDimensionPixelSize(R.styleable.RulerWheel_rulerLineWidth, 4));
    majorColor = a.getColor(R.styleable.RulerWheel_rulerMajorColor, Color.BLACK);
    midColor = a.getColor(R.styleable.RulerWheel_rulerMidColor, Color.BLACK);
    minorColor = a.getColor(R.styleable.RulerWheel_rulerMinorColor, Color.BLACK);

    textSize = a.getInteger(R.styleable.RulerWheel_rulerTextSize, 36);

    value = a.getInteger(R.styleable.RulerWheel_rulerValue, 0);
    maxValue = a.getInteger(R.styleable.RulerWheel_rulerMaxValue, 100);
    minValue = a.getInteger(R.styleable.RulerWheel_rulerMinValue, 0);

    // Must run before resolveUnitSize, which reads tickStep to pick its default spacing. Mode 1
    // gives steps of 2; any other value gives steps of 5.
    tickStep = resolveTickStep(a.getInteger(R.styleable.RulerWheel_rulerStepMode, 0));

    // A missing or zero rulerUnitSize becomes 80 px for step 2 or 20 px for step 5.
    unitSize = resolveUnitSize(a.getDimensionPixelSize(R.styleable.RulerWheel_rulerUnitSize, 0));

    showLabels = a.getBoolean(R.styleable.RulerWheel_rulerShowLabels, false);

    textPaint.setTextSize(textSize);
    textPaint.setTextAlign(Paint.Align.CENTER);
    zeroTextWidth = Layout.getDesiredWidth("0", textPaint);

    a.recycle();
  }

  private int resolveTickStep(int mode) {
    if (mode == 1) {
      tickStep = 2;
    } else {
      tickStep = 5;
    }
    return tickStep;
  }

  /**
   * Only a zero size is replaced. The parameter shadows the field, so the default is written to
   * this.unitSize and also returned for the caller's assignment.
   */
  private int resolveUnitSize(int unitSize) {
    if (unitSize == 0) {
      if (tickStep == 2) {
        this.unitSize = 80;
      } else {
        this.unitSize = 20;
      }
      unitSize = this.unitSize;
    }
    return unitSize;
  }

  /**
   * Only the lower bound is applied: a value above maxValue is stored as given, and getValue then
   * reports maxValue. scrollOffset is left unchanged.
   */
  public void setValue(int value) {
    this.value = value < minValue ? minValue : value;
    invalidate();
  }

  public int getValue() {
    return Math.min(Math.max(minValue, value), maxValue);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The width follows the parent's spec. The height is always the arrow bitmap's height plus
    // vertical padding, e.g. a 60 px arrow with 8 px above and below gives 76.
    int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
    int h = arrowBitmap.getHeight() + getPaddingTop() + getPaddingBottom();

    setMeasuredDimension(w, h);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (w == 0 || h == 0) return;

    int tickHeight = h - getPaddingTop() - getPaddingBottom();
    // Uses integer division of the content height, e.g. 76 − 16 = 60 gives major 20, mid 15 and
    // minor 7. A content height under 8 leaves minorTickLength at 0.
    majorTickLength = tickHeight / 3;
    midTickLength = tickHeight / 4;
    minorTickLength = tickHeight / 8;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Skips drawing before onSizeChanged has set the tick lengths, or when the content is too
    // short for a minor tick.
    if (minorTickLength == 0) return;

    int w = getWidth() - getPaddingLeft() - getPaddingRight();
    int h = getHeight() - getPaddingTop() - getPaddingBottom();

    drawTicks(canvas, w, h, getPaddingTop());
    drawArrow(canvas, w, h);
  }

  /**
   * Adds a pixel delta to scrollOffset and moves value one step against each whole unitSize.
   * Java's truncating division leaves a remainder with the offset's sign. With unitSize 20, offset
   * 5 and delta 38, the offset becomes 43, value falls by 2 and 3 px remain. With a total of -43
   * instead, value rises by 2 and -3 px remain.
   */
  private void applyScrollDelta(int scrollValue) {
    this.scrollOffset += scrollValue;

    int offsetValue = scrollOffset / unitSize;

    if (offsetValue != 0) {
      // Both values given to the listener are clamped to the range, so a drag beyond either end
      // can report equal old and new values.
      int previousValue = Math.min(Math.max(minValue, this.value), maxValue);
      this.value -= offsetValue;
      this.scrollOffset -= offsetValue * unitSize;
      if (scrollListener != null) {
        int currentValue = Math.min(Math.max(minValue, this.value), maxValue);
        scrollListener.onScrolling(this, previousValue, currentValue);
      }
    }

    invalidate();
  }

  private void drawTicks(Canvas canvas, int width, int height, int top) {
    // Draws enough ticks to cover half the width plus two spare, e.g. width 400 and unitSize 20
    // give 12. Each pass draws one tick at value + i right of centre and one at value − i left of
    // it, so i = 0 paints the centre tick twice.
    int count = (int) Math.ceil(width / 2f / unitSize) + 2;

    // The local copies give the whole pass one consistent offset and value.
    int lastScrollOffset = scrollOffset;
    int lastValue = value;

    for (int i = 0; i < count; i++) {
      // Positions are measured from the content's centre and shifted by the pending sub-unit
      // offset. A tick is drawn only if it stays within the content width and its value is inside
      // minValue..maxValue.
      float tickX = lastScrollOffset + width / 2f + unitSize * i;
      int tickValue = lastValue + i;
      if (tickX <= width && tickValue >= minValue && tickValue <= maxValue) {
        // With step 2, every even value is major and labelled with half its value, so 8 reads 4.
        // With step 5, multiples of 10 are major and labelled as is, other multiples of 5 are
        // mid-length, and all other values are minor.
        if (tickValue % tickStep == 0) {
          if (tickStep == 2) {
            tickPaint.setColor(majorColor);
            canvas.drawLine(tickX, top, tickX, majorTickLength + top, tickPaint);
            if (showLabels) {
              canvas.drawText(String.valueOf(tickValue / 2), tickX, height - zeroTextWidth,
                  textPaint);
            }
          } else if (tickStep == 5) {
            if (tickValue % 10 == 0) {
              tickPaint.setColor(majorColor);
              canvas.drawLine(tickX, top, tickX, majorTickLength + top, tickPaint);
              if (showLabels) {
                canvas.drawText(String.valueOf(tickValue), tickX, height - zeroTextWidth,
                    textPaint);
              }
            } else {
              tickPaint.setColor(midColor);
              canvas.drawLine(tickX, top, tickX, midTickLength + top, tickPaint);
            }
          }
        } else {
          tickPaint.setColor(minorColor);
          canvas.drawLine(tickX, top, tickX, minorTickLength + top, tickPaint);
        }
      }

      // The mirrored tick left of centre is kept only while its x lies right of the left padding.
      tickX = lastScrollOffset + width / 2f - unitSize * i;
      tickValue = lastValue - i;
      if (tickX > getPaddingLeft() && tickValue >= minValue && tickValue <= maxValue) {
        if (tickValue % tickStep == 0) {
          if (tickStep == 2) {
            tickPaint.setColor(majorColor);
            canvas.drawLine(tickX, top, tickX, majorTickLength + top, tickPaint);
            if (showLabels) {
              canvas.drawText(String.valueOf(tickValue / 2), tickX, height - zeroTextWidth,
                  textPaint);
            }
          } else if (tickStep == 5) {
            if (tickValue % 10 == 0) {
              tickPaint.setColor(majorColor);
              canvas.drawLine(tickX, top, tickX, majorTickLength + top, tickPaint);
              if (showLabels) {
                canvas.drawText(String.valueOf(tickValue), tickX, height - zeroTextWidth, textPaint);
              }
            } else {
              tickPaint.setColor(midColor);
              canvas.drawLine(tickX, top, tickX, midTickLength + top, tickPaint);
            }
          }
        } else {
          tickPaint.setColor(minorColor);
          canvas.drawLine(tickX, top, tickX, minorTickLength + top, tickPaint);
        }
      }
    }
  }

  private void drawArrow(Canvas canvas, int width, int height) {
    // Centres the arrow within the content size; the padding offsets are not added.
    int left = (width - arrowBitmap.getWidth()) / 2;
    int top = (height - arrowBitmap.getHeight()) / 2;
    canvas.drawBitmap(arrowBitmap, left, top, arrowPaint);
  }

  /**
   * Set on the first move that is mostly horizontal, and cleared on up or cancel.
   */
  private boolean dragging;

  private float downY;

  private float downX;

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // A disabled ruler still consumes every event but never passes it to the scroller, so it
    // cannot be dragged.
    if (!isEnabled()) return true;

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        downX = event.getX();
        downY = event.getY();
        break;
      case MotionEvent.ACTION_MOVE:
        // On the first move whose horizontal travel exceeds its vertical travel, ancestors are
        // barred from intercepting, so a vertically scrolling parent cannot take over the drag.
        // The ban lasts until up or cancel.
        if (!dragging && Math.abs(event.getY() - downY) < Math.abs(event.getX() - downX)) {
          dragging = true;
          if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
          }
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (getParent() != null) {
          getParent().requestDisallowInterceptTouchEvent(false);
        }
        dragging = false;
        break;
    }

    // Every event of an enabled view, including the first down, reaches the scroller. The
    // scroller's answer becomes this view's return value.
    return scroller.onTouchEvent(event);
  }

  private HorizontalWheelScroller scroller;

  private int scrollOffset;

  /**
   * True between onStarted and the matching end notification, so onScrollEnd is sent once per
   * scroll.
   */
  private boolean scrolling;

  HorizontalWheelScroller.HorizontalScrollCallback scrollCallback =
      new HorizontalWheelScroller.HorizontalScrollCallback() {
    @Override
    public void onStarted() {
      scrolling = true;
      notifyScrollStart();
    }

    @Override
    public void onScroll(int delta) {
      applyScrollDelta(delta);
    }

    @Override
    public void onFinished() {
      // If the value lies outside the range, a return scroll has just been started, and the end
      // notification waits for a later finish.
      if (settleOutOfRange()) {
        return;
      }

      if (scrolling) {
        notifyScrollEnd();
        scrolling = false;
      }

      // Drops any leftover sub-unit offset so the ticks line up exactly on value.
      scrollOffset = 0;
      invalidate();
    }

    @Override
    public void onJustify() {
      if (settleOutOfRange()) {
        return;
      }

      // Offsets of one pixel or less are left as they are.
      if (Math.abs(scrollOffset) <= 1) {
        return;
      }

      // The distance passed depends on which half-unit band the offset falls in. With unitSize 20,
      // an offset of -14 gives scroll(6), 14 gives scroll(-6), and 7 gives scroll(7).
      if (scrollOffset < -unitSize / 2) {
        scroller.scroll(unitSize + scrollOffset, 0);
      } else if (scrollOffset > unitSize / 2) {
        scroller.scroll(scrollOffset - unitSize, 0);
      } else {
        scroller.scroll(scrollOffset, 0);
      }
    }
  };

  /**
   * When value lies beyond either bound, clears scrollOffset, asks the scroller to cover the whole
   * distance past that bound, and returns true. Otherwise it returns false. For example, minValue
   * 0, value -3 and unitSize 20 give delta -60, so scroll(60, 100) is requested.
   */
  private boolean settleOutOfRange() {
    int delta = 0;
    if (value < minValue) {
      delta = (value - minValue) * unitSize;
    } else if (value > maxValue) {
      delta = (value -maxValue) * unitSize;
    }
    if (delta != 0) {
      scrollOffset = 0;
      scroller.scroll(-delta, 100);
      return true;
    }
    return false;
  }

  public void setScrollingListener(HorizontalScrollListener scrollListener) {
    this.scrollListener = scrollListener;
  }

  private HorizontalScrollListener scrollListener;

  private void notifyScrollStart() {
    if (scrollListener != null) {
      scrollListener.onScrollStart(this);
    }
  }

  private void notifyScrollEnd() {
    if (scrollListener != null) {
      scrollListener.onScrollEnd(this);
    }
  }

  /**
   * The oldValue and newValue passed to onScrolling are clamped to minValue..maxValue.
   */
  public interface HorizontalScrollListener {
    void onScrollStart(RulerWheel rulerWheel);

    void onScrolling(RulerWheel rulerWheel, int oldValue, int newValue);

    void onScrollEnd(RulerWheel rulerWheel);
  }
}
