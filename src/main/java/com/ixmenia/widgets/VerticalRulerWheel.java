/*
 * Draws a vertical ruler that the user drags up or down to pick an integer value, with an arrow
 * bitmap at the centre. It reads the RulerWheel styleable attributes and works like the horizontal
 * ruler. A VerticalWheelScroller reports pixel deltas, and applyScrollDelta turns each whole
 * unitSize into a value step while keeping the rest in scrollOffset. drawTicks lays the ticks out
 * along y, with values growing downward. On finish or justify, an out-of-range value is scrolled
 * back before the offset is cleared. A VerticalScrollListener hears the start, each change and the
 * end.
 */
package com.ixmenia.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixmenia.snake.R;

public class VerticalRulerWheel extends View {
  /**
   * Set by onSizeChanged from the content width, because ticks here are horizontal lines. They
   * stay 0 until then, which makes onDraw return early.
   */
  private int midTickLength;
  private int minorTickLength;
  private int majorTickLength;

  private int textSize = 36;

  /**
   * Vertical pixels between neighbouring ticks.
   */
  private int unitSize;

  /**
   * The tick value at the arrow. It may go past the range while dragging, and getValue clamps what
   * callers see.
   */
  private int value;
  private int minValue;
  private int maxValue;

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
   * Half the text size, rounded down by integer division before widening to float (36 → 18). It is
   * added to a tick's y so the label's baseline sits below the tick line.
   */
  private float textOffset;

  public VerticalRulerWheel(Context context) {
    this(context, null);
  }

