// Stand-in for QBadgeView (q.rorbin.badgeview): a red rounded label with white text drawn over a
// target view; bindTarget wraps the target in a frame that holds both.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Unlike the library's badge, this one handles no touches, so it cannot be dragged to dismiss, and
 * it has no number mode: it shows only the text it is given.
 */
public class QBadgeView extends View implements Badge {
    private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private String text;
    private int gravity = Gravity.END | Gravity.TOP;
    private float offsetX, offsetY;

    public QBadgeView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        background.setColor(0xFFE84E40);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(11 * density);
        setShowShadow(true);
    }

    private float px(float value, boolean isDp) {
        return isDp ? value * density : value;
    }

    @Override
    public Badge setBadgeText(String text) {
        this.text = text;
        invalidate();
        return this;
    }

    @Override
    public Badge setShowShadow(boolean showShadow) {
        background.setShadowLayer(showShadow ? density : 0, 0, density / 2, 0x55000000);
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeTextSize(float size, boolean isDpValue) {
        textPaint.setTextSize(px(size, isDpValue));
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeGravity(int gravity) {
        this.gravity = gravity;
        invalidate();
        return this;
    }

    @Override
    public Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        this.offsetX = px(offsetX, isDpValue);
        this.offsetY = px(offsetY, isDpValue);
        invalidate();
        return this;
    }

    @Override
    public Badge bindTarget(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent instanceof BadgeContainer) {
            parent.addView(this);
        } else if (parent != null) {
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams params = target.getLayoutParams();
            parent.removeView(target);
            BadgeContainer container = new BadgeContainer(getContext());
            parent.addView(container, index, params);
            container.addView(target, new FrameLayout.LayoutParams(-1, -1));
            container.addView(this, new FrameLayout.LayoutParams(-1, -1));
        }
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        float padding = 5 * density;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float h = fm.descent - fm.ascent + padding;
        float w = Math.max(h, textPaint.measureText(text) + padding * 2);
        int abs = Gravity.getAbsoluteGravity(gravity, getLayoutDirection());
        int hg = abs & Gravity.HORIZONTAL_GRAVITY_MASK, vg = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        float left = hg == Gravity.LEFT ? offsetX : hg == Gravity.RIGHT ? getWidth() - offsetX - w : (getWidth() - w) / 2 + offsetX;
        float top = vg == Gravity.TOP ? offsetY : vg == Gravity.BOTTOM ? getHeight() - offsetY - h : (getHeight() - h) / 2 + offsetY;
        RectF rect = new RectF(left, top, left + w, top + h);
        canvas.drawRoundRect(rect, h / 2, h / 2, background);
        canvas.drawText(text, rect.centerX() - textPaint.measureText(text) / 2, rect.centerY() - (fm.ascent + fm.descent) / 2, textPaint);
    }

    private static class BadgeContainer extends FrameLayout {
        BadgeContainer(Context context) {
            super(context);
        }
    }
}
