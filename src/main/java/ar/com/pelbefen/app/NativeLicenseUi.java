/*
 * Shows plan restrictions on native buttons and offers the upgrade path. decorate adds a lock icon
 * in the end slot and an explanatory accessibility text when a Denial is given, and clears both
 * when it is null. show opens a dialog whose positive button starts PublicAccountActivity on the
 * plans page. LockDrawable draws the icon in a 24-unit design space scaled to its bounds.
 */
package ar.com.pelbefen.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.Button;

final class NativeLicenseUi {
  private NativeLicenseUi() {}

  static void decorate(Button button, NativeLicensePresentation.Denial denial, String label) {
    // The existing start, top and bottom drawables are kept; only the end slot is replaced.
    Drawable[] current = button.getCompoundDrawablesRelative();
    Drawable lock = denial == null ? null : new LockDrawable(button.getCurrentTextColor());
    if (lock != null) {
      // 17 dp converted to pixels; at density 2 the icon is 34 px square.
      int size = Math.round(17 * button.getResources().getDisplayMetrics().density);
      lock.setBounds(0, 0, size, size);
    }
    button.setCompoundDrawablesRelative(current[0], current[1], lock, current[3]);
    button.setCompoundDrawablePadding(Math.round(6 * button.getResources().getDisplayMetrics().density));
    String description = label + (denial == null ? "" : ". Bloqueado por tu plan. Tocá para ver planes.");
    button.setContentDescription(description);
    // Tooltips exist only from API 26, so older devices get the content description alone.
    if (Build.VERSION.SDK_INT >= 26) button.setTooltipText(description);
  }

  /**
   * A null denial shows nothing.
   */
  static void show(Context context, NativeLicensePresentation.Denial denial) {
    if (denial == null) return;
    new AlertDialog.Builder(context).setTitle(denial.title)
        .setMessage(denial.message + "\n\nDespués de contratar, volvé a Biblioteca para actualizar tu plan.")
        .setPositiveButton("Ver planes y contratar", (dialog, which) ->
            context.startActivity(new Intent(context, PublicAccountActivity.class)
                .putExtra("pelbefen_public_page", "plans")))
        .setNegativeButton("Ahora no", null).show();
  }

  private static final class LockDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    LockDrawable(int color) {
      paint.setColor(color); paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(1.9f);
    }

    /**
     * Scaling maps the 24x24 design to the bounds. restoreToCount undoes the translate and scale
     * so the canvas is unchanged for the caller. The shapes are the lock body, the upper half-arc
     * shackle and a keyhole stroke.
     */
    @Override public void draw(Canvas canvas) {
      int save = canvas.save();
      canvas.translate(getBounds().left, getBounds().top);
      canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
      canvas.drawRoundRect(5f, 10f, 19f, 21f, 2f, 2f, paint);
      canvas.drawArc(8f, 3f, 16f, 15f, 180f, 180f, false, paint);
      canvas.drawLine(12f, 14f, 12f, 17f, paint);
      canvas.restoreToCount(save);
    }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    /**
     * Only strokes are drawn and the rest stays transparent, so the drawable reports itself as
     * translucent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }
}