  public VerticalRulerWheel(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public VerticalRulerWheel(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    // scrollCallback is set by its field declaration, which runs before this constructor body, so
    // the scroller receives a non-null callback.
    scroller = new VerticalWheelScroller(context, scrollCallback);

    // Reads the same RulerWheel attributes as the horizontal ruler; only the default arrow image
    // differs.
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RulerWheel);

    int arrowRes =
        a.getResourceId(R.styleable.RulerWheel_rulerArrow, R.mipmap.vertical_ruler_mid_arraw);
    arrowBitmap = BitmapFactory.decodeResource(getResources(), arrowRes);

    tickPaint.setStrokeWidth(a.getDimensionPixelSize(R.styleable.RulerWheel_rulerLineWidth, 4));
    majorColor = a.getColor(R.styleable.RulerWheel_rulerMajorColor, Color.BLACK);
    midColor = a.getColor(R.styleable.RulerWheel_rulerMidColor, Color.BLACK);
    minorColor = a.getColor(R.styleable.RulerWheel_rulerMinorColor, Color.BLACK);

    textSize = a.getInteger(R.styleable.RulerWheel_rulerTextSize, 36);

    value = a.getInteger(R.styleable.RulerWheel_rulerValue, 0);
    maxValue = a.getInteger(R.styleable.RulerWheel_rulerMaxValue, 100);
    minValue = a.getInteger(R.styleable.RulerWheel_rulerMinValue, 0);

    // Runs before resolveUnitSize, because that method picks its default from tickStep.
    tickStep = resolveTickStep(a.getInteger(R.styleable.RulerWheel_rulerStepMode, 0));

    // Zero or absent spacing becomes 80 px with step 2 and 20 px with step 5.
    unitSize = resolveUnitSize(a.getDimensionPixelSize(R.styleable.RulerWheel_rulerUnitSize, 0));

    showLabels = a.getBoolean(R.styleable.RulerWheel_rulerShowLabels, false);

    textPaint.setTextSize(textSize);
    textPaint.setTextAlign(Paint.Align.CENTER);
    textOffset = textSize / 2;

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
   * A nonzero argument is returned untouched. For zero, the default is stored in the field and
   * also returned.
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
   * When value is outside minValue..maxValue, clears scrollOffset, passes the negated distance
   * (value − bound) × unitSize to the scroller, and returns true. For example, maxValue 100, value
   * 104 and unitSize 20 give delta 80 and scroll(-80, 100).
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

  /**
   * Values below minValue are raised to it, but values above maxValue are stored unchanged;
   * getValue clamps them for reads.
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
    // Despite the names, w holds the height taken from the height spec, and h holds the width
    // built from the arrow bitmap's width plus horizontal padding. So setMeasuredDimension(h, w)
    // sets width, then height.
    int w = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
    int h = arrowBitmap.getWidth() + getPaddingLeft() + getPaddingRight();

    setMeasuredDimension(h, w);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (w == 0 || h == 0) return;

    // Tick lengths are a third, a quarter and an eighth of the content width, e.g. 48 gives 16, 12
    // and 6.
    int tickHeight = w - getPaddingLeft() - getPaddingRight();
    majorTickLength = tickHeight / 3;
    midTickLength = tickHeight / 4;
    minorTickLength = tickHeight / 8;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Nothing is drawn until the tick lengths are known, or while the content is narrower than 8
    // px.
    if (minorTickLength == 0) return;

    int w = getWidth() - getPaddingLeft() - getPaddingRight();
    int h = getHeight() - getPaddingTop() - getPaddingBottom();

    // Ticks start at the left padding and extend right; the arrow is centred in the content size.
    drawTicks(canvas, w, h, getPaddingLeft());
    drawArrow(canvas, w, h);
  }

  /**
   * Accumulates scroller deltas. Each whole unitSize in scrollOffset lowers value by one, or
   * raises it for a negative offset, and the truncated remainder stays. E.g. unitSize 80, offset
   * 70 and delta 25 give 95, so value drops by 1 and 15 px remain.
   */
  private void applyScrollDelta(int scrollValue) {
    this.scrollOffset += scrollValue;

    int offsetValue = scrollOffset / unitSize;

    if (offsetValue != 0) {
      // The listener sees clamped values, so steps beyond either end report no change.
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

  private void drawTicks(Canvas canvas, int width, int height, int left) {
    // Rows per side are half the content height in units, rounded up, plus two. Height 600 with
    // unitSize 80 gives ceil(3.75) + 2 = 6.
    int count = (int) Math.ceil(height / 2f / unitSize) + 2;

    // The snapshot lets the loop use one offset and value throughout.
    int lastScrollOffset = scrollOffset;
    int lastValue = value;

    for (int i = 0; i < count; i++) {
      // Ticks below the centre carry increasing values: value + i sits i units lower. It is drawn
      // while tickY is within the content height and the value is in range.
      float tickY = lastScrollOffset + height / 2f + unitSize * i;
      int tickValue = lastValue + i;
      if (tickY <= height && tickValue >= minValue && tickValue <= maxValue) {
        // Step 2: even values are long and labelled with half the value, so 8 reads 4. Step 5:
        // multiples of 10 are long and labelled, other multiples of 5 are medium, and the rest are
        // short.
        if (tickValue % tickStep == 0) {
          if (tickStep == 2) {
            tickPaint.setColor(majorColor);
            canvas.drawLine(left, tickY, majorTickLength + left, tickY, tickPaint);
            if (showLabels) {
              // Labels are centred horizontally on x = content width.
              canvas.drawText(String.valueOf(tickValue / 2), width, tickY + textOffset,
                  textPaint);
            }
          } else if (tickStep == 5) {
            if (tickValue % 10 == 0) {
              tickPaint.setColor(majorColor);
              canvas.drawLine(left, tickY, majorTickLength + left, tickY, tickPaint);
              if (showLabels) {
                canvas.drawText(String.valueOf(tickValue), width, tickY + textOffset, textPaint);
              }
            } else {
              tickPaint.setColor(midColor);
              canvas.drawLine(left, tickY, midTickLength + left, tickY, tickPaint);
            }
          }
        } else {
          tickPaint.setColor(minorColor);
          canvas.drawLine(left, tickY, minorTickLength + left, tickY, tickPaint);
        }
      }

      // The matching tick above centre, value − i, is drawn only while its y is greater than the
      // top padding.
      tickY = lastScrollOffset + height / 2f - unitSize * i;
      tickValue = lastValue - i;
      if (tickY > getPaddingTop() && tickValue >= minValue && tickValue <= maxValue) {
        if (tickValue % tickStep == 0) {
          if (tickStep == 2) {
            tickPaint.setColor(majorColor);
            canvas.drawLine(left, tickY, majorTickLength + left, tickY, tickPaint);
            if (showLabels) {
              canvas.drawText(String.valueOf(tickValue / 2), width, tickY + textOffset,
                  textPaint);
            }
          } else if (tickStep == 5) {
            if (tickValue % 10 == 0) {
              tickPaint.setColor(majorColor);
              canvas.drawLine(left, tickY, majorTickLength + left, tickY, tickPaint);
              if (showLabels) {
                canvas.drawText(String.valueOf(tickValue), width, tickY + textOffset, textPaint);
              }
            } else {
              tickPaint.setColor(midColor);
              canvas.drawLine(left, tickY, midTickLength + left, tickY, tickPaint);
            }
          }
        } else {
          tickPaint.setColor(minorColor);
          canvas.drawLine(left, tickY, minorTickLength + left, tickY, tickPaint);
        }
      }
    }
  }

  private void drawArrow(Canvas canvas, int width, int height) {
    int left = (width - arrowBitmap.getWidth()) / 2;
    int top = (height - arrowBitmap.getHeight()) / 2;
    canvas.drawBitmap(arrowBitmap, left, top, arrowPaint);
  }

  /**
   * Becomes true on the first move that is more vertical than horizontal, and is reset on up or
   * cancel.
   */
  private boolean dragging;

  private float downY;

  private float downX;

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // When the view is disabled, every event is swallowed and the scroller never sees it.
    if (!isEnabled()) return true;

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        downX = event.getX();
        downY = event.getY();
        break;
      case MotionEvent.ACTION_MOVE:
        // Once vertical movement dominates, the parent is barred from intercepting until up or
        // cancel.
        if (!dragging && Math.abs(event.getX() - downX) < Math.abs(event.getY() - downY)) {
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

    // All events of an enabled view go to the scroller, which decides the return value.
    return scroller.onTouchEvent(event);
  }

  private VerticalWheelScroller scroller;

  private int scrollOffset;

  /**
   * Guards the end notification so it is sent only once after onStarted.
   */
  private boolean scrolling;

  VerticalWheelScroller.VerticalScrollCallback scrollCallback =
      new VerticalWheelScroller.VerticalScrollCallback() {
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
          // An out-of-range value triggers a return scroll and postpones the end notification.
          if (settleOutOfRange()) {
            return;
          }

          if (scrolling) {
            notifyScrollEnd();
            scrolling = false;
          }

          // Discards the leftover sub-unit offset so the centre tick sits exactly under the arrow.
          scrollOffset = 0;
          invalidate();
        }

        @Override
        public void onJustify() {
          if (settleOutOfRange()) {
            return;
          }

          // A remaining offset of at most 1 px is ignored.
          if (Math.abs(scrollOffset) <= 1) {
            return;
          }

          // Chooses the distance by half-unit band. With unitSize 80, an offset of -50 gives
          // scroll(30), 50 gives scroll(-30), and 20 gives scroll(20).
          if (scrollOffset < -unitSize / 2) {
            scroller.scroll(unitSize + scrollOffset, 0);
          } else if (scrollOffset > unitSize / 2) {
            scroller.scroll(scrollOffset - unitSize, 0);
          } else {
            scroller.scroll(scrollOffset, 0);
          }
        }
      };

  public void setScrollingListener(VerticalRulerWheel.VerticalScrollListener scrollListener) {
    this.scrollListener = scrollListener;
  }

  private VerticalRulerWheel.VerticalScrollListener scrollListener;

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
   * onScrolling receives values clamped to the range, the same values getValue would return.
   */
  public interface VerticalScrollListener {
    void onScrollStart(VerticalRulerWheel rulerWheel);

    void onScrolling(VerticalRulerWheel rulerWheel, int oldValue, int newValue);

    void onScrollEnd(VerticalRulerWheel rulerWheel);
  }
}
