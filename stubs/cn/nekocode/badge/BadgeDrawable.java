// Stand-in for nekocode's Badge (not served): a rounded badge drawable, either one number (TYPE_NUMBER) or two texts
// side by side, the first on the badge colour and the second on white inside a badge-coloured frame
// (TYPE_WITH_TWO_TEXT_COMPLEMENTARY). toSpannable() gives " " with an ImageSpan of the badge, so a TextView's text
// is " "; read the badge through the span's drawable (getNumber, getText1, getText2).
package cn.nekocode.badge;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;

public class BadgeDrawable extends Drawable {

    public static final int TYPE_NUMBER = 1;
    public static final int TYPE_WITH_TWO_TEXT_COMPLEMENTARY = 8;

    private final int mType;
    private final int mNumber;
    private final String mText1;
    private final String mText2;
    private final int mBadgeColor;
    private final float mStrokeWidth;
    private final float mPaddingLeft;
    private final float mPaddingTop;
    private final float mPaddingRight;
    private final float mPaddingBottom;
    private final float mPaddingCenter;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mWidth;
    private final int mHeight;

    private BadgeDrawable(Builder b) {
        mType = b.mType;
        mNumber = b.mNumber;
        mText1 = b.mText1 == null ? "" : b.mText1;
        mText2 = b.mText2 == null ? "" : b.mText2;
        mBadgeColor = b.mBadgeColor;
        mStrokeWidth = b.mStrokeWidth;
        mPaddingLeft = b.mPaddingLeft;
        mPaddingTop = b.mPaddingTop;
        mPaddingRight = b.mPaddingRight;
        mPaddingBottom = b.mPaddingBottom;
        mPaddingCenter = b.mPaddingCenter;
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                Resources.getSystem().getDisplayMetrics()));
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        float width;
        if (mType == TYPE_NUMBER) {
            width = Math.max(mPaint.measureText(String.valueOf(mNumber)) + mPaddingLeft + mPaddingRight,
                    textHeight + mPaddingTop + mPaddingBottom);
        } else {
            width = mPaddingLeft + mPaint.measureText(mText1) + mPaddingCenter
                    + (mText2.isEmpty() ? 0 : mPaddingCenter + mPaint.measureText(mText2)) + mPaddingRight;
        }
        mWidth = (int) Math.ceil(width);
        mHeight = (int) Math.ceil(textHeight + mPaddingTop + mPaddingBottom);
        setBounds(0, 0, mWidth, mHeight);
    }

    @Override
    public void draw(Canvas canvas) {
        RectF rect = new RectF(getBounds());
        float radius = rect.height() / 2f;
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        float baseline = rect.centerY() - (fm.ascent + fm.descent) / 2f;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mBadgeColor);
        canvas.drawRoundRect(rect, radius, radius, mPaint);
        if (mType == TYPE_NUMBER) {
            String number = String.valueOf(mNumber);
            mPaint.setColor(Color.WHITE);
            canvas.drawText(number, rect.centerX() - mPaint.measureText(number) / 2f, baseline, mPaint);
            return;
        }
        float split = rect.left + mPaddingLeft + mPaint.measureText(mText1) + mPaddingCenter;
        if (!mText2.isEmpty()) {
            // The second part: white inside the badge-coloured frame, text in the badge colour.
            float inset = mStrokeWidth / 2f;
            RectF right = new RectF(split, rect.top + inset, rect.right - inset, rect.bottom - inset);
            mPaint.setColor(Color.WHITE);
            canvas.drawRoundRect(right, radius, radius, mPaint);
            canvas.drawRect(split, right.top, Math.min(split + radius, right.right), right.bottom, mPaint);
            mPaint.setColor(mBadgeColor);
            canvas.drawText(mText2, split + mPaddingCenter, baseline, mPaint);
        }
        mPaint.setColor(Color.WHITE);
        canvas.drawText(mText1, rect.left + mPaddingLeft, baseline, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /** " " with an ImageSpan of this badge over it. */
    public SpannableString toSpannable() {
        SpannableString spannable = new SpannableString(" ");
        spannable.setSpan(new ImageSpan(this), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public int getNumber() {
        return mNumber;
    }

    public String getText1() {
        return mText1;
    }

    public String getText2() {
        return mText2;
    }

    public static class Builder {
        private int mType = TYPE_NUMBER;
        private int mNumber;
        private String mText1;
        private String mText2;
        private int mBadgeColor = 0xffCC3333;
        private float mStrokeWidth;
        private float mPaddingLeft = 12f;
        private float mPaddingTop = 6f;
        private float mPaddingRight = 12f;
        private float mPaddingBottom = 6f;
        private float mPaddingCenter = 12f;

        public Builder() {
        }

        public Builder type(int type) {
            mType = type;
            return this;
        }

        public Builder number(int number) {
            mNumber = number;
            return this;
        }

        public Builder badgeColor(int color) {
            mBadgeColor = color;
            return this;
        }

        public Builder text1(String text1) {
            mText1 = text1;
            return this;
        }

        public Builder text2(String text2) {
            mText2 = text2;
            return this;
        }

        public Builder strokeWidth(int strokeWidth) {
            mStrokeWidth = strokeWidth;
            return this;
        }

        public Builder padding(float left, float top, float right, float bottom, float center) {
            mPaddingLeft = left;
            mPaddingTop = top;
            mPaddingRight = right;
            mPaddingBottom = bottom;
            mPaddingCenter = center;
            return this;
        }

        public BadgeDrawable build() {
            return new BadgeDrawable(this);
        }
    }
}
