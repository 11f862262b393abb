/*
 * Sizes an ImageView so that its drawable keeps its aspect ratio, with the adjust attribute
 * choosing which side is derived. onMeasure starts from the space the measure specs offer, minus
 * padding. If relativeTo names an ancestor and a ratio differs from 1, it caps that space at the
 * ratio times the ancestor's size. It then scales the drawable's intrinsic size into the space and
 * passes exact specs to ImageView. It falls back to the incoming specs when there is no drawable,
 * no adjust bit, or no positive intrinsic size.
 */
package com.wellevex.djhaninglagudayak;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Holds -1 when the attribute is absent, which turns off the ancestor step.
     */
    private final int relativeToId;
    /**
     * Fractions of the ancestor's width and height, both defaulting to 1. The ancestor step runs
     * only if at least one of them differs from 1.
     */
    private final double widthRatio;
    private final double heightRatio;
    private final boolean adjustWidth;
    private final boolean adjustHeight;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit set: 1 adjusts width, 2 adjusts height, 3 adjusts both.
        adjustWidth = (1 & a.getInt(R.styleable.AspectRatioImageView_adjust, 0)) == 1;
        adjustHeight = (2 & a.getInt(R.styleable.AspectRatioImageView_adjust, 0)) == 2;
        relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int fixedWidth = MeasureSpec.getSize(widthMeasureSpec);
        int fixedHeight = MeasureSpec.getSize(heightMeasureSpec);

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Under UNSPECIFIED the spec size may be 0, so this can go negative after padding.
        // Math.abs in the both-sides branch turns such a value positive.
        double adjustedWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double adjustedHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        if (relativeToId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent parent = getParent();
            while (parent != null) {
                View parentView = (View)parent;
                if (parentView.getId() == relativeToId) {
                    ViewGroup.LayoutParams params = parentView.getLayoutParams();
                    if (params != null) {
                        double relativeWidth;
                        double relativeHeight;
                        // MATCH_PARENT and WRAP_CONTENT are not positive, so the ancestor's last
                        // measured size is used instead. That size can still be 0 before the
                        // ancestor's first measure pass.
                        if (params.width > 0) {
                            relativeWidth = params.width;
                        } else {
                            relativeWidth = parentView.getMeasuredWidth();
                        }
                        double adjWidth = relativeWidth * widthRatio - paddingWidth;
                        if (params.height > 0) {
                            relativeHeight = params.height;
                        } else {
                            relativeHeight = parentView.getMeasuredHeight();
                        }
                        double adjHeight = relativeHeight * heightRatio - paddingHeight;
                        // Only shrinks the space, never grows it. For example, offered 600 with
                        // padding 20 gives 580; an ancestor 800 wide at widthRatio 0.5 gives 380;
                        // so the width becomes 380.
                        if (adjWidth > 0 && adjustedWidth > adjWidth) {
                            adjustedWidth = adjWidth;
                        }
                        if (adjHeight > 0 && adjustedHeight > adjHeight) {
                            adjustedHeight = adjHeight;
                        }
                    }
                    break;
                } else {
                    parent = parentView.getParent();
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            int w, h;
            double scale;
            if (adjustWidth && adjustHeight) {
                // both specified - use the smaller scale
                w = d.getIntrinsicWidth();
                h = d.getIntrinsicHeight();
                if (w > 0 && h > 0) {
                    double scaleW = Math.abs(adjustedWidth / w);
                    double scaleH = Math.abs(adjustedHeight / h);
                    // An unspecified side (a scrolling parent's, size 0) sets no limit.
                    scale = heightMode == MeasureSpec.UNSPECIFIED ? scaleW
                            : widthMode == MeasureSpec.UNSPECIFIED ? scaleH : Math.min(scaleW, scaleH);
                    // Rounds to the nearest pixel. A 200x100 drawable in 380x300 gives scaleW 1.9
                    // and scaleH 3, so scale is 1.9 and the result is 380x190, plus padding.
                    w = (int) (scale * w + 0.5);
                    h = (int) (scale * h + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(h + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    // Drawables without an intrinsic size, such as colors reporting -1, leave
                    // measuring to ImageView.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                w = d.getIntrinsicWidth();
                if (w > 0) {
                    h = d.getIntrinsicHeight();
                    // Height follows the offered width: content 400 wide with a 200x100 drawable
                    // gives 200. The width spec is passed on unchanged.
                    h = (int) (adjustedWidth * h / w + 0.5);
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(h + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                h = d.getIntrinsicHeight();
                if (h > 0) {
                    w = d.getIntrinsicWidth();
                    // Mirror of the width case: content 150 high with a 200x100 drawable gives a
                    // width of 300, plus padding.
                    w = (int) (adjustedHeight * w / h + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w + paddingWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }


}
