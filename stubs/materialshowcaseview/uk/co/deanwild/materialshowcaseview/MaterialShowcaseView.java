// Stand-in for MaterialShowcaseView's MaterialShowcaseView: a full-screen dimmed overlay that outlines
// its target view and shows the content text and the dismiss text beside it; a tap anywhere on it
// dismisses it (see MaterialShowcaseSequence).
package uk.co.deanwild.materialshowcaseview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {
    private final String sequenceId;
    private final View target;
    private final String contentText;
    private final String dismissText;
    private final LinearLayout textBlock;
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int gap;
    private Rect targetRect;

    MaterialShowcaseView(Context context, String sequenceId, View target,
                         String contentText, String dismissText) {
        super(context);
        this.sequenceId = sequenceId;
        this.target = target;
        this.contentText = contentText;
        this.dismissText = dismissText;

        float density = getResources().getDisplayMetrics().density;
        gap = Math.round(8 * density);
        int padding = Math.round(24 * density);

        setBackgroundColor(Color.argb(0xCC, 0, 0, 0));
        setClickable(true);
        setWillNotDraw(false);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(2 * density);
        outline.setColor(Color.WHITE);

        textBlock = new LinearLayout(context);
        textBlock.setOrientation(LinearLayout.VERTICAL);
        textBlock.setPadding(padding, padding / 2, padding, padding / 2);

        TextView content = new TextView(context);
        content.setText(contentText);
        content.setTextColor(Color.WHITE);
        content.setTextSize(18);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        textBlock.addView(content, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView dismiss = new TextView(context);
        dismiss.setText(dismissText);
        dismiss.setTextColor(Color.WHITE);
        dismiss.setTextSize(16);
        dismiss.setTypeface(Typeface.DEFAULT_BOLD);
        dismiss.setGravity(Gravity.CENTER_HORIZONTAL);
        dismiss.setPadding(0, padding / 2, 0, 0);
        textBlock.addView(dismiss, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        addView(textBlock, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    /** The id of the sequence that shows this view, or null. */
    public String getSequenceId() {
        return sequenceId;
    }

    public View getTarget() {
        return target;
    }

    public String getContentText() {
        return contentText;
    }

    public String getDismissText() {
        return dismissText;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        targetRect = findTargetRect();
        int height = bottom - top;
        int blockHeight = textBlock.getMeasuredHeight();
        int blockTop;
        if (targetRect == null) {
            blockTop = (height - blockHeight) / 2;
        } else if (targetRect.centerY() < height / 2) {
            blockTop = Math.min(targetRect.bottom + gap, height - blockHeight);
        } else {
            blockTop = Math.max(targetRect.top - gap - blockHeight, 0);
        }
        textBlock.layout(0, blockTop, textBlock.getMeasuredWidth(), blockTop + blockHeight);
    }

    /** The target's bounds relative to this view, or null when it is not laid out on screen. */
    private Rect findTargetRect() {
        if (target == null || target.getWindowToken() == null
                || target.getWidth() == 0 || target.getHeight() == 0) {
            return null;
        }
        int[] targetPos = new int[2];
        int[] ownPos = new int[2];
        target.getLocationInWindow(targetPos);
        getLocationInWindow(ownPos);
        int x = targetPos[0] - ownPos[0];
        int y = targetPos[1] - ownPos[1];
        return new Rect(x, y, x + target.getWidth(), y + target.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only a white outline is stroked around the target, with an 8 dp gap, over the dim
        // backdrop, so the target itself stays dimmed. The library's view instead clears a shape
        // over the target, a circle by default, so the target shows through.
        if (targetRect != null) {
            canvas.drawRect(targetRect.left - gap, targetRect.top - gap,
                    targetRect.right + gap, targetRect.bottom + gap, outline);
        }
    }
}
