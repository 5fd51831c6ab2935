/*
 * Builds the square buttons of a 56 dp navigation bar: each takes a 48 dp touch area, and a 6 dp
 * inset drawn inside it leaves a rounded green face of 36 dp (48 − 2 × 6), which matches FACE_DP;
 * the bar padding is (56 − 48) / 2 = 4 dp.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

final class CourtNavigationButton {
  static final int BAR_DP = 56;
  static final int TOUCH_DP = 48;
  static final int FACE_DP = 36;
  static final int BAR_PADDING_DP = (BAR_DP - TOUCH_DP) / 2;

  private CourtNavigationButton() { }

  static Button create(Context context, String label) {
    var button = new Button(context);
    button.setText(label);
    button.setTextColor(Color.WHITE);
    button.setTextSize(18);
    button.setAllCaps(false);
    button.setGravity(Gravity.CENTER);
    // TextView and View keep separate minimum sizes, so both are zeroed and the 48 dp layout
    // params decide the size.
    button.setMinWidth(0);
    button.setMinHeight(0);
    button.setMinimumWidth(0);
    button.setMinimumHeight(0);
    // Clears the theme tint and the press elevation animation so the custom drawable shows as
    // drawn.
    button.setBackgroundTintList(null);
    button.setStateListAnimator(null);
    var drawable = new GradientDrawable();
    drawable.setColor(Color.rgb(27, 76, 53));
    drawable.setCornerRadius(dp(context, 11));
    drawable.setStroke(dp(context, 1), Color.rgb(78, 119, 96));
    button.setBackground(new InsetDrawable(drawable, dp(context, 6)));
    button.setPadding(0, 0, 0, dp(context, 1));
    button.setLayoutParams(new LinearLayout.LayoutParams(
      dp(context, TOUCH_DP), dp(context, TOUCH_DP)));
    return button;
  }

  private static int dp(Context context, int value) {
    // Example: 11 dp at density 2.75 gives 30.25, rounded to 30 px.
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }
}
